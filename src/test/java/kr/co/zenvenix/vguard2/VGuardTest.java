/*
 * Drives VGuard's public calls the way the host app would, with Host giving either a failed
 * creation or a VGuard past its setup checks. The tests cover creation up to the licence key and
 * closure settings loaded into static host fields. They also cover root checks driven by build
 * tags, full and realtime scans of planted files, app lists by option mask, updates with no
 * reachable server, logging and the realtime scanning service.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** VGuard's public calls, made as the host app makes them. */
@RunWith(RobolectricTestRunner.class)
public class VGuardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void createInstanceEndsAtTheLicenceKey() {
        // The host ships a key file of the wrong length.
        assertTrue(Host.create(context) instanceof LicenseInvalidException);
        // A context whose assets hold no key file.
        Context noKey = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return Resources.getSystem();
            }
        };
        assertTrue(Host.create(noKey) instanceof LicenseKeyNotFoundException);
        // With no active network and the wrong-length key still present, the result is
        // ConnectivityException, so connectivity is checked before key length, and no failed
        // creation leaves an instance.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Host.create(context) instanceof ConnectivityException);
        assertNull(VGuard.getInstance());
    }

    @Test
    public void closureInstancesTakeTheHostFromTheSettingsAsset() throws Exception {
        // Option 2 throws NullPointerException, while NETWORK_OPT_INTERNAL and the one-argument
        // overload below reach the licence check and fail there.
        try {
            VGuard.createClosureInstance(context, 2);
            fail();
        } catch (NullPointerException expected) {
        }
        // Clearing the fields first means the values asserted afterwards were set by the call
        // itself, even though creation then fails on the licence.
        VGuard.hostIP = "";
        VGuard.hostPort = 0;
        try {
            VGuard.createClosureInstance(context, VGuard.NETWORK_OPT_INTERNAL);
            fail();
        } catch (LicenseInvalidException expected) {
        }
        assertEquals("127.0.0.1", VGuard.hostIP);
        assertEquals(8080, VGuard.hostPort);
        assertEquals(8443, VGuard.hostClosureSSLPort);
        VGuard.hostIP = "";
        try {
            VGuard.createClosureInstance(context);
            fail();
        } catch (LicenseInvalidException expected) {
        }
        assertEquals("127.0.0.1", VGuard.hostIP);
        assertNull(VGuard.getInstance());
    }

    @Test
    public void rootCheckReadsTheEngineResult() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        // Under test-keys the two-argument form gives 1001000 for option 1 and 1 for option 0, and
        // under release-keys it gives 1000000 and 0, so the tag finding adds 1000 and 1.
        ShadowBuild.setTags("test-keys");
        assertTrue(vguard.RootedCheck(0));
        assertEquals(1001000, vguard.RootedCheck(1, 0));
        assertEquals(1, vguard.RootedCheck(0, 0));
        assertEquals("test-keys;,1", vguard.checkForRootingEvidence(0));
        ShadowBuild.setTags("release-keys");
        assertFalse(vguard.RootedCheck(0));
        assertEquals(1000000, vguard.RootedCheck(1, 0));
        assertEquals(0, vguard.RootedCheck(0, 0));
        assertEquals("", vguard.checkForRootingEvidence(1));
        assertFalse(vguard.RootedCheck(2));
    }

    @Test
    public void fullScanFindsTheInfectedFile() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        File sdcard = Environment.getExternalStorageDirectory();
        File infected = Host.write(sdcard, "infected.bin", "head VGUARDTESTSIG tail");
        Host.write(sdcard, "clean.txt", "nothing here");
        // Starting the scan before Checkup_TotalFile throws NullPointerException, so the count
        // must come first; it returns 2, one for each file written above.
        try {
            vguard.Checkup_ScanThread(VGuard.SCAN_OPT_SDCARD);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(2, vguard.Checkup_TotalFile(VGuard.SCAN_OPT_SDCARD));
        vguard.Checkup_ScanThread(VGuard.SCAN_OPT_SDCARD);
        String status = vguard.Checkup_CurrentStatus(0);
        // Polls up to 100 times, 20 ms apart, until the status ends with ,2,2; after that finished
        // status is read, the next read returns NULL.
        for (int i = 0; i < 100 && !status.endsWith(",2,2"); i++) {
            Thread.sleep(20);
            status = vguard.Checkup_CurrentStatus(0);
        }
        assertEquals("NULL", vguard.Checkup_CurrentStatus(0));
        // The finished status parses into one ScanData for the file holding the test signature,
        // named Test.Sample.A.
        ArrayList<ScanData> found = vguard.Checkup_ResultToList(status);
        assertEquals(1, found.size());
        assertEquals(infected.getPath(), found.get(0).getPath());
        assertEquals("Test.Sample.A", found.get(0).getVirusName());
    }

    @Test
    public void realtimeScanFindsTheInfectedFile() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        File dir = context.getCacheDir();
        File infected = Host.write(dir, "infected.apk", "VGUARDTESTSIG");
        File clean = Host.write(dir, "clean.apk", "clean");
        // Paths go to one realtime call joined by semicolons; option 1 returns a result
        // Checkup_ResultToList can parse, while option 3 returns an empty string.
        String paths = infected.getPath() + ";" + clean.getPath();
        ArrayList<ScanData> found = vguard.Checkup_ResultToList(vguard.RealAsync_ScanThread(1, paths));
        assertEquals(1, found.size());
        assertEquals(infected.getPath(), found.get(0).getPath());
        assertEquals("", vguard.RealAsync_ScanThread(3, paths));
    }

    @Test
    public void appListsFollowTheOptionMasks() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        String hostApk = context.getApplicationInfo().sourceDir;
        // Each list that names an app names only the host APK, and the system mask and the bare
        // 0x1 bit give empty strings.
        assertEquals(hostApk, vguard.GetAppList(context, 0));
        assertEquals(hostApk, vguard.VarietyAppList(VGuard.SCAN_OPT_USER));
        assertEquals("", vguard.VarietyAppList(VGuard.SCAN_OPT_SYSTEM));
        assertEquals(hostApk, vguard.VarietyAppList(VGuard.SCAN_OPT_RUNNING));
        assertEquals(hostApk, vguard.VarietyAppList(VGuard.SCAN_OPT_ENTIRE));
        assertEquals("", vguard.VarietyAppList(0x1));
    }

    @Test
    public void versionsAndUpdatesEndWhereTheServerCannotBeReached() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        assertEquals(0, vguard.GetLocalVersion());
        // With no dexver.zip the version is 0; for 1.2.345,x the expected 12345 is the field
        // before the comma with its dots dropped.
        Host.write(new File(context.getApplicationInfo().dataDir), "dexver.zip", "1.2.345,x\n");
        assertEquals(12345, vguard.GetLocalVersion());
        assertEquals(VGuard.UpdateResult.ERROR_SOCKET, vguard.CheckVersion());
        // Update gives ERROR_LICENSE until setAuthKey supplies a key, then ERROR_SOCKET like
        // CheckVersion; among the closureUpdate forms only option 2 gives ERROR_UNKNOWN.
        assertEquals(VGuard.UpdateResult.ERROR_LICENSE, vguard.Update(context));
        vguard.setAuthKey("host-set-key");
        assertEquals(VGuard.UpdateResult.ERROR_SOCKET, vguard.Update(context));
        assertEquals(VGuard.UpdateResult.ERROR_SOCKET, vguard.closureUpdate(context, false));
        assertEquals(VGuard.UpdateResult.ERROR_UNKNOWN, vguard.closureUpdate(context, false, 2));
        assertEquals(VGuard.UpdateResult.ERROR_SOCKET, vguard.closureUpdate(context, false, 0));
    }

    @Test
    public void deviceIdAndLogs() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        assertTrue(vguard.DeviceId().matches("[0-9a-f]{16}"));
        // LogtoFile with 0 returns false yet appends a line ending in ,scan done to VLog.txt in
        // the data directory; options 2 and 1 return true.
        assertFalse(vguard.LogtoFile(0, "scan done"));
        File log = new File(context.getApplicationInfo().dataDir, "VLog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith(",scan done\n"));
        assertTrue(vguard.LogtoFile(2, "scan done"));
        assertTrue(vguard.LogtoFile(1, ""));
        vguard.LogVirus("", "", new ArrayList<ScanData>(), context.getPackageName());
        assertFalse(vguard.deleteContentProvider(context, ""));
    }

    @Test
    public void realtimeScanningServiceIsBoundAndUnbound() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        vguard.startRealtimeScanningService(context, HostScanService.class);
        // The entry is registered on the shadow ActivityManager so the running-service list names
        // HostScanService for the check to find.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, HostScanService.class);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(vguard.isRunningRealtimeScaningService(context));
        vguard.stopRealtimeScanningService(context);
        assertFalse(vguard.isRunningRealtimeScaningService(context));
    }
}
