/*
 * Declares instance native methods with no Java bodies that take ints, strings or a Context and
 * return strings or, in one case, an int, the work running in native code through JNI. The native
 * side binds by package, class and method name, so renaming any of them breaks the link.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

//////////////////////////////////////////////////////////////////////////////////////////
// JNI Functions 
//////////////////////////////////////////////////////////////////////////////////////////

class EdexJNI {

    public native String ScanObjectsEx(int type, String path);
    public native String GetEngineStatus(int ver);

    public native String SystemCheck(int engine_ver, String token);
    public native String NativeEncrypt(String data);

    public native String ContextCallHIGHT(Context context, String data);

    public native String GetScanAppList(Context context, int type);                     // scan app list
    public native int GetScanFileCount(int type);

    public native String ScanObjectsThreadEx(int nType);

    public native String CheckRootingEvidence(int ver, String token);
}
