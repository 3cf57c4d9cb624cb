/*
 * Checks the license with the server over plain HTTP on an AsyncTask background thread and records
 * the outcome in SettingsStore. doInBackground hands off to authorize, which runs authorizeViaHttp
 * and only logs a MalformedURL, IO or NullPointer exception, so those failures end the task with a
 * null result. authorizeViaHttp posts an XML body with a serial key built from the stored user id,
 * reads the short text reply, then updates the auth flags, check time and expiry state and saves
 * the settings.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

class HttpAuthTask extends AsyncTask<Void, Void, Void> {
    /**
     * Built once when the class loads, so later changes to VGuard.hostIP or VGuard.hostPort do not
     * reach this URL.
     */
    private static String authUrl = CryptoHelper.decode("d90b3d20881dd8e4b10ff3a51846a63d") + VGuard.hostIP + ":" +
    Integer.toString(VGuard.hostPort) + CryptoHelper.decode("e3e2cfabf9f23c33763cbb067cda6beaaa9ffce7d52f47e260bb17e925e11611188c228f9458891f3093101b0b995a64");

    private Context context;

    public HttpAuthTask(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return authorize(params);
    }

    protected Void authorize(Void... arg0) {

        try {
            System.out.println("Start Authrizing for After Gingerbread");
            authorizeViaHttp(context);
        } catch (MalformedURLException e) {
            System.out.println("license authrizing MalformedURLException");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("license authrizing IOException");
            e.printStackTrace();
        } catch (NullPointerException e) {
            System.out.println("license authrizing NullPointerException");
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns false only for a null context, and then nothing is written. An IO failure during the
     * request throws out of the try block before any SettingsStore call, so a failed request
     * leaves the saved auth state as it was.
     */
    private boolean authorizeViaHttp(Context mContext) throws IOException {
        String strResult;
        int len;
        InputStream in;
        HttpURLConnection connection;

        if (mContext == null) {
            System.err.println("Can't process Authrizing License, return false");
            return false;
        }
        connection = null;
        in = null;
        len = 0;
        strResult = "";
        try {
            Log.i("URL", authUrl);
            URL u = new URL(authUrl);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(3000);//접속 타임아웃 3초
            connection.setReadTimeout(3000);//Read 타임아웃 3초
            connection.setDoOutput(true);//Outstream으로 전송할 데이터가 있음
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Connection", "close");
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Expires", "0");
            String userid = CertificateLoader.loadUserId(mContext);
            String serialkey = CryptoHelper.buildSerialKey(userid);
            // The same serial key goes in both the KEY header and the XML body.
            connection.setRequestProperty("KEY", serialkey);
            String Data = "<deviceinfo><serialKey>"+serialkey+"</serialKey><></></deviceinfo>";
            // write data
            OutputStream out = connection.getOutputStream();
            // getBytes() with no argument encodes with the platform default charset.
            out.write(Data.toString().getBytes());
            out.close();
            in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) != -1) {
                strResult = new String(buffer, 0, len, "UTF-8");
            }
            // Line breaks are stripped so that a reply such as "1000\r\n" compares equal to "1000"
            // below.
            strResult = strResult.replace("\r", "");
            strResult = strResult.replace("\n", "");
        } finally {
            if (connection != null) {
                // Runs whether the read succeeded or threw; an exception still propagates to
                // authorize after this cleanup.
                connection.disconnect();
                connection = null;
            }
            if (in != null) {
                in.close();
            }
        }
        System.out.println("server result = " + strResult);
        // save boolean by Authorizing based on serial authorizing method
        SettingsStore.setBuildSerialAuth(true);

        // save authorizing time , last time which received authrizing data from server
        Date _now = new Date();
        // Stored as epoch milliseconds in string form.
        SettingsStore.setLastCheckAuth(Long.toString(_now.getTime()));
        // API level 26 is Android 8.0; on older devices this flag keeps its previous value.
        if (Build.VERSION.SDK_INT >= 26) {
            SettingsStore.setAuthByGetSerial(true);
        }
        // succeed to get valid result for checking serial
        if (strResult.equals("1000")) {
            // Only 1000 and 4202 change the expiry flag; any other reply, including an empty one,
            // keeps the flag as it was.
            SettingsStore.setLicenseExpire(false);
            System.out.println("license authrizing complete");
        } else if(strResult.equals("4202")){
            SettingsStore.setLicenseExpire(true);
            System.out.println("ERROR License info : EXPIRED");
        }

        // 서버에서 받아온 메시지가 정상적이지 않으면 처리를 하지 않습니다.
        if (strResult.equals("3000")) {
            // These codes are only logged; they change no setting beyond what was already written
            // above.
            System.out.println("Wrong serial key || Server exception");
        } else if(strResult.equals("4101")){
            System.out.println("Wrong license key");
        } else if(strResult.equals("4201")){
            System.out.println("wrong expired date");
        } else if(strResult.equals("7000")){
            System.out.println("Auth failed");
        }
        /* Save setting information */
        SettingsStore.saveSettings(mContext);

        // Reached for every reply that was read, recognised or not, so true means a response
        // arrived, not that the license is valid.
        return true;
    }
}
