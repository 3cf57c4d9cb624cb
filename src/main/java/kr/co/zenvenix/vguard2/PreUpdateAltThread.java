/*
 * Probes the update server with a plain TCP connect and, if that works, runs
 * VGuardUpdater.preUpdateDownload with one retry. It stores a status code that callers read
 * through getResult.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class PreUpdateAltThread extends Thread {
    /**
     * Written only by run and 0 until run sets it, so read it after the thread has finished, for
     * example after join().
     */
    private int result = 0;

    private Context context;
    private VGuardUpdater updater = null;
    private int updateCode = 0;

    // result : 0 not run, 1 error, 2 pre-update done, -1 pre-update returned 0 twice
    public PreUpdateAltThread(Context mContext) {
        this.result = 0;
        this.context = mContext;
        this.updateCode = 0;
    }

    @Override
    public void run() {
        Socket m_client_socket = null;
        try {
            SocketAddress sock_addr = new InetSocketAddress(VGuard.hostIP, VGuard.hostPort);
            m_client_socket = new Socket();
            // Waits at most 2000 ms; a failed connect throws and ends in the catch with result 1.
            m_client_socket.connect(sock_addr, 2000);

            if (m_client_socket != null && m_client_socket.isConnected()) {
                System.out.println("[VG PreUpdate] Try PreUpdating");
                updater = new VGuardUpdater(context);
                //Try Pre Update
                updateCode = updater.preUpdateDownload(context, VGuard.AuthKey);
                // A first code of 0 or below triggers one retry, and only the retry's code
                // decides: negative gives 1, zero gives -1, positive gives 2. For example, -1 then
                // 0 ends as -1.
                if (updateCode <= 0) {
                    System.out.println("[VG PreUpdate] Re-try PreUpdating");
                    updateCode = updater.preUpdateDownload(context, VGuard.AuthKey);
                    if(updateCode < 0){
                        result = 1;
                    } else if(updateCode == 0) {
                        result = -1;
                    } else {
                        result = 2;
                    }
                } else {
                    result = 2;
                }
                m_client_socket.close();
            }
        } catch (Exception e) {
            System.out.println("[VG PreUpdate] socket error");
            e.printStackTrace();
            result = 1;
            // The finally block still runs after this return, so the socket is closed on the error
            // path too.
            return;
        }finally{
            System.out.println("[VG PreUpdate] Pre Engine Checking Revision2");
            if (m_client_socket != null) {
                try {
                    m_client_socket.close();
                } catch (IOException ignored) {
                }
            }

        }
    }

    public int getResult() {
        return result;
    }

}
