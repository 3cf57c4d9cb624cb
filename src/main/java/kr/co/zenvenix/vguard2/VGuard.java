/*
 * Wraps a native scan engine behind one process-wide instance. createInstance, or either
 * createClosureInstance overload, first checks the network and loads the license key from assets.
 * It then verifies or installs the engine files, loads the native library once, and starts a
 * license authentication task with a bounded wait; only after all that does it store the instance.
 * The rooting checks, file scan, real-time scan and update methods share one engine slot:
 * getVGuardStatus claims it by setting a busy flag in SettingsStore, and setVGuardStatus clears
 * that flag, so these operations do not overlap. Most native calls through EdexJNI that fail with
 * UnsatisfiedLinkError reload the engine library and retry once. Static fields hold the context,
 * license key, server host and ports that all of these paths share.
 */
package kr.co.zenvenix.vguard2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

// Version : 2.000.20211111.40471

public class VGuard {

    /**
     * Set only by the init methods while instanceLock is held; it stays null until a create call
     * gets through every check, and getInstance returns it as is.
     */
    private static VGuard instance;
    /**
     * Each init path stores this before the license and engine steps, so it is set even when
     * initialisation later throws; several instance methods return early when it is still null.
     */
    private static Context appContext;

    // update
    public enum UpdateType {
        VERSION_CHECK,
        UPDATE,
        AUTO,
        NONUI,
        BackgroundNonUI
    }

    /**
     * CheckVersion and the Update methods map integer result codes onto these values; any code
     * they do not map leaves the result at ERROR_UNKNOWN.
     */
    public enum UpdateResult {
        OK,                     // 뷰가드 정상 동작
        OLD_VERSION,            // 업데이트 된 버전 존재
        LAST_VERSION,           // 최신버전
        ERROR_UNKNOWN,          // 정의되지 않는 에러
        ERROR_SOCKET,           // 소켓 에러
        ERROR_TIMEOUT,          // 타임아웃 에러
        ERROR_LICENSE,           // 라이센스 관련 에러
    }

    public enum AppInstallerSource {
        INSTALLED_FROM_GOOGLEPLAY,          // Google Play Store를 통한 설치
        INSTALLED_FROM_ONESTORE,			// OneStore를 통한 설치
        INSTALLED_FROM_GALAXYSTORE,			// GalaxyStore를 통한 설치
        INSTALLED_FROM_UNKNOWNSOURCE       // 위에서 정의한 제외한 모든 Store와 Unknown Source 둘다 포함
    }

    // Realtime Scanning Service control by VGuard SDK
    private static Intent realtimeIntent = null;
    /**
     * Created on the first start call and then reused, so unbindService in
     * stopRealtimeScanningService receives the same object that bindService was given.
     */
    private static ServiceConnection serviceConnection = null;
    /**
     * Set from the return value of bindService and later by the connection callbacks; stop unbinds
     * only while it is true, and isRunningRealtimeScaningService also requires it.
     */
    private static boolean serviceBound = false;

    // dba 로딩 여부
    private static int dbLoaded = 0;
    /**
     * Default server host; on the closure paths loadHostInfo or loadHostInfoDefault may replace
     * it, together with the ports, with values read from the vguard.properties asset.
     */
    public static String hostIP = CryptoHelper.decryptHex("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64");
    public static int hostPort = 8080;
    public static int hostClosureSSLPort = 8443;  // host closure ssl port
    /**
     * An empty value means no key has been loaded yet. The init paths call loadAuthKey only while
     * it is empty, so a key set earlier through setAuthKey is kept, and Update treats an empty key
     * as a license error.
     */
    public static String AuthKey = "";
    // version
    public static String VerSDK = "2.000.20211111.40471";

    public static byte realscan_state = 0x00;

    /**
     * These constants are bit masks tested in VarietyAppList; USER, SYSTEM and RUNNING all include
     * bit 0x1, and ENTIRE 0x1d is exactly USER|SYSTEM|ROOT (0x11|0x9|0x4).
     */
    public static final int SCAN_OPT_RUNNING = 0x21;  // 실행중 프로세스 scan
    public static final int SCAN_OPT_USER = 0x11;     // 사용자 디렉토리 scan
    public static final int SCAN_OPT_SYSTEM = 0x9;   // /system/app 디렉토리 scan
    public static final int SCAN_OPT_ROOT = 0x4;     //root 판별
    public static final int SCAN_OPT_SDCARD = 0x2;    // sdcard scan
    public static final int SCAN_OPT_ENTIRE = 0x1d;  // 모든 scan


    public static String ServiceName = "";

    public static boolean NonUIScanActivityMode = false;


    /* Network Host Type Para option*/
    public static final int NETWORK_OPT_INTERNAL = 0x00;    // 내부망 설정
    public static final int NETWORK_OPT_EXTERNAL = 0x01;    // 외부망 설정

    public static boolean isFirstRealscanEnded = false;

    // 검진 대상 전체 파일 개수
    private static int totalFiles = 0;
    public static String hostAppname = "SDK";
    /**
     * Passed to the native ContextCallHIGHT call that each init path makes just before it creates
     * the instance.
     */
    private static String contextTag = "invalid";
    /**
     * Held around the null check and the init call in every create method, so two concurrent
     * callers cannot both run initialisation; it is released in finally even when init throws.
     */
    private static Lock instanceLock = new ReentrantLock();


    /**
     * Private, so instances only ever come from the init methods, one per process.
     */
    private VGuard() {
    }

