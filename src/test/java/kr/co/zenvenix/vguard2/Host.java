package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Plays the host app. Its create call ends at the licence key check (no licence key is made), which
 * keeps the context; it then works behind the checks: the engine files are installed as the engine
 * check does, and the VGuard is built through its private constructor.
 */
final class Host {

    static Exception create(Context context) {
        try {
            VGuard.createInstance(context);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    static VGuard behindChecks(Context context) throws Exception {
        create(context);
        EngineManager.installEngineFiles(context, 0);
        Constructor<VGuard> constructor = VGuard.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        VGuard vguard = constructor.newInstance();
        setInstance(vguard);
        return vguard;
    }

    /** Clears what one run leaves in the SDK's static state. */
    static void reset() throws Exception {
        setInstance(null);
        VGuard.AuthKey = "";
        SettingsStore.setClosureMode(false);
        SettingsStore.setOnCheckup(false);
    }

    private static void setInstance(VGuard vguard) throws Exception {
        Field field = VGuard.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, vguard);
    }

    static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
