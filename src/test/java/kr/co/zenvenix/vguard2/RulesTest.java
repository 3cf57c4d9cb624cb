/*
 * Checks the ordering and file rules that VGuard depends on, using a VGuard from Host.behindChecks
 * or the static EngineManager helpers. A full scan holds a busy slot, and the tests check that it
 * refuses other work until it is released and that a failed native link does not keep it. The rest
 * cover the cfg header test and when a pattern file needs restoring.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules that VGuard's calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Fourth field of each restore record below; the tests expect it to match a dexa.zip holding
     * "abc" and not one holding "abd".
     */
    private static final String SHA256_OF_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void aRunningFullScanRefusesEveryOtherTaskUntilReleased() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        File sample = Host.write(Environment.getExternalStorageDirectory(), "a.txt", "a");
        vguard.Checkup_TotalFile(VGuard.SCAN_OPT_SDCARD);
        vguard.Checkup_ScanThread(VGuard.SCAN_OPT_SDCARD);
        // While the scan holds the slot, each other call gets its refusal value: -1 for a file
        // count, false for the root check, an empty realtime result and ERROR_UNKNOWN from Update.
        assertEquals(-1, vguard.Checkup_TotalFile(VGuard.SCAN_OPT_SDCARD));
        assertFalse(vguard.RootedCheck(0));
        assertEquals("", vguard.RealAsync_ScanThread(1, sample.getPath()));
        assertEquals(VGuard.UpdateResult.ERROR_UNKNOWN, vguard.Update(context));
        // Reading the status with 1 releases the slot, so the realtime scan of the one sample then
        // runs and its result ends in ,1,1.
        vguard.Checkup_CurrentStatus(1);
        assertTrue(vguard.RealAsync_ScanThread(1, sample.getPath()).endsWith(",1,1"));
    }

    @Test
    @Config(instrumentedPackages = "kr.co.zenvenix.vguard2.unlinked") // a sandbox of its own, where EdexJNI is not linked
    public void anEngineCallThatCannotLinkReleasesItsSlot() throws Exception {
        VGuard vguard = Host.behindChecks(context);
        new File(context.getApplicationInfo().dataDir, "dexsky.dba").delete();
        try {
            vguard.RealAsync_ScanThread(1, "a");
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
        // Running the root check twice shows the slot is free: each call throws, rather than
        // returning false as a refused call does in the full-scan test.
        for (int i = 0; i < 2; i++) {
            try {
                vguard.RootedCheck(0);
                fail();
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void cfgHeaderMagic() {
        // Accepts the four-character header but not its first two characters alone, and null gives
        // false rather than an exception.
        assertTrue(EngineManager.isMagicHeader("PK\u00110"));
        assertFalse(EngineManager.isMagicHeader("PK"));
        assertFalse(EngineManager.isMagicHeader(null));
    }

    @Test
    public void patternFileRestoreRules() throws Exception {
        String dir = context.getCacheDir().getPath() + "/";
        Host.write(context.getCacheDir(), "dexa.zip", "abc");
        assertFalse(EngineManager.needsRestore(new String[]{"dexa.zip", "1", "2", SHA256_OF_ABC}, dir));
        Host.write(context.getCacheDir(), "dexa.zip", "abd");
        // One changed byte of content, an absent file or a record holding only a name each makes a
        // restore needed.
        assertTrue(EngineManager.needsRestore(new String[]{"dexa.zip", "1", "2", SHA256_OF_ABC}, dir));
        assertTrue(EngineManager.needsRestore(new String[]{"dexb.zip", "1", "2", SHA256_OF_ABC}, dir));
        assertTrue(EngineManager.needsRestore(new String[]{"dexa.zip"}, dir));
        // The base pattern check needs the hidden cfg record, which is not there.
        assertEquals(0, EngineManager.checkBasePatternFile(""));
        assertEquals(-1, EngineManager.checkBasePatternFile(dir));
    }
}