    /**
     * Runs the whole non-closure startup in a fixed order: context and network checks, settings
     * load, license key, permission, engine verification, library load, license authentication,
     * and then the license flag checks. Every failure before the final flag checks ends in a typed
     * exception, so no instance is stored. The method returns a new instance only when the library
     * is loaded and the authentication left none of the expire, over or invalid flags set.
     */
    private static VGuard initInstance(Context context) throws java.util.concurrent.TimeoutException, java.io.IOException, NullPointerException, EssentialPermissionException, ConnectivityException, IntegrityCheckException, LicenseExpireException, LicenseOverException, LicenseInvalidException, LicenseKeyNotFoundException {

        // A null context is rejected before anything else, because every later step needs it.
        if (context == null) {
            System.err.println("Context is null, returning NullpointerException");
            throw new NullPointerException("Context is null, returning NullpointerException");
        }

        // getActiveNetworkInfo returns null when there is no active network, and both that case
        // and a disconnected network throw ConnectivityException before any state changes.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            System.err.println("Network is net Connected, returning ConnectivityException");
            throw new ConnectivityException("Network is net Connected, returning ConnectivityException");
        } else {
            // Closure mode is set before loadSettings, and three of the busy flags are cleared
            // after it, so values read from storage cannot leave the engine slot claimed.
            appContext = context;
            // VGSync 초기화
            SettingsStore.setClosureMode(false);
            SettingsStore.loadSettings(context);
            SettingsStore.setUsingEngine(false);        // task Realscan
            SettingsStore.setUpdating(false);
            SettingsStore.setRootingCheck(false);       // Rooting check
            // Clearing the count means Checkup_ScanThread refuses to start until Checkup_TotalFile
            // has been called again.
            totalFiles = 0;

            // loadAuthKey returns 1 when a key is loaded, 0 for a null context, -1 when the key
            // has the wrong length, -2 when no key file is found and -3 on a read error. The -2
            // and -3 results both become LicenseKeyNotFoundException.
            if (AuthKey.equals("")) {
                int setResult = loadAuthKey(context);
                if (setResult == 0) {
                    System.err.println("Context is checked to null, returning NullpointerException");
                    throw new NullPointerException("Context is checked to null, returning NullpointerException");
                }
                if (setResult == -1) {
                    System.err.println("License key file's contents is Invalid condition 1, returning LicenseInvalidException");
                    throw new LicenseInvalidException("License key file's contents is Invalid condition 1, returning LicenseInvalidException");
                }
                if (setResult <= -2) {
                    System.err.println("License key file is not found, returning LicenseKeyNotFoundException");
                    throw new LicenseKeyNotFoundException("License key file is not found, returning LicenseKeyNotFoundException");
                }
            }

            // READ_PHONE_STATE 권한 검사
            if (!DeviceInfo.isSerialAvailable(appContext)) {
                // Without this permission the later authentication cannot read the serial, so
                // startup stops here.
                throw new EssentialPermissionException("Essential Permission 'READ_PHONE_STATE' is not granted !");
            }


            // verifyEngine codes: 0 means OK, 1 timeout, 2 engine files must be installed, 3 I/O
            // failure, 4 integrity failure and 5 null. Any other value falls through and is
            // treated like 0.
            int checkEngine_result = EngineManager.verifyEngine(appContext);
            if (checkEngine_result == 0) {
                System.err.println("CheckEngine OK");
            } else if (checkEngine_result == 1) { //타임아웃
                System.err.println("CheckEngine Failed, returning TimeoutException");
                throw new java.util.concurrent.TimeoutException();
            } else if (checkEngine_result == 2) {//추가 필요하면 추가
                Log.i("VGuard2", "Add Engine");
                // installEngineFiles returning 0 counts as failure; it is tried a second time
                // before the IOException.
                int basePattern_addEngine_result = EngineManager.installEngineFiles(appContext, 1);
                // 결과값이 없을 수 있으므로 한번더 확인
                if (basePattern_addEngine_result == 0) {
                    basePattern_addEngine_result = EngineManager.installEngineFiles(appContext, 1);
                    if (basePattern_addEngine_result == 0) {
                        System.err.println("AddEngine Failed, returning IOException");
                        throw new IOException("AddEngine Failed");
                    }
                }
            } else if (checkEngine_result == 3) {
                System.err.println("CheckEngine Failed, returning IOException");
                throw new java.io.IOException("CheckEngine Failed");
            } else if (checkEngine_result == 4) { // VG file integrity check error
                System.err.println("CheckEngine Failed, returning IntegrityCheckException");
                throw new IntegrityCheckException("Can not checking V-Guard2.0 Files Integrity");
            } else if (checkEngine_result == 5) {
                System.err.println("CheckEngine Failed, returning NullPointerException");
                throw new NullPointerException();
            }

            //loadingDBA
            int is_loaddbacheck = 1;
            // dbLoaded keeps the native library from being loaded more than once per process. When
            // it is already loaded, is_loaddbacheck stays 1 and the final check passes without
            // loading again.
            if (dbLoaded == 0) {
                is_loaddbacheck = EngineManager.loadEngineLibrary(appContext);
                if (is_loaddbacheck == 0) {
                    is_loaddbacheck = EngineManager.loadEngineLibrary(appContext);
                    if (is_loaddbacheck == 0) {
                        System.err.println("loading dba Failed, returning IOException");
                        throw new java.io.IOException("LoadDBA Failed");
                    }
                }
                // Set only after a nonzero load result, so a failed load is tried again on the
                // next init.
                dbLoaded = 1;
            }


            // license
            LicenseAuthTask task_auth = null;
            System.out.println("getLastcheckauth = " + SettingsStore.getLastCheckAuth());
            // The process-wide default HttpsURLConnection socket factory is saved before
            // authentication and put back in the finally block below, so a replacement made during
            // the wait does not stay in effect for the rest of the app. The closure init paths do
            // not do this.
            // 인증 전에 적용된 ssl 소켓팩토리를 백업 해놓는다.
            SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            // Search Property of Last Check Auth,
            if (!SettingsStore.getUpdateEver()) {
                // First Run
                Log.i("VGuard2", "Auth Start");
                // When no update has ever run, authentication always starts; Update sets that flag
                // later.
                task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
                // try retry auth
            } else if (SettingsStore.getLastCheckAuth().equals("")) {
                // An empty last-check value leads here; Update clears it when the license is bad,
                // which forces authentication on the next init.
                Log.i("VGuard2", "Retry Auth");
                task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
                // Normal Run
            } else {
                Log.i("VGuard2", "Normal Start, Engine OK");
                long diffDays = 0;
                Date today_date = new Date();
                String lastcheckDate = SettingsStore.getLastCheckAuth();
                // The stored last check is a millisecond timestamp kept as text; a non-numeric
                // value would throw NumberFormatException out of init.
                long checkdate = Long.parseLong(lastcheckDate);     // long의 경우 long타입으로 컨버전 해야함
                long diff = today_date.getTime() - checkdate;
                // Integer division counts whole days only. For example, 30 hours gives 108,000,000
                // / 86,400,000 = 1 and triggers authentication, while 23 hours gives 0 and leaves
                // the decision to the flags below.
                diffDays = diff / (24 * 60 * 60 * 1000);

                // 날짜 차이 또는 라이센스 expire, over인 경우 authorize
                if (diffDays > 0) {
                    task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
                } else {
                    // Each check below can start its own task. A later one replaces task_auth, so
                    // only the last task started is waited on, while any earlier ones keep
                    // running.
                    if (SettingsStore.getLicenseExpire()) {
                        // expire 경우 재시도 한다.
                        task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
                    }
                    if (SettingsStore.getLicenseOver()) {
                        // over 경우 재시도 한다.
                        task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
                    }
                    // 시리얼 불러오는 조건
                    if (!SettingsStore.getBuildSerialAuth() && Build.VERSION.SDK_INT >= 9) {
                        task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
                    }
                    if (!SettingsStore.getAuthByGetSerial() && Build.VERSION.SDK_INT >= 26) {
                        task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
                    }
                }
            }
            // 라이선스 인증 대기
            try {
                // The wait is 2000 ms, or 4000 ms below API 23. Interruption, failure and timeout
                // are only logged, so init goes on to read whatever license flags are set at that
                // moment.
                if (task_auth != null) {
                    long limitTime = 2000;
                    if (Build.VERSION.SDK_INT < 23) {
                        limitTime = 4000;
                    }
                    task_auth.get(limitTime, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                System.out.println("license authrizing interrupt Exception");
            } catch (ExecutionException e) {
                System.out.println("license authrizing Execution Exception");
            } catch (java.util.concurrent.TimeoutException e) {
                System.out.println("license authrizing Timeout Exception");
            }finally {
                // Runs whether the wait ended normally, threw, or no task was started.
                if( defaultSSLSocketFactory != null ) {
                    // 백업한 ssl 소켓팩토리 다시 적용
                    HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
                }
            }
            // loadEngineLibrary can return a nonzero value other than 1, which passes the retry
            // check but lands in the else branch; that branch returns instance, which is still
            // null on a first init.
            if (is_loaddbacheck == 1) {
                System.out.println("expire, " + SettingsStore.getLicenseExpire());
                System.out.println("Over, " + SettingsStore.getLicenseOver());
                System.out.println("Invalid, " + SettingsStore.getLicenseInvalid());

                // Only the first matching flag is reported, in the order expire, over, invalid;
                // for example, an expired and over-used license throws LicenseExpireException.
                if (SettingsStore.getLicenseExpire()) {
                    System.err.println("LicenseExpireException");
                    throw new LicenseExpireException("License expire!!");
                } else if (SettingsStore.getLicenseOver()) {
                    System.err.println("LicenseOverException");
                    throw new LicenseOverException("License used count over!!");
                } else if (SettingsStore.getLicenseInvalid()) {
                    System.err.println("License key file's contents is Invalid condition 2, returning LicenseInvalidException");
                    throw new LicenseInvalidException("License key file's contents is Invalid condition 2, returning LicenseInvalidException!!");
                } else {
                    try {
                        // A missing native method here is only printed, so the instance is still
                        // created.
                        new EdexJNI().ContextCallHIGHT(appContext, contextTag);
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }

                    instance = new VGuard();
                    System.out.println("returning vg instance");
                }
            } else {
                System.out.println("loadlibrary failed, returning Null instance");
            }

            return instance;

        }

    }

    /**
     * VGuard SDK Instance 하나만 생성하기 위한 생성자
     *
     * @param context APP context
     * @return VGuard instance
     * @throws java.util.concurrent.TimeoutException TimeoutException 타임아웃 예외
     * @throws java.io.IOException IOException 엔진로딩 실패 예외
     * @throws NullPointerException NullPointerException Context null 예외
     * @throws ConnectivityException ConnectivityException 인터넷 상태 체크
     * @throws IntegrityCheckException IntegrityCheckException 파일 무결성 체크
     * @throws LicenseExpireException LicenseExpireException 라이센스 기간 만료 체크
     */
    public static VGuard createInstance(Context context) throws java.util.concurrent.TimeoutException, java.io.IOException, NullPointerException, EssentialPermissionException, ConnectivityException, IntegrityCheckException, LicenseExpireException, LicenseOverException, LicenseInvalidException, LicenseKeyNotFoundException {

        // The null check runs under the lock, so a second call after a successful init returns the
        // existing instance without running any checks again.
        try {
            instanceLock.lock();
            if (instance == null) {
                instance = initInstance(context);
            }
        } catch (java.util.concurrent.TimeoutException e) {
            throw new java.util.concurrent.TimeoutException();
        } catch (java.io.IOException e) {
            throw new java.io.IOException();
        } catch (NullPointerException e) {
            throw new NullPointerException();
        } finally {
            instanceLock.unlock();
        }

        // These three busy flags are cleared on every call, including calls that find an instance
        // already created.
        SettingsStore.setUsingEngine(false);
        SettingsStore.setUpdating(false);
        SettingsStore.setRootingCheck(false);
        return instance;
    }

    /**
     * @return VGuard instance
     */
    public static VGuard getInstance() {
        // Returns null until a create call has succeeded.
        return instance;
    }


    /**
     * asset의 License Key 파일을 읽어 AuthKey에 설정하는 함수
     *
     * @param context Context APP context
     */
    private static int loadAuthKey(Context context) {

        // Starts at -2 (not found) and changes only when a matching asset is read, to 1 or -1, or
        // when an IOException makes it -3.
        int result = -2;
        String errMsg = "";
        // key load
        if (context == null) {
            AuthKey = "";
            return 0;
        }

        AssetManager assetManager = context.getResources().getAssets();
        String[] assetList = null;
        try {
            // Lists the asset root only; the key file is not searched for in subfolders.
            assetList = assetManager.list("");
            if (assetList != null) {
                for (int i = 0; i < assetList.length; i++) {
                    // The name match ignores case and the loop does not stop, so if several names
                    // match, the result of the last one read is kept.
                    if (assetList[i].toLowerCase().equals("vguard.key")) {
                        InputStream is = assetManager.open(assetList[i], AssetManager.ACCESS_BUFFER);
                        // The buffer is sized from available() and filled by one read call.
                        long filesize = is.available();

                        byte[] tempdata = new byte[(int) filesize];
                        is.read(tempdata);
                        is.close();

                        // Line breaks are removed before the length test, so a 36-character key
                        // followed by "\r\n" is accepted, while 35 or 37 characters give -1 and an
                        // empty key.
                        AuthKey = new String(tempdata, 0, tempdata.length).replace("\r", "").replace("\n", "");
                        if (AuthKey.equals("") || !(AuthKey.length() == 36)) {
                            AuthKey = "";
                            result = -1;
                        } else {
                            result = 1;
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            errMsg = e.getMessage();
            AuthKey = "";
            // initInstance treats this read failure the same way as a missing file.
            result = -3;
        }
        // 로그 출력
        if (result == -2) {
            System.err.println("[VGuard-CheckKey] Cannot Found vguard license key file.");
        } else if (result == -3) {
            System.err.println("[VGuard-CheckKey] IOException Occured by " + errMsg);
        }
        return result;
    }

    /**
     * 라이센스 키를 SDK에 설정
     *
     * @param newKey License key(36자)
     */
    public void setAuthKey(String newKey) {
        // The key is not validated here; it applies to later Update calls and keeps a later init
        // from reading the asset key file.
        AuthKey = newKey;
    }

    /**
     * Rooting Check
     *
     * @param type 0 또는 1
     * @return 루팅탐지 여부
     * @throws Exception 예외
     */
    public boolean RootedCheck(int type) throws Exception {

        // Before any init has stored a context this returns false, which a caller cannot tell
        // apart from "not rooted".
        if (appContext == null) {
            return false;
        }

        // Only types 0 and 1 reach the engine; any other type returns false.
        if (type == 0 || type == 1) {
            // A true result means another operation holds the slot. A false result means this call
            // now holds the rooting slot, and every path below releases it.
            if (!getVGuardStatus(1)) {
                String strException = "Cannot RootingCheck";
                try {
                    String result_rooting = "";
                    // Build.TAGS is handed to the native check together with the type.
                    String strPara = Build.TAGS;
                    // The rooting state is set to 1 before the native call, 2 on the failure paths
                    // and 4 on success; the last two are saved to settings.
                    SettingsStore.setRootingState(1);
                    try {
                        result_rooting = new EdexJNI().SystemCheck(type, strPara);
                    } catch (UnsatisfiedLinkError u) {
                        // A missing native method triggers one loadDba and one retry. A second
                        // UnsatisfiedLinkError goes to the handler below, which releases the slot.
                        EngineManager.loadEngineLibrary(appContext);
                        result_rooting = new EdexJNI().SystemCheck(type, strPara);
                    }
                    // 결과값이 빈 문자열일 때 즉, EngineLoading 못한 경우
                    if (result_rooting.length() == 0) {
                        SettingsStore.setRootingState(2);
                        SettingsStore.saveSettings(appContext);
                        setVGuardStatus(1, false);
                        strException = "Cannot RootingCheck by EngineLoading fail";
                        if (type == 1) {
                            strException = "Cannot RootingCheck by EngineLoading, dlsym fail";
                        }
                        throw new java.lang.Exception(strException);
                    }
                    // 결과값의 첫번째 값이 * 인경우 즉, 엔진의 dlsym/dlopen 에러인 경우
                    if (result_rooting.charAt(0) == '*') {
                        SettingsStore.setRootingState(2);
                        SettingsStore.saveSettings(appContext);
                        setVGuardStatus(1, false);
                        // A result starting with '*' is classified by its fifth character. A
                        // result shorter than five characters throws
                        // StringIndexOutOfBoundsException, which the handler below turns into its
                        // generic message.
                        if (result_rooting.charAt(4) == 's') {
                            strException = "Cannot RootingCheck by dlsym fail";
                        } else if (result_rooting.charAt(4) == 'o') {
                            strException = "Cannot RootingCheck by dlopen fail";
                        } else {
                            strException = "Cannot RootingCheck by Unknown";
                        }
                        throw new java.lang.Exception(strException);
                    }
                    SettingsStore.setRootingState(4);
                    SettingsStore.saveSettings(appContext);
                    // 두번째 값이 0보다 크면 루팅 탐지
                    String[] result_value = result_rooting.split(",");
                    // The result is split on commas and the second field is read as an integer;
                    // ",0" returns false, ",3" returns true. A missing or non-numeric field throws
                    // and goes to the handler below.
                    if (Integer.parseInt(result_value[1]) > 0) {
                        setVGuardStatus(1, false);
                        return true;
                    } else {
                        setVGuardStatus(1, false);
                        return false;
                    }

                } catch (Exception | UnsatisfiedLinkError e) {
                    // Every failure is rewrapped here, including the exceptions thrown above, so
                    // callers see messages such as "Cannot RootingCheck : Cannot RootingCheck by
                    // dlsym fail". Releasing the slot a second time does no harm.
                    System.out.println("result rooting = exception");
                    setVGuardStatus(1, false);
                    strException = "Cannot RootingCheck" + " : " + e.getMessage();
                    throw new java.lang.Exception(strException);
                }
            } else {
                // A busy slot also returns false.
                return false;
            }
        } else {
            System.out.println("RootedCheck1 - commanded option is not granted");
            return false;
        }

    }

    /**
     * Rooting Check
     *
     * @param type 0 또는 1
     * @return 루팅탐지 결과값
     * @throws Exception 예외
     */
    public int RootedCheck(int type, int temp) throws Exception {
        // Follows the same flow as the boolean overload, but returns the integer code from
        // parseRootingResult, with 0 for the early exits; the second parameter only selects this
        // overload.
        if (appContext == null) {
            return 0;
        }

        if (type == 0 || type == 1) {
            if (!getVGuardStatus(1)) {
                String strException = "Cannot RootingCheck";
                try {
                    String result_rooting = "";
                    String strPara = Build.TAGS;
                    SettingsStore.setRootingState(1);
                    try {
                        result_rooting = new EdexJNI().SystemCheck(type, strPara);
                    } catch (UnsatisfiedLinkError u) {
                        EngineManager.loadEngineLibrary(appContext);
                        result_rooting = new EdexJNI().SystemCheck(type, strPara);
                    }
                    // 결과값이 빈 문자열일 때 즉, EngineLoading 못한 경우
                    if (result_rooting.length() == 0) {
                        SettingsStore.setRootingState(2);
                        SettingsStore.saveSettings(appContext);
                        setVGuardStatus(1, false);
                        strException = "Cannot RootingCheck by EngineLoading fail";
                        if (type == 1) {
                            strException = "Cannot RootingCheck by EngineLoading, dlsym fail";
                        }
                        throw new java.lang.Exception(strException);
                    }

                    // 결과값의 첫번째 값이 * 인경우 즉, 엔진의 dlsym/dlopen 에러인 경우
                    if (result_rooting.charAt(0) == '*') {
                        SettingsStore.setRootingState(2);
                        SettingsStore.saveSettings(appContext);
                        setVGuardStatus(1, false);
                        if (result_rooting.charAt(4) == 's') {
                            strException = "Cannot RootingCheck by dlsym fail";
                        } else if (result_rooting.charAt(4) == 'o') {
                            strException = "Cannot RootingCheck by dlopen fail";
                        } else {
                            strException = "Cannot RootingCheck by Unknown";
                        }
                        throw new java.lang.Exception(strException);
                    }
                    SettingsStore.setRootingState(4);
                    SettingsStore.saveSettings(appContext);
                    String[] result_value = result_rooting.split(",");
                    // The slot is released before parsing, so a parse failure reaches the handler
                    // with the slot already free.
                    setVGuardStatus(1, false);
                    return parseRootingResult(result_value);
                } catch (Exception | UnsatisfiedLinkError e) {
                    System.out.println("result rooting = exception");
                    setVGuardStatus(1, false);
                    strException = "Cannot RootingCheck" + " : " + e.getMessage();
                    throw new java.lang.Exception(strException);
                }
            } else {
                return 0;
            }
        } else {
            System.out.println("RootedCheck2 - commanded option is not granted");
            return 0;
        }

    }

    /**
     * 루팅 체크 리턴값(String 타입) int형으로 형변환
     *
     * @param result_value 결과값
     * @return 결과값
     */
    private int parseRootingResult(String[] result_value) {
        // 길이가 2인 경우 즉, 루팅 감지가 되지 않은 "0" 또는 루팅 감지 된 "1"
        String Resultcode = "0";
        // Two fields with "0" or "1" return that value. Two fields with any other second value
        // fall through and return 0.
        if (result_value.length == 2 && (result_value[1]).equals("0")) {
            return Integer.parseInt(Resultcode);
        } else if (result_value.length == 2 && (result_value[1]).equals("1")) {
            return 1;
        }

        // 길이가 6인 경우 결과 항목들을 조합한 코드
        if (result_value.length == 6) {
            StringBuilder sb = new StringBuilder();
            // Six fields build a code from fields 2, 3, 4 and 5; for example,
            // ["a","1","2","3","4","5"] gives "10"+"2"+"3"+"4"+"0"+"5" = 1023405. Field 1 is not
            // used in this case, and non-digit fields throw NumberFormatException to the caller.
            sb.append("10").append(result_value[2]).append(result_value[3]).append(result_value[4]).append("0").append(result_value[5]);
            Resultcode = sb.toString();
        }

        // Any field count other than 2 or 6 returns 0.
        return Integer.parseInt(Resultcode);
    }

    /**
     * 로컬 버전 체크
     *
     * @return 엔진 버전 */
    public int GetLocalVersion() {

        // An empty version string or one starting with '*' gives 0. Otherwise the dots are removed
        // and the digits are parsed, so "1.2.345" becomes 12345; text that is not numeric also
        // gives 0.
        String localVer = new VersionChecker(appContext).readLocalVersion();
        int result = 0;
        if (localVer.length() == 0 || localVer.startsWith("*")) {
            return 0;
        } else {
            try {
                result = Integer.parseInt(localVer.replace(".", ""));
            } catch (NumberFormatException e) {
                result = 0;
            }
            return result;
        }
    }

    /**
     * 버전 체크
     *
     * @return 버전 체크 결과
     */
    public UpdateResult CheckVersion() {
        UpdateResult result = UpdateResult.ERROR_UNKNOWN;

        // A network type of 0 returns ERROR_SOCKET before VersionChecker is called.
        if (DeviceInfo.activeNetworkType(appContext) == 0) {
            return UpdateResult.ERROR_SOCKET;
        }

        // Result mapping: 0 gives ERROR_SOCKET, 1 OLD_VERSION, 2 LAST_VERSION and -2
        // ERROR_TIMEOUT; any other value stays ERROR_UNKNOWN.
        int resultVal = new VersionChecker(appContext).compareVersion(true);
        if (resultVal == 0) {
            result = UpdateResult.ERROR_SOCKET;
        } else if (resultVal == 1) {
            result = UpdateResult.OLD_VERSION;
        } else if (resultVal == 2) {
            result = UpdateResult.LAST_VERSION;
        } else if (resultVal == -2) {
            result = UpdateResult.ERROR_TIMEOUT;
        }
        return result;
    }

    /**
     * 엔진 패턴 업데이드
     *
     * @param mContext App Context
     * @return 업데이트 결과값
     */
    public UpdateResult Update(Context mContext) {
        // Same as the two-argument overload with usingSMS false.
        return Update(mContext, false);
    }

    /**
     * 엔진 패턴 업데이드
     *
     * @param mContext App Context
     * @param usingSMS 문자를 보내는 경우(true)
     * @return 업데이트 결과값
     */
    public UpdateResult Update(Context mContext, boolean usingSMS) {
        UpdateResult result = UpdateResult.ERROR_UNKNOWN;
        // When another operation holds the slot, this returns ERROR_UNKNOWN without changing any
        // setting.
        if (!getVGuardStatus(8)) {
            try {
                // Once this flag is set, a later init no longer takes the first-run branch; it
                // decides by the last-check value and the license flags.
                SettingsStore.setUpdateEver(true);

                if (SettingsStore.getLicenseExpire() || SettingsStore.getLicenseOver() || SettingsStore.getLicenseInvalid() || AuthKey.equals("")) {
                    // Clearing the last-check value makes the next init take the retry branch and
                    // authenticate again.
                    SettingsStore.setLastCheckAuth("");

                    result = UpdateResult.ERROR_LICENSE;
                } else {
                    // Update codes: 0 gives ERROR_SOCKET, 1 OK and 2 LAST_VERSION; anything else
                    // stays ERROR_UNKNOWN.
                    int updateCode = new VGuardUpdater().runFullUpdate(mContext, AuthKey, usingSMS);
                    if (updateCode == 0) {
                        result = UpdateResult.ERROR_SOCKET;
                    } else if (updateCode == 1) {
                        result = UpdateResult.OK;
                    } else if (updateCode == 2) {
                        result = UpdateResult.LAST_VERSION;
                    }
                }

            } catch (java.lang.Exception e) {
                e.printStackTrace();
                Log.e("EXCEPTION", "Update Exception");
                result = UpdateResult.ERROR_UNKNOWN;
            } finally {
                // Settings are saved before the slot is released, on success and on exception
                // alike, so the flags set above are stored.
                SettingsStore.saveSettings(mContext);
                //VGSync 해제
                setVGuardStatus(8, false);
            }

        }
        return result;
    }


    public int Checkup_TotalFile(int option, String app_list) {
        return Checkup_TotalFile(option);
    }

    /**
     * 검진할 전체 파일 개수
     *
     * @param option 검진옵션 (option list 참조)
     * @return 전체 파일 개수, 검진 중이면 -1
     */
    public int Checkup_TotalFile(int option) {
        // 검진 중이면 -1 리턴
        if (SettingsStore.getOnCheckup()) {
            // Returns -1 while a file scan is flagged. This method counts without claiming the
            // slot.
            return -1;
        }
        //엔진로딩
        int totalFiles = 0;
        try {
            // The native count depends on the option bits, and the engine library is reloaded once
            // if the method cannot be linked.
            totalFiles = new EdexJNI().GetScanFileCount(option);
        } catch (UnsatisfiedLinkError u) {
            EngineManager.loadEngineLibrary(appContext);
            totalFiles = new EdexJNI().GetScanFileCount(option);
        }
        // The local variable shadows the static field, so this assignment is what
        // Checkup_ScanThread and Checkup_CurrentStatus see.
        VGuard.totalFiles = totalFiles;
        return totalFiles;
    }

    public void Checkup_ScanThread(int option, String app_list) throws NullPointerException {
        Checkup_ScanThread(option);
    }

    /**
     * Start Scan
     *
     * @param option 검진옵션 (option list 참조)
     * @throws NullPointerException NullpointerException
     */
    public void Checkup_ScanThread(int option) throws NullPointerException {

        // A count of 0, whether never computed, an empty scan, or reset after the last scan
        // finished, blocks the start; Checkup_TotalFile must be called first.
        if (totalFiles == 0) {
            throw new NullPointerException("Checkup_TotalFiles() needs to call first before Checkup_ScanThread() call.");
        }
        // A busy slot makes this return without scanning or reporting anything. After a successful
        // start the scan slot stays claimed, and Checkup_CurrentStatus releases it.
        if (!getVGuardStatus(2)) {
            try {
                new EdexJNI().ScanObjectsThreadEx(option);
            } catch (UnsatisfiedLinkError u) {
                EngineManager.loadEngineLibrary(appContext);
                try {
                    new EdexJNI().ScanObjectsThreadEx(option);
                } catch (UnsatisfiedLinkError e) {
                    // A second link failure releases the scan slot before rethrowing, so a later
                    // scan is not blocked.
                    setVGuardStatus(2, false);
                    throw e;
                }
            }
        }
    }

    /**
     * 검진 진행 상태를 보여줌
     *
     * @param opt 0 또는 1
     * @return 엔진 상태 문자열
     */
    public String Checkup_CurrentStatus(int opt) {

        // Any opt other than 0 or 1 returns an empty string and leaves the slot untouched.
        if (opt == 0 || opt == 1) {
            if (!SettingsStore.getOnCheckup()) {
                // "NULL" is returned when no scan is flagged, including after completion has
                // released the slot.
                return "NULL";
            }
            String checkThisFile = "";

            try {
                checkThisFile = new EdexJNI().GetEngineStatus(opt);
            } catch (UnsatisfiedLinkError u) {
                EngineManager.loadEngineLibrary(appContext);
                checkThisFile = new EdexJNI().GetEngineStatus(opt);
            }
            // The status is a comma list, and with opt 0 its second-to-last field is compared as
            // decimal text with the stored total. With a total of 120, a status ending in ",120,x"
            // counts as finished. The status needs more than two fields for this test.
            String[] statusFields = checkThisFile.split(",");

            // 전체파일, 현재파일 개수 값 토대로 완료처리함
            if ((opt == 0) && ((statusFields.length > 2) && (statusFields[statusFields.length - 2].equals(Integer.toString(totalFiles))))) {
                // When the scan is finished, releasing the slot and clearing the total means the
                // next scan needs a new count.
                setVGuardStatus(2, false);
                totalFiles = 0;
            }

            // opt 1 이면 VGUARD STATUS 초기화
            if (opt == 1) {
                // opt 1 always releases the scan slot, whatever the status says.
                setVGuardStatus(2, false);
            }

            return checkThisFile;

        } else {
            return "";
        }

    }

    /**
     * 스캔 결과를 리스트로 만들어 줌
     *
     * @param ResultScan 스캔 결과
     * @return 맬웨어 리스트
     */
    public ArrayList<ScanData> Checkup_ResultToList(String ResultScan) {
        // Parses the engine's result string with the stored application context.
        return DeviceInfo.parseScanResults(appContext, ResultScan);
    }

    //VGSync
    private synchronized void setVGuardStatus(int syncType, boolean opt) {

        // opt = false : 엔진 사용 끝났을 때 사용
        switch (syncType) {
            // The codes are the same as in getVGuardStatus: 1 rooting check, 2 file scan, 4
            // real-time scan, 8 update. Any other code changes nothing.
            case 1:
                SettingsStore.setRootingCheck(opt);
                break;
            case 2:
                SettingsStore.setOnCheckup(opt);
                break;
            case 4:
                SettingsStore.setUsingEngine(opt);
                break;
            case 8:
                SettingsStore.setUpdating(opt);
                break;

        }
    }

    public boolean getScanStatus() {
        return false;
    }

    public void setScanStatus(String type, boolean opt, int int_opt) {
    }

    /**
     * Tests and claims the slot in one synchronized step. It returns true if any of the four busy
     * flags is set; otherwise it sets the flag for syncType and returns false. A false result
     * means the caller now holds the slot and must release it with setVGuardStatus(syncType,
     * false). For example, while an update holds flag 8, a call with 1 returns true. An unknown
     * code returns false and claims nothing.
     */
    private synchronized boolean getVGuardStatus(int syncType) {

        boolean taskRealscan_status = SettingsStore.getUsingEngine();
        boolean taskscan_status = SettingsStore.getOnCheckup();
        boolean update_status = SettingsStore.getUpdating();
        boolean rootcheck_status = SettingsStore.getRootingCheck();     // Rooting check
        if ((taskRealscan_status) || (taskscan_status) || (update_status) || (rootcheck_status)) {
            System.out.println("[VGSync] get : " + syncType + "- already using");
            return true;
        } else {
            // 배타적 상태로 변환

            switch (syncType) {
                case 1:
                    SettingsStore.setRootingCheck(true);
                    break;
                case 2:
                    SettingsStore.setOnCheckup(true);
                    break;
                case 4:
                    SettingsStore.setUsingEngine(true);
                    break;
                case 8:
                    SettingsStore.setUpdating(true);
                    break;

            }

            System.out.println("[VGSync] get " + syncType + " - can using");
            return false;
        }
    }


    /**
     * 실시간 스캔
     *
     * @param option 검진옵션 (option list 참조)
     * @param paths  검진할 패키지명 목록, 특정 패키지명
     * @return 맬웨어 문자열
     */
    public String RealAsync_ScanThread(int option, String paths) {

        // Only these option values are passed to the engine; any other value returns an empty
        // string.
        if( !(
                option == 1 ||
                        option == 2 ||
                        option == 4 ||
                        option == 5 ||
                        option == 64 ||
                        option == 65 ||
                        option == 66 ||
                        option == 68 ||
                        option == 69
        ) ){

            // option is not granted
            System.out.println("RealAsync_ScanThread - commanded option is not granted");
            return "";
        }

        String result = "";

        // 현재 검진 중 아니면서 엔진 로딩을 할 수 있는 상태일 때 실행
        if (!getVGuardStatus(4)) {
            try {
                result = new EdexJNI().ScanObjectsEx(option, paths);
            } catch (UnsatisfiedLinkError u) {
                EngineManager.loadEngineLibrary(appContext);
                result = new EdexJNI().ScanObjectsEx(option, paths);
            } finally {
                // Released right after the native call, also when it fails, so the slot is free
                // for the next request.
                setVGuardStatus(4, false);
            }
        }

        return result;

    }

    /**
     * 스캔할 패키지 명 리턴
     *
     * @param context App Context
     * @param option  검진옵션 (option list 참조)
     * @return 스캔할 App 패키지명 리스트 리턴
     */
    public String GetAppList(Context context, int option) {
        // Passes option straight to DeviceInfo.scanAppList with the stored application context.
        return DeviceInfo.scanAppList(appContext, option);
    }

    /**
     * option 값에 따른 앱 경로 목록을 리턴
     *
     * @param opt App Option
     * @return 패키지 리스트 문자열
     */
    public String VarietyAppList(int opt) {
        String apppath_list = "";
        // Entire Scan
        if (((opt & SCAN_OPT_USER) | (opt & SCAN_OPT_SYSTEM) | (opt & SCAN_OPT_ROOT)) == SCAN_OPT_ENTIRE) {
            apppath_list = DeviceInfo.scanAppList(appContext, 8);
        }
        // User + System Scan
        else if (((opt & SCAN_OPT_USER) | (opt & SCAN_OPT_SYSTEM)) == 0x19) {
            apppath_list = DeviceInfo.scanAppList(appContext, 2);
        }
        // 0x40 option
        else if ((opt & 0x40) == 0x40) {
            apppath_list = DeviceInfo.scanAppList(appContext, 2);
        }
        // User App Only Scan
        else if ((opt & SCAN_OPT_USER) == SCAN_OPT_USER) {
            apppath_list = DeviceInfo.scanAppList(appContext, 0);

        }
        // SystemOnly Scan
        else if ((opt & SCAN_OPT_SYSTEM) == SCAN_OPT_SYSTEM) {
            apppath_list = DeviceInfo.scanAppList(appContext, 1);

        }
        // Running Task Only Scan
        else if ((opt & SCAN_OPT_RUNNING) == SCAN_OPT_RUNNING) {
            apppath_list = DeviceInfo.scanAppList(appContext, 4);

        }
        return apppath_list;
    }

    /**
     * 기기 고유의 값 가져오기
     *
     * @return 기기 고유의 값 리턴
     */
    public String DeviceId() {
        // Reads the identifier through the stored application context.
        return DeviceInfo.deviceIdentifier(appContext);
    }


    /**
     * 로그파일 생성 함수
     *
     * @param type         로그 타입(0: VLog.txt, 1: ELog.txt)
     * @param strMessage 작성할 문자열
     * @return true : 로그 데이터 안씀, false : 쓰기 시도함
     */
    public boolean LogtoFile(int type, String strMessage) {
        //파라미터 오류
        if (!(type == 0 || type==1)) {
            // A return of true means nothing was written: the type is invalid, there is no
            // context, or the message is empty. A return of false means a write was attempted,
            // even if it failed.
            return true;
        }

        if (appContext == null) {
            return true;
        }

        String DesFilePath = "";
        // Log files live directly in the app's private data directory.
        String dataPath = appContext.getApplicationInfo().dataDir + "/";

        switch (type) {
            case 0:
                DesFilePath = dataPath + "VLog.txt";
                break;

            case 1:
                DesFilePath = dataPath + "ELog.txt";
                break;

            default:
                break;
        }
        if (strMessage == null || strMessage.length() == 0) {
            return true;
        }

        // Each entry is one line: the current date and time, a comma, the message and a newline.
        String logLine = DeviceInfo.currentDateTime() + "," + strMessage + "\n";

        File file = new File(DesFilePath);
        FileOutputStream fos = null;

        try {
            // Opening in append mode creates the file if needed and keeps earlier entries.
            fos = new FileOutputStream(file, true);
            fos.write(logLine.getBytes());
        } catch (java.lang.Exception e) {
            System.out.println("creating Logfile is failed");
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (java.lang.Exception e) {
                System.out.println("file output stream closing failed");
            }
        }

        return false;
    }

    /*
     * 감염 파일 로그 전송
     */
    public void LogVirus(String keys, String dvID, ArrayList<ScanData> logList, String pack_name) {

        // Sends with the static AuthKey and the DeviceId of the stored instance, so this needs a
        // created instance.
        new ResultReporter(appContext).reportScanResults(AuthKey, VGuard.getInstance().DeviceId(), logList, pack_name, true);
    }

    public boolean deleteContentProvider(Context context, String filePath) {
        // Delegates the media file removal to DeviceInfo with the given context.
        return DeviceInfo.deleteMediaFile(context, filePath);
    }

    /**
     * Uses the same lock-and-check pattern as createInstance but runs the closure initialisation
     * for the chosen network, and exceptions pass through unchanged. The three busy flags are
     * cleared on every call.
     */
    public static VGuard createClosureInstance(Context context, int networkOpt)
            throws java.util.concurrent.TimeoutException, java.io.IOException,
            NullPointerException, LicenseExpireException, IntegrityCheckException,
            ConnectivityException, EssentialPermissionException,
            LicenseKeyNotFoundException, LicenseInvalidException {

        // 인스턴스 생성
        try{
            instanceLock.lock();
            if (instance == null) {
                instance = initClosureInstanceWithOpt(context, networkOpt);
            }
        }finally {
            instanceLock.unlock();
        }


        SettingsStore.setUsingEngine(false);
        SettingsStore.setUpdating(false);
        SettingsStore.setRootingCheck(false);
        return instance;
    }


    /**
     * Reads vguard.properties, decrypts it and expects at least four comma fields: internal host,
     * external host, port and SSL port. For example, "a,b,9000,9443" with the external option sets
     * host b, port 9000 and SSL port 9443. A null context or any exception restores the built-in
     * defaults.
     */
    private static void loadHostInfo(Context context, int opt) {
        // host, port 입력
        if (context == null) {
            // 초기화 되지 않은 경우
            hostIP = CryptoHelper.decryptHex("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64");
            // 8080 디폴트
            hostPort = 8080;
            hostClosureSSLPort = 8443;
        }
        AssetManager assetManager = null;
        if (context != null) {
            assetManager = context.getResources().getAssets();
        }
        String[] assetList = null;
        try {
            if (assetManager == null) {
                hostIP = CryptoHelper.decryptHex("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64");
                // 8080 디폴트
                hostPort = 8080;
                hostClosureSSLPort = 8443;
            } else {
                assetList = assetManager.list("");
                for (int i = 0; i < assetList.length; i++) {
                    // The name match ignores case using the default locale, and every matching
                    // asset is read in turn.
                    if (assetList[i].toLowerCase(Locale.getDefault()).equals("vguard.properties")) {
                        InputStream is = assetManager.open(assetList[i], AssetManager.ACCESS_BUFFER);
                        long filesize = is.available();

                        byte[] tempdata = new byte[(int) filesize];
                        is.read(tempdata);
                        is.close();

                        String encData = new String(tempdata, 0, tempdata.length).replace("\r", "").replace("\n", "");
                        String decData = CryptoHelper.decrypt(encData);
                        // A failed or empty decryption, or fewer than four fields, leaves the
                        // current host and ports unchanged rather than resetting them.
                        if (decData != null && !decData.equals("")) {
                            String[] host = decData.split(",");
                            if (host.length >= 4) {
                                if (opt == NETWORK_OPT_INTERNAL) {
                                    hostIP = host[0];
                                } else {
                                    hostIP = host[1];
                                }
                                // A non-numeric port throws into the outer catch, which resets all
                                // three values to defaults, including a host already taken from
                                // the file.
                                hostPort = Integer.parseInt(host[2]);

                                hostClosureSSLPort = Integer.parseInt(host[3]);

                                System.err.println("[VG SetHostInformation] host Setting : " + hostIP + " , public Port=" + Integer.toString(hostPort)
                                        + " , ssl Port=" + Integer.toString(hostClosureSSLPort));
                            }
                        }
                    }
                }
            }
        } catch (java.lang.Exception e) {
            hostIP = CryptoHelper.decryptHex("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64");
            // 8080 디폴트
            hostPort = 8080;
            hostClosureSSLPort = 8443;
        }
    }

    /**
     * Follows the same steps as initInstance, with these differences: an invalid network option is
     * rejected, closure mode is on, the host is chosen from the properties asset, authentication
     * uses HttpsAuthTask with a fixed 2000 ms wait, and the only flag that blocks the instance
     * afterwards is license expiry.
     */
    private static VGuard initClosureInstanceWithOpt(Context context, int opt) throws java.util.concurrent.TimeoutException, java.io.IOException, NullPointerException, LicenseExpireException, IntegrityCheckException, ConnectivityException, EssentialPermissionException, LicenseKeyNotFoundException, LicenseInvalidException {
        int is_loaddbacheck=1;
        if (context == null) {
            System.err.println("Context is null, returning NullpointerException");
            throw new NullPointerException("Context is null, returning NullpointerException");
        }
        // Only NETWORK_OPT_INTERNAL (0) and NETWORK_OPT_EXTERNAL (1) are accepted; any other value
        // throws NullPointerException.
        if (opt != NETWORK_OPT_INTERNAL && opt != NETWORK_OPT_EXTERNAL) {
            System.err.println("Opt Param is Invalid, returning NullpointerException");
            throw new NullPointerException("Opt Param is Invalid, returning NullpointerException");
        }

        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            System.err.println("Network is net Connected, returning ConnectivityException");
            throw new ConnectivityException("Network is net Connected, returning ConnectivityException");
        } else {
            appContext = context;
            // VGSync 초기화
            SettingsStore.setClosureMode(true);
            SettingsStore.loadSettings(context);
            SettingsStore.setUsingEngine(false);        // task Realscan
            SettingsStore.setUpdating(false);
            SettingsStore.setRootingCheck(false);
            // loadData host
            loadHostInfo(appContext, opt);


            if (AuthKey.equals("")) {
                int setResult = loadAuthKey(context);
                if (setResult == 0) {
                    System.err.println("Context is checked to null, returning NullpointerException");
                    throw new NullPointerException("Context is checked to null, returning NullpointerException");
                }
                if (setResult == -1) {
                    System.err.println("License key file's contents is Invalid, returning LicenseInvalidException");
                    throw new LicenseInvalidException("License key file's contents is Invalid, returning LicenseInvalidException");
                }
                if (setResult <= -2) {
                    System.err.println("License key file's contents is Invalid condition 1, returning LicenseInvalidException");
                    throw new LicenseKeyNotFoundException("License key file's contents is Invalid condition 1, returning LicenseInvalidException");
                }
            }

            // READ_PHONE_STATE 권한 검사
            if (!DeviceInfo.isSerialAvailable(appContext)) {
                throw new EssentialPermissionException("Essential Permission 'READ_PHONE_STATE' is not granted !_1");
            }

            // The result codes and the install retry are handled the same way as in initInstance.
            int checkEngine_result = EngineManager.verifyEngine(appContext);
            if (checkEngine_result == 0) {
                System.err.println("CheckEngine OK");
            } else if (checkEngine_result == 1) { //타임아웃
                System.err.println("CheckEngine Failed, returning TimeoutException");
                throw new java.util.concurrent.TimeoutException();
            } else if (checkEngine_result == 2) {//추가 필요하면 추가
                Log.i("VGuard2", "Add Engine");
                int basePattern_addEngine_result = EngineManager.installEngineFiles(appContext, 1);
                // 결과값이 없을 수 있으므로 한번더 확인
                if (basePattern_addEngine_result == 0) {
                    basePattern_addEngine_result = EngineManager.installEngineFiles(appContext, 1);
                    if (basePattern_addEngine_result == 0) {
                        System.err.println("AddEngine Failed, returning IOException");
                        throw new IOException("AddEngine Failed");
                    }
                }
            } else if (checkEngine_result == 3) {
                System.err.println("CheckEngine Failed, returning IOException");
                throw new java.io.IOException("CheckEngine Failed");
            } else if (checkEngine_result == 4) { // VG file integrity check error
                System.err.println("CheckEngine Failed, returning IntegrityCheckException");
                throw new IntegrityCheckException("Can not checking V-Guard2.0 Files Integrity");
            } else if (checkEngine_result == 5) {
                System.err.println("CheckEngine Failed, returning NullPointerException");
                throw new NullPointerException();
            }
            // 엔진로딩
            if (dbLoaded == 0) {
                is_loaddbacheck = EngineManager.loadEngineLibrary(appContext);
                if (is_loaddbacheck == 0) {
                    is_loaddbacheck = EngineManager.loadEngineLibrary(appContext);
                    if (is_loaddbacheck == 0) {
                        System.err.println("loading dba Failed, returning IOException");
                        throw new java.io.IOException("LoadDBA Failed");
                    }
                }
                dbLoaded = 1;
            }


            // license
            HttpsAuthTask task_auth = null;

            // Search Property of Last Check Auth,
            if (!SettingsStore.getUpdateEver()) {
                // First Run
                Log.i("VGuard2", "Auth Start");
                // The decision rules match initInstance, except that a license-over flag does not
                // start another authentication here.
                task_auth = (HttpsAuthTask) new HttpsAuthTask(appContext).execute();
                // try retry auth
            } else if (SettingsStore.getLastCheckAuth().equals("")) {
                Log.i("VGuard2", "Retry Auth");
                task_auth = (HttpsAuthTask) new HttpsAuthTask(appContext).execute();
                // Normal Run
            } else {
                Log.i("VGuard2", "Normal Start, Engine OK");
                long diffDays = 0;
                Date today_date = new Date();
                String lastcheckDate = SettingsStore.getLastCheckAuth();
                long checkdate = Long.parseLong(lastcheckDate);     // long의 경우 long타입으로 컨버전 해야함
                long diff = today_date.getTime() - checkdate;
                diffDays = diff / (24 * 60 * 60 * 1000);

                // 하루가 지났거나 라이센스 Expire인 경우 재시도
                if (diffDays > 0) {
                    task_auth = (HttpsAuthTask) new HttpsAuthTask(appContext).execute();
                } else {
                    if (SettingsStore.getLicenseExpire()) {
                        // expire 경우 재시도 한다.

                        task_auth = (HttpsAuthTask) new HttpsAuthTask(appContext).execute();
                    }
                    // 시리얼 불러오는 조건
                    if (!SettingsStore.getBuildSerialAuth() && Build.VERSION.SDK_INT >= 9) {
                        task_auth = (HttpsAuthTask) new HttpsAuthTask(appContext).execute();
                    }
                    if (!SettingsStore.getAuthByGetSerial() && Build.VERSION.SDK_INT >= 26) {
                        task_auth = (HttpsAuthTask) new HttpsAuthTask(appContext).execute();
                    }
                }
            }

            // 라이선스 인증 대기
            try {
                // Interruption, failure and timeout of the wait are only logged, and the socket
                // factory is not saved or restored on this path.
                if (task_auth != null) {
                    // AsyncTask timeout limit time , 2000 millis
                    task_auth.get(2000, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                System.out.println("license authrizing interrupt Exception");
            } catch (ExecutionException e) {
                System.out.println("license authrizing Execution Exception");
            } catch (java.util.concurrent.TimeoutException e) {
                System.out.println("license authrizing Timeout Exception");
            }
            // Only expiry blocks the instance here; the over and invalid flags are not checked.
            if (is_loaddbacheck==1){
                System.out.println("expire, " + SettingsStore.getLicenseExpire());
                if (SettingsStore.getLicenseExpire()) {
                    System.err.println("LicenseExpireException");
                    throw new LicenseExpireException("License expire!!");
                } else {


                    try {
                        // A missing native method here is ignored and the instance is still
                        // created.
                        new EdexJNI().ContextCallHIGHT(appContext, contextTag);
                    } catch (UnsatisfiedLinkError e) {

                    }

                    instance = new VGuard();

                    System.out.println("returning vg instance");

                }
            }else{
                System.out.println("loadlibrary failed, returning Null instance");
            }return instance;

        }
    }

    /**
     * Closure 상태의 엔진 패턴 업데이트
     *
     * @param mContext App context
     * @param usingSMS 문자를 보내는 경우(true)
     * @param networkOpt 네트워크 옵션(NETWORK_OPT_INTERNAL, NETWORK_OPT_EXTERNAL)
     * @return 업데이트 결과값
     */
    public UpdateResult closureUpdate(Context mContext, boolean usingSMS, int networkOpt) {
        // An invalid network option returns ERROR_UNKNOWN before the host changes or the slot is
        // claimed.
        UpdateResult result = UpdateResult.ERROR_UNKNOWN;

        if (networkOpt != NETWORK_OPT_INTERNAL && networkOpt != NETWORK_OPT_EXTERNAL) {
            System.err.println("Opt Param is Invalid, returning UpdateResult.ERROR_UNKNOWN");
            return result;
        }
        // loadHost
        loadHostInfo(mContext, networkOpt);

        if (!getVGuardStatus(8)) {
            try {
                SettingsStore.setUpdateEver(true);
                // The flag is saved immediately; unlike Update, the finally block below does not
                // save settings.
                SettingsStore.saveSettings(mContext);

                // Only expiry counts as a license error here, and the last-check value is not
                // cleared.
                if (SettingsStore.getLicenseExpire()) {
                    // expire 시 라이센스 에러
                    result = UpdateResult.ERROR_LICENSE;
                } else {
                    // The same update codes as in Update map to OK, LAST_VERSION and ERROR_SOCKET.
                    int updateCode = new VGuardUpdater().runFullUpdate(mContext, AuthKey, usingSMS);
                    if (updateCode == 0) {
                        result = UpdateResult.ERROR_SOCKET;
                    } else if (updateCode == 1) {
                        result = UpdateResult.OK;
                    } else if (updateCode == 2) {
                        result = UpdateResult.LAST_VERSION;
                    }
                }


            } catch (java.lang.Exception e) {
                e.printStackTrace();
                Log.e("EXCEPTION", "Update Exception");
                result = UpdateResult.ERROR_UNKNOWN;
            } finally {
                //VGSync 해제
                setVGuardStatus(8, false);
            }

        }
        return result;
    }

    public String checkForRootingEvidence(int type) throws Exception {

        // The empty string is returned before init, while another operation holds the slot, for a
        // type other than 0 or 1, and when the engine reports ",0".
        String evidence = "";

        if (appContext == null) {
            return evidence;
        }

        if (type == 0 || type == 1) {
            // A false result here means this call has claimed the rooting slot, and both the
            // success path and the handler release it.
            if (getVGuardStatus(1)) {
                return evidence;
            }
            String strException = "Cannot RootingCheck";
            try {
                SettingsStore.setRootingState(1);
                String tags = Build.TAGS;
                String result_rooting = "";
                try {
                    // The native call receives the type and Build.TAGS, and a link failure
                    // triggers one reload and one retry.
                    result_rooting = new EdexJNI().CheckRootingEvidence(type, tags);
                } catch (UnsatisfiedLinkError u) {
                    EngineManager.loadEngineLibrary(appContext);
                    result_rooting = new EdexJNI().CheckRootingEvidence(type, tags);
                }
                if (result_rooting.length() == 0) {
                    SettingsStore.setRootingState(2);
                    SettingsStore.saveSettings(appContext);
                    setVGuardStatus(1, false);
                    strException = "Cannot RootingCheck by EngineLoading fail";
                    if (type == 1) {
                        strException = "Cannot RootingCheck by EngineLoading, dlsym fail";
                    }
                    throw new Exception(strException);
                }
                // 결과값의 첫번째 값이 * 인경우 즉, 엔진의 dlsym/dlopen 에러인 경우
                if (result_rooting.charAt(0) == '*') {
                    SettingsStore.setRootingState(2);
                    SettingsStore.saveSettings(appContext);
                    setVGuardStatus(1, false);
                    if (result_rooting.charAt(4) == 's') {
                        strException = "Cannot RootingCheck by dlsym fail";
                    } else if (result_rooting.charAt(4) == 'o') {
                        strException = "Cannot RootingCheck by dlopen fail";
                    } else {
                        strException = "Cannot RootingCheck by Unknown";
                    }
                    throw new Exception(strException);
                }
                SettingsStore.setRootingState(4);
                SettingsStore.saveSettings(appContext);
                // ",0" means nothing was found and keeps the result empty; any other successful
                // result is returned unchanged.
                if(!(result_rooting.equals(",0")))
                    evidence = result_rooting;
                setVGuardStatus(1, false);
            } catch (Exception | UnsatisfiedLinkError e) {
                System.out.println("result rooting = exception");
                setVGuardStatus(1, false);
                // Failures are rewrapped with the same message format as in RootedCheck.
                strException = "Cannot RootingCheck" + " : " + e.getMessage();
                throw new Exception(strException);
            }
        } else {
            System.out.println("RootedCheck3 - commanded option is not granted");
        }

        return evidence;
    }

    /**
     * Application에서 실시간 스캔을 실행 할 경우
     *
     * @param context 인자값으로 context를 인자 값으로 줘야한다.(background service를 위함)
     * @param realtimeScanningServiceClass 가 필요하다. Service class.class 형태로 넣어주면 된다.
     */
    public void startRealtimeScanningService(Context context, Class<?> realtimeScanningServiceClass) {

        // Any exception while binding is only logged, so a caller learns of a failed start only
        // through isRunningRealtimeScaningService.
        try {
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {

                    // Android calls this when the bound service's process goes away; clearing the
                    // flag makes stop skip unbinding and makes the running check report false.
                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                        System.out.println("[VG StartRealtimeScan] Service DisConnected : " + name.getClassName());
                        serviceBound = false;
                    }


                    // Runs when the binding is established and sets the flag again, for example
                    // after a reconnect.
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {

                        System.out.println("[VG StartRealtimeScan] Service Connected : " + name.getClassName());
                        serviceBound = true;
                    }
                };
            }

            // The intent targets the given service class and carries the "VGuard" extra, and the
            // binding is made on the application context.
            Intent startVGServiceIntent = new Intent(context.getApplicationContext(), realtimeScanningServiceClass);
            startVGServiceIntent.putExtra("VGuard", "START_VGUARD_SERVICE");
            // The flag takes bindService's return value straight away, before any callback
            // arrives; false means the service could not be bound.
            serviceBound = context.getApplicationContext().bindService(startVGServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (serviceBound) {
                System.out.println("[VG StartRealtimeScan]  : Start to VGuard RealtimeScanningService!");
            } else {
                System.out.println("[VG StartRealtimeScan]  : StartRealtimeScan Failed by Not Support Binding.");
            }
        } catch (java.lang.Exception e) {
            System.out.println("[VG StartRealtimeScan] StartRealtimeScan Failed : " + e.getMessage());
        }
    }

    /**
     * Application에서 실시간 스캔을 종료 할 경우
     *
     * @param context 인자값으로 context를 인자 값으로 줘야한다.(background service를 위함)
     */
    public void stopRealtimeScanningService(Context context) {

        try {
            if (serviceConnection != null) {
                if (serviceBound) {
                    // Unbinds only while bound, with the same connection object, then clears the
                    // flag.
                    context.getApplicationContext().unbindService(serviceConnection);
                    System.out.println("[VG StopRealtimeScan]  : Stop to VGuard RealtimeScanningService!");
                    serviceBound = false;
                }
            }

        } catch (java.lang.Exception e) {
            System.out.println("[VG StopRealtimeScan] StopRealtimeScan Failed : " + e.getMessage());
        }
    }

    /**
     * 실시간 스캔 서비스 구동 상태 확인
     *
     * @param context 인자값으로 context를 인자 값으로 줘야한다.(background service를 위함)
     */
    public boolean isRunningRealtimeScaningService(Context context) {

        boolean result = false;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service the system will report.
            List<ActivityManager.RunningServiceInfo> appList_s = activityManager.getRunningServices(Integer.MAX_VALUE);

            Iterator<ActivityManager.RunningServiceInfo> iterator_s = appList_s.iterator();

            while (iterator_s.hasNext()) {
                ActivityManager.RunningServiceInfo runningServiceInfo = iterator_s.next();

                // 앱 프로세스의 서비스이고 바인딩된 상태인지 체크
                if (context.getApplicationInfo().processName.equals(runningServiceInfo.service.getPackageName())) {
                    if (serviceBound)
                        result = true;
                }
            }
        } catch (NullPointerException e) {

            System.out.println("[VG isRunningRealtimeScaningService] IsRealtimeScaning NullPointerException!");
        }

        return result;
    }

    /**
     * Uses the same lock-and-check pattern as the other create methods but runs
     * initClosureInstance, and it clears the three busy flags on every call.
     */
    public static VGuard createClosureInstance(Context context)
            throws NullPointerException, ConnectivityException, LicenseInvalidException,
            LicenseKeyNotFoundException, EssentialPermissionException, java.util.concurrent.TimeoutException,
            java.io.IOException, IntegrityCheckException, LicenseExpireException {

        // 인스턴스 생성
        try{
            instanceLock.lock();
            if (instance == null) {
                instance = initClosureInstance(context);
            }
        }finally {
            instanceLock.unlock();
        }

        SettingsStore.setUsingEngine(false);
        SettingsStore.setUpdating(false);
        SettingsStore.setRootingCheck(false);
        return instance;
    }

    /**
     * Follows the closure steps of initClosureInstanceWithOpt, with these differences: closure
     * mode is not changed, the host comes from loadHostInfoDefault, the engine is checked with
     * verifyEngineAfterUpdate, and authentication uses HttpAuthTask.
     */
    private static VGuard initClosureInstance(Context context)
            throws NullPointerException, ConnectivityException, LicenseInvalidException,
            LicenseKeyNotFoundException, EssentialPermissionException, java.util.concurrent.TimeoutException,
            java.io.IOException, IntegrityCheckException, LicenseExpireException {

        int is_loaddbacheck=1;
        if (context == null) {
            System.err.println("Context is null, returning NullpointerException");
            throw new NullPointerException("Context is null, returning NullpointerException");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            System.err.println("Network is net Connected, returning ConnectivityException");
            throw new ConnectivityException("Network is net Connected, returning ConnectivityException");
        } else {
            appContext = context;
            // VGSync 초기화
            SettingsStore.loadSettings(context);
            SettingsStore.setUsingEngine(false);        // task Realscan
            SettingsStore.setUpdating(false);
            SettingsStore.setRootingCheck(false);
            // The host is read before the key is loaded and before authentication starts.
            loadHostInfoDefault(appContext);

            if (AuthKey.equals("")) {
                int setResult = loadAuthKey(context);
                if (setResult == 0) {
                    System.err.println("Context is checked to null, returning NullpointerException");
                    throw new NullPointerException("Context is checked to null, returning NullpointerException");
                }
                if (setResult == -1) {
                    System.err.println("License key file's contents is Invalid, returning LicenseInvalidException");
                    throw new LicenseInvalidException("License key file's contents is Invalid, returning LicenseInvalidException");
                }
                if (setResult <= -2) {
                    System.err.println("License key file's contents is Invalid condition 1, returning LicenseInvalidException");
                    throw new LicenseKeyNotFoundException("License key file's contents is Invalid condition 1, returning LicenseInvalidException");
                }
            }

            // READ_PHONE_STATE 권한 검사
            if (!DeviceInfo.isSerialAvailable(appContext)) {
                throw new EssentialPermissionException("Essential Permission 'READ_PHONE_STATE' is not granted !_1");
            }


            // The result codes are handled the same way as for verifyEngine in the other init
            // paths.
            int checkEngine_result = EngineManager.verifyEngineAfterUpdate(appContext);
            if (checkEngine_result == 0) {
                System.err.println("CheckEngine OK");
            } else if (checkEngine_result == 1) { //타임아웃
                System.err.println("CheckEngine Failed, returning TimeoutException");
                throw new java.util.concurrent.TimeoutException();
            } else if (checkEngine_result == 2) {//추가 필요하면 추가
                Log.i("VGuard2", "Add Engine");
                int basePattern_addEngine_result = EngineManager.installEngineFiles(appContext, 1);
                // 결과값이 없을 수 있으므로 한번더 확인
                if (basePattern_addEngine_result == 0) {
                    basePattern_addEngine_result = EngineManager.installEngineFiles(appContext, 1);
                    if (basePattern_addEngine_result == 0) {
                        System.err.println("AddEngine Failed, returning IOException");
                        throw new IOException("AddEngine Failed");
                    }
                }
            } else if (checkEngine_result == 3) {
                System.err.println("CheckEngine Failed, returning IOException");
                throw new java.io.IOException("CheckEngine Failed");
            } else if (checkEngine_result == 4) { // VG file integrity check error
                System.err.println("CheckEngine Failed, returning IntegrityCheckException");
                throw new IntegrityCheckException("Can not checking V-Guard2.0 Files Integrity");
            } else if (checkEngine_result == 5) {
                System.err.println("CheckEngine Failed, returning NullPointerException");
                throw new NullPointerException();
            }

            //loadingDBA
            if (dbLoaded == 0) {
                is_loaddbacheck = EngineManager.loadEngineLibrary(appContext);
                if (is_loaddbacheck == 0) {
                    is_loaddbacheck = EngineManager.loadEngineLibrary(appContext);
                    if (is_loaddbacheck == 0) {
                        System.err.println("loading dba Failed, returning IOException");
                        throw new java.io.IOException("LoadDBA Failed");
                    }
                }
                dbLoaded = 1;
            }

            // The rules for starting authentication match initClosureInstanceWithOpt, and again
            // only the last task started is waited on, for 2000 ms.
            HttpAuthTask task_auth = null;
            // Search Property of Last Check Auth,
            if (!SettingsStore.getUpdateEver()) {
                // First Run
                Log.i("VGuard2", "Auth Start");
                task_auth = (HttpAuthTask) new HttpAuthTask(appContext).execute();
                // try retry auth
            } else if (SettingsStore.getLastCheckAuth().equals("")) {
                Log.i("VGuard2", "Retry Auth");
                task_auth = (HttpAuthTask) new HttpAuthTask(appContext).execute();
                // Normal Run
            } else {
                Log.i("VGuard2", "Normal Start, Engine OK");
                long diffDays = 0;
                Date today_date = new Date();
                String lastcheckDate = SettingsStore.getLastCheckAuth();
                long checkdate = Long.parseLong(lastcheckDate);     // long의 경우 long타입으로 컨버전 해야함
                long diff = today_date.getTime() - checkdate;
                diffDays = diff / (24 * 60 * 60 * 1000);

                // 하루가 지났거나 라이센스 Expire인 경우 재시도
                if (diffDays > 0) {
                    task_auth = (HttpAuthTask) new HttpAuthTask(appContext).execute();
                } else {
                    if (SettingsStore.getLicenseExpire()) {
                        // expire 경우 재시도 한다.

                        task_auth = (HttpAuthTask) new HttpAuthTask(appContext).execute();
                    }
                    // 시리얼 불러오는 조건
                    if (!SettingsStore.getBuildSerialAuth() && Build.VERSION.SDK_INT >= 9) {
                        task_auth = (HttpAuthTask) new HttpAuthTask(appContext).execute();
                    }
                    if (!SettingsStore.getAuthByGetSerial() && Build.VERSION.SDK_INT >= 26) {
                        task_auth = (HttpAuthTask) new HttpAuthTask(appContext).execute();
                    }
                }
            }

            // 라이선스 인증 대기
            try {
                if (task_auth != null) {
                    // AsyncTask timeout limit time , 2000 millis
                    task_auth.get(2000, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                System.out.println("license authrizing interrupt Exception");
            } catch (ExecutionException e) {
                System.out.println("license authrizing Execution Exception");
            } catch (java.util.concurrent.TimeoutException e) {
                System.out.println("license authrizing Timeout Exception");
            }

            // As in the other closure path, expiry is the only license flag that blocks the
            // instance.
            if (is_loaddbacheck==1){
                System.out.println("expire, " + SettingsStore.getLicenseExpire());
                if (SettingsStore.getLicenseExpire()) {
                    System.err.println("LicenseExpireException");
                    throw new LicenseExpireException("License expire!!");
                } else {


                    try {
                        new EdexJNI().ContextCallHIGHT(appContext, contextTag);
                    } catch (UnsatisfiedLinkError e) {

                    }

                    instance = new VGuard();
                    System.out.println("returning vg instance");
                }
            }else {
                System.out.println("loadlibrary failed, returning Null instance");
            }return instance;
        }
    }

    /**
     * asset의 vguard.properties에서 server host 정보 로드
     *
     * @param context App context
     */
    private static void loadHostInfoDefault(Context context) {
        if (context == null) {
            // 초기화 되지 않은 경우
            hostIP = CryptoHelper.decryptHex("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64");
            // 8080 디폴트
            hostPort = 8080;
        }

        AssetManager assetManager = context.getResources().getAssets();
        String[] assetList = null;
        try {
            assetList = assetManager.list("");
            for (int i = 0; i < assetList.length; i++) {
                if (assetList[i].toLowerCase().equals("vguard.properties")) {
                    InputStream is = assetManager.open(assetList[i], AssetManager.ACCESS_BUFFER);
                    long filesize = is.available();

                    byte[] tempdata = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();

                    String encData = new String(tempdata, 0, tempdata.length).replace("\r", "").replace("\n", "");
                    String decData = CryptoHelper.decrypt(encData);
                    // The decrypted text needs at least two comma fields, host then port; fewer
                    // fields, a null result or an empty result keep the current values.
                    if (decData != null && !decData.equals("")) {
                        String[] host = decData.split(",");
                        if (host.length >= 2) {
                            hostIP = host[0];
                            hostPort = Integer.parseInt(host[1]);
                        }
                    }
                }
            }
        } catch (java.lang.Exception e) {
            // Any exception while reading or parsing sets a fixed host and port 8080.
            hostIP = "update-server.example";
            hostPort = 8080;
        }
    }

    public UpdateResult closureUpdate(Context context, boolean usingSMS) {

        // Delegates to Update with the stored application context and usingSMS false, so the
        // non-closure license rules apply.
        return Update(appContext, false);

    }


}
