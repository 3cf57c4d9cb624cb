package kr.co.zenvenix.vguard2;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The test host's real-time scanning service, which it hands to VGuard. */
public class HostScanService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
