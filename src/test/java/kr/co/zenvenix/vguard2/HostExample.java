/*
 * Runs the host walkthrough under Robolectric and prints each result instead of asserting it. It
 * shows how the plain create call ends, then gets a VGuard past the checks and prints the root
 * check. Next it plants two files on external storage and scans them on a background thread. Last,
 * it scans one cache file in real time.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: a host app that embeds VGuard. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @After
    public void tearDown() throws Exception {
        // Clears the static instance, key and modes so the next test starts fresh.
        Host.reset();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("createInstance ended in: " + Host.create(context));

        VGuard vguard = Host.behindChecks(context);
        System.out.println("rooted: " + vguard.RootedCheck(0) + ", evidence: \"" + vguard.checkForRootingEvidence(0) + "\"");

        File sdcard = Environment.getExternalStorageDirectory();
        Host.write(sdcard, "photo.jpg", "an ordinary file");
        // Only this file holds the signature text, beside one plain file.
        Host.write(sdcard, "update.bin", "....VGUARDTESTSIG....");
        int total = vguard.Checkup_TotalFile(VGuard.SCAN_OPT_SDCARD);
        vguard.Checkup_ScanThread(VGuard.SCAN_OPT_SDCARD);
        String status = vguard.Checkup_CurrentStatus(0);
        // The scan is done once the status ends with the total twice, e.g. ",2,2" when total is 2.
        while (!status.endsWith("," + total + "," + total)) {
            Thread.sleep(20);
            status = vguard.Checkup_CurrentStatus(0);
        }
        System.out.println("full scan of " + total + " files:");
        for (ScanData found : vguard.Checkup_ResultToList(status)) {
            System.out.println("  " + found.getPath() + " : " + found.getVirusName());
        }

        File download = Host.write(context.getCacheDir(), "download.apk", "VGUARDTESTSIG");
        System.out.println("real-time scan of " + download + ":");
        // The real-time scan returns a status string that is parsed the same way as the full
        // scan's.
        for (ScanData found : vguard.Checkup_ResultToList(vguard.RealAsync_ScanThread(1, download.getPath()))) {
            System.out.println("  " + found.getPath() + " : " + found.getVirusName());
        }
    }
}
