/*
 * Installs, checks and loads the native engine files and pattern files of an Android scanner from
 * the app's assets into its data directory. installEngineFiles copies the asset files chosen by a
 * mode into the data directory and into its cache/ subfolder. For engine installs it then copies
 * the pair of files for the device's ABI over the default-named pair. verifyEngine and
 * verifyEngineAfterUpdate first choose the ABI file names through initEngineAbi, then restore
 * missing engines and either check engine hashes or run a pre-update thread, and finally check the
 * pattern list in dexcfg.zip, rolling back from cache/ when that fails. Shared state lives in
 * static fields: the data path, the asset manager and the ABI names; until initEngineAbi runs, the
 * ABI names stay at their arm 32-bit defaults. loadEngineLibrary copies the default engine file to
 * a .so name and loads it.
 */
package kr.co.zenvenix.vguard2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** VGuard Initializing class
 * - Checking Engine File / Pattern File / Environment
 */
class EngineManager
{

    /**
     * Overwritten with the root asset listing on every installEngineFiles call; nothing reads the
     * initial value.
     */
    private static String[] assetFileNames = {"dexsky.dbx"};

    /**
     * Set only by installEngineFiles and read by copyAssetFile, so a copyAssetFile call relies on
     * installEngineFiles having run earlier in the process.
     */
    private static AssetManager assetManager;

    /**
     * Data directory with a trailing slash; every path in this class is built by plain string
     * concatenation, so the slash must be kept. Each public entry point except
     * checkBasePatternFile resets it.
     */
    private static String dataDirPath;

    /**
     * Name the default engine file is copied to before System.load.
     */
    private static String nativeLibFileName = "libedex.so";
    /**
     * With SMS download on, this one entry is skipped by the pattern check while other dexsms
     * entries are still checked; with it off, every dexsms entry is skipped.
     */
    private static String smsZipFileName = "dexsms.zip";

    // Magic value
    private static int magicCode = 806439760;

    // ABI String Condition
    private static String abiEdexFileName = "dexsky.dba";
    /**
     * The ABI-specific pair, set by applyAbiFileNames. The defaults equal the default names below,
     * so on arm 32-bit the ABI copy in installEngineFiles is skipped because the paths are equal.
     */
    private static String abiCdexFileName = "dexsky.dbx";

    /**
     * Fixed names under which the engine pair is always installed, checked and loaded;
     * ABI-specific files are copied onto these.
     */
    private static String edexFileName = "dexsky.dba";
    private static String cdexFileName = "dexsky.dbx";

    private static boolean shouldCopyAsset(String filename, int addMode) {

        return shouldCopyForMode(filename, addMode);
    }

    /**
     * Returns 1 on success and 0 on a null context, a missing asset manager, an IO error, a failed
     * copy, or when no asset matched addMode.
     */
    public static int installEngineFiles(Context context, int addMode) {

        if (context == null) {
            return 0;
        }

        int result = 1;

        int copyCnt = 0;

        // Also feeds copyAssetFile, which builds its output paths from this field.
        dataDirPath = context.getApplicationInfo().dataDir + "/";

        assetManager = context.getResources().getAssets();

        if (assetManager == null) {
            System.err.println("Fail to get AssetManager");
            return 0;
        }

        try {

            int asset_length = assetManager.list("").length;

            assetFileNames = assetManager.list("");

            for (int i = 0; i < asset_length; i++) {

                // Copying stops at the first failed asset, and files already copied stay in place.
                if (shouldCopyAsset(assetFileNames[i], addMode)) {
                    copyCnt++;

                    int moveEngine_result = copyAssetFile(context, assetFileNames[i]);
                    if (moveEngine_result == 0) {
                        System.err.println("moveEngine is failed");
                        result = 0;
                        break;
                    }
                }
            }

            // Reached whether or not a copy failed, so the flag is saved even when result is 0.
            SettingsStore.setUpdateEver(true);
            SettingsStore.saveSettings(context);

        } catch (IOException e) {

            e.printStackTrace();
            result = 0;
        }

        // An empty match counts as failure; for example, addMode 3 with no dexpub.zip asset
        // returns 0.
        if (copyCnt == 0) {
            return 0;
        }

        // Mode 1 copies no engine files, so the ABI step only runs for the other modes. On arm64,
        // for example, dexsky.dbb and dexsky.dby are copied onto dexsky.dba and dexsky.dbx.
        if (result != 0 && addMode != 1) {


            String ABIbasedEdex = dataDirPath + getAbiEdexName();
            String ABIbasedCdex = dataDirPath + getAbiCdexName();
            String dbaPath = dataDirPath + edexFileName;
            String dbxPath = dataDirPath + cdexFileName;

            // -1 means no copy was attempted, because the source was missing or the names were
            // equal. Only a real copy returning 0 fails the install.
            int copyEdexResult = -1;
            int copyCdexResult = -1;

            if (new File(ABIbasedEdex).exists()) {
                if (!ABIbasedEdex.equals(dbaPath)) {
                    copyEdexResult = copyFile(ABIbasedEdex, dbaPath);
                }
            }
            if (new File(ABIbasedCdex).exists()) {
                if (!ABIbasedCdex.equals(dbxPath)) {
                    copyCdexResult = copyFile(ABIbasedCdex, dbxPath);
                }
            }

            if (copyEdexResult == 0 || copyCdexResult == 0) {
                System.err.println("Engine File of RunningABI Copying is failed'");
                result = 0;
            }
        }

        return result;
    }


    /**
     * Reads the whole asset in one read, using available() as its size, and writes the same bytes
     * to the data directory and to cache/. Returns 1 on success, and 0 for an empty asset or any
     * IO error.
     */
    private static int copyAssetFile(Context context, String listFiles) {
        int result = 1;

        File out = new File(dataDirPath);
        // cache/ holds the copies that rollbackFromCache later restores from.
        File out_cache = new File(dataDirPath + "cache/");
        if (!out_cache.exists()) {
            // If the folder cannot be made, opening the cache stream below throws and the method
            // returns 0.
            out_cache.mkdir();
        }

        File outfile = new File(out, listFiles);
        File outfile_cache = new File(out_cache, listFiles);


        FileOutputStream fo = null;
        FileOutputStream fo_cache = null;
        InputStream is = null;
        try {
            is = assetManager.open(listFiles, AssetManager.ACCESS_BUFFER);

            long filesize = is.available();

            // An asset that reports zero bytes available is treated as a failed copy, and nothing
            // is written.
            if (filesize == 0) {
                result = 0;
                return result;
            }

            if (filesize > 0) {
                byte[] tempdata = new byte[(int) filesize];
                is.read(tempdata);
                is.close();

                // The data-directory copy is written first, so if the cache write then fails, that
                // copy stays but the result is still 0.
                fo = new FileOutputStream(outfile);

                fo.write(tempdata);


                fo_cache = new FileOutputStream(outfile_cache);
                fo_cache.write(tempdata);


            }


        } catch (IOException e) {
            result = 0;
            System.out.println("Exception - moveEngine position 1");
        } finally {
            // A failed close of either output also makes the result 0; a failed close of the input
            // is only logged.
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    result = 0;
                    System.out.println("Exception  - moveEngine position 2");
                }
                fo = null;
            }
            if (fo_cache != null) {
                try {
                    fo_cache.close();
                } catch (IOException e) {
                    result = 0;
                    System.out.println("Exception  - moveEngine position 3");
                }
                fo_cache = null;
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    System.out.println("Exception  - moveEngine position 4");
                }
            }
        }
        return result;
    }

    /**
     * data is one parsed cfg line: [0] is the file name and [3] is the expected SHA-256 hex.
     * Returns true when the line has fewer than four fields, the path is empty, the file is
     * missing, or the hash differs.
     */
    public static boolean needsRestore(String[] data, String path) {

        if (data == null || data.length < 4) {
            return true;
        }


        if (path == null || path.equals("")) {
            return true;
        }

        boolean result = false;

        String filename = data[0];
        // Built with File(path, name) here but with path + name in hashMismatch, so path must end
        // with a slash for both to name the same file.
        File outfile = new File(path, filename);

        if (outfile.exists()) {
            if (!hashMismatch(data, path)) {
                result = false;

            } else {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A null data[3] counts as a match, so such entries are checked for existence only.
     */
    private static boolean hashMismatch(String[] data, String path) {

        if (data == null || path == null)
            return true;

        boolean result = false;
        if (data.length > 3)
            if (data[3] != null) {
                String checkfilename = path + data[0];

                if (!(VGuardUpdater.computeFileHash(checkfilename, "SHA-256")).equals(data[3])) {
                    result = true;
                }
            }

        return result;
    }

    /**
     * <PRE>
     * VERIFY ENGINE
     *
     * @param context
     * @return int
     *      0 : 정상
     *      1 : 프리업데이트 결과가 0인 경우
     *      2 : 기본 패턴상태가 이상하고 캐시로부터 복구도 실패한 경우
     *      3 : 엔진 파일 복원 실패
     *      4 : 엔진무결성체크 실패
     *      5 : Context is NULL
     * </PRE>
     */
    public static int verifyEngine(Context context) {

        // Return codes are listed in the Javadoc; result itself only changes to 2 at the end, so
        // any run that reaches the pattern check returns 0 or 2.
        if (context == null) {
            return 5;
        }

        // The ABI names must be set before installEngineFiles mode 0 and the hash lookups read
        // them.
        initEngineAbi(context);
        int result = 0;

        dataDirPath = context.getApplicationInfo().dataDir + "/";

        // The non-closure branch checks hashes against the bundled encrypted hash asset, and the
        // closure branch relies on the pre-update thread's result.
        if (SettingsStore.getClosureMode() == false) {
            // 폐쇄망이 아닌경우

            // 엔진 복구
            int backUpResult = EngineManager.installEngineFiles(context, 0);

            // In this branch the engine pair is recopied from the assets on every call, before
            // hashing.
            if (backUpResult == 0) {
                return 3;
            }

            // Hashes are taken of the ABI-specific files, because the hash asset lists entries by
            // ABI file name.
            String edexHash = VGuardUpdater.computeFileHash(dataDirPath + abiEdexFileName, "SHA-256");
            String cdexHash = VGuardUpdater.computeFileHash(dataDirPath + abiCdexFileName, "SHA-256");

            // verifyEngineHash returns 1 only when everything matches and a negative code
            // otherwise, so the test for greater than 0 is the success test.
            if (verifyEngineHash(context, edexHash, cdexHash) > 0) {
                System.out.println("[checkEngineEx] Engine files is Valid Condition.");
            } else {
                // 복구 후 재검증
                int recorveryResult = EngineManager.installEngineFiles(context, 0);
                if (recorveryResult == 0) {
                    return 3;
                }

                // The second attempt repeats the same mode-0 install and hashing; a second
                // mismatch gives code 4.
                System.out.println("[checkEngineEx] Engine files is Invalid Condition, Recovering Basic Engine files And Start Reverifying");
                edexHash = VGuardUpdater.computeFileHash(dataDirPath + abiEdexFileName, "SHA-256");
                cdexHash = VGuardUpdater.computeFileHash(dataDirPath + abiCdexFileName, "SHA-256");

                if (verifyEngineHash(context, edexHash, cdexHash) > 0) {
                    System.out.println("[checkEngineEx] Engine files is Valid Condition.");
                } else {
                    System.out.println("[checkEngineEx] Engine files is Invalid Condition, Throw IntegrityCheckException.");
                    return 4;
                }
            }
        } else {
            // 폐쇄망 경우

            // 엔진 유무 재확인
            File engineEdex = new File(dataDirPath + edexFileName);
            File engineCdex = new File(dataDirPath + cdexFileName);
            // A missing default file of either kind triggers a full mode-0 engine install.
            if (!engineEdex.exists() || !engineCdex.exists()) {
                int backUpResult = EngineManager.installEngineFiles(context, 0);
                if (backUpResult == 0) {
                    return 3;
                }
            }

            // 기존 엔진폴더에 인증서가 없으면 어셋에 저장된 인증서를 복사한다.
            File certificatePubFile = new File(dataDirPath + "dexpub.zip");
            // copyAssetFile uses the static asset manager, which is set only if installEngineFiles
            // has run in this process.
            if (!certificatePubFile.exists()) {
                int copyCertResult = copyAssetFile(context, "dexpub.zip");
                if (copyCertResult == 0) {
                    return 3;
                }
            }

            // 기본 SSL 소켓 팩토리 보관
            SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

            // The saved factory is put back after the wait, so any process-wide default SSL
            // factory set in the meantime is undone.
            PreUpdateThread taskUpdateEngine = new PreUpdateThread(context);
            taskUpdateEngine.start();
            try {
                // join returns after at most 5000 ms even if the thread is still running; an
                // interrupt is only logged.
                taskUpdateEngine.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 기본 SSL 소켓 팩토리 환원
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
            System.out.println("[VG PreUpdate] Restoring Default SSL");

            // Thread results -1, 0 and 1 map to codes 3, 1 and 4; any other value goes on to the
            // pattern check.
            int updateEngineResult = taskUpdateEngine.getResult();
            if (updateEngineResult == -1) {
                return 3;
            } else if (updateEngineResult == 0) {
                return 1;
            } else if (updateEngineResult == 1) {
                return 4;
            }
        }

        // 0 or -1 from the pattern check both lead to a rollback from cache/; only a rollback
        // result of 0 gives code 2.
        int checklocalpattern_result = checkBasePatternFile(dataDirPath);
        if (checklocalpattern_result <= 0) {

            if (dataDirPath == null || dataDirPath.equals("")) {
                dataDirPath = context.getApplicationInfo().dataDir + "/";
            }

            checklocalpattern_result = new VGuardUpdater().rollbackFromCache(dataDirPath + "cache/", dataDirPath, context, 0);

            if (checklocalpattern_result == 0) {
                result = 2;
            }
        }

        return result;
    }

    /**
     * <PRE>
     * 엔진업데이트, 패턴업데이트 후 두번째 체크 체계
     * -dexcfg.zip 파일과 패턴파일들 상태 검증
     *
     * @param datapath
     * @return
     *  1 : 정상 (매직코드 일치, 엔진 항목 정상, Errors : 0, Safes : 4개 이상)
     *  0 : 비정상 또는 IO Exception
     * -1 : VGuardUpdater.verifyCfgHash 통한 CFG 상태확인 결과 비정상
     * </PRE>
     */
    public static int checkBasePatternFile(String datapath) {

        if (datapath == null || datapath.equals("")) {
            System.err.println("Can't check localPatterns, return 0");
            return 0;
        }

        System.err.println("[VGuard-MFCheck] CheckingPhase - BasePatternCheck");

        // The cfg hash is checked before the file is read, and its failure is the only source of
        // -1.
        boolean integrityForCfgResult = new VGuardUpdater().verifyCfgHash(88455, datapath);

        if (!integrityForCfgResult) {
            return -1;
        }

        int result = 0;
        String line = "";


        try {

            int integrity_cfg = 0, integrity_cfg_magiccode = 0, integrity_cfg_preupdateEngine = 0, isPatternfileError = 0, isPatternfileSafe = 0;

            boolean smsfilecheck = false;

            smsfilecheck = SettingsStore.getDownloadSms();


            // cfg 파일 정상 유무 점검
            BufferedReader in = new BufferedReader(new FileReader(datapath + "dexcfg.zip"));

            for (int i = 0; i < 4; i++) {

                line = in.readLine();

                if (i == 0) {
                    if (isMagicHeader(line)) {
                        integrity_cfg_magiccode++;
                    }
                }

            }

            // 패턴zip파일 정상 유무 점검
            while ((line = in.readLine()) != null) {


                // Only lines that contain "lib" or "dex" and have at least three comma-separated
                // fields go on.
                if (!((line.contains("lib") && line.split(",").length >= 3) || (line.contains("dex") && line.split(",").length >= 3)) || (line.split(",")[0] == null && line.split(",")[0].equals("")) || (line.split(",")[2] == null && line.split(",")[0].equals(""))) {
                    continue;
                }

                String[] basedata = line.split(",");

                // The default engine name counts in this counter and in the next one. A cfg
                // listing dexsym.zip, dexsky.dba and dexsky.dbx once each gives 2 and 2 and
                // passes; a repeated line breaks the exact count of 2.
                if (basedata[0].equals("dexsym.zip") || basedata[0].equals(edexFileName)) {
                    integrity_cfg++;
                }

                // Engine entries are counted but never hash-checked here.
                if (basedata[0].equals(cdexFileName) || basedata[0].equals(edexFileName)) {
                    integrity_cfg_preupdateEngine++;
                    continue;
                }

                if (basedata[0].startsWith("dexsms")) {
                    if (smsfilecheck) {
                        if (basedata[0].equals(smsZipFileName)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                // Engine files of other ABIs are skipped, so only the pattern files below are
                // checked.
                if (isEngineFileName(basedata[0])) {
                    continue;
                }

                // Existence and hash are checked under the static dataDirPath, not datapath, so
                // the two must name the same folder; both callers here pass dataDirPath.
                if (needsRestore(basedata, dataDirPath)) {
                    isPatternfileError++;//오류
                } else {
                    isPatternfileSafe++;//정상(파일존재하거나, 해시값 비교)
                }
            }

            in.close();

            if (integrity_cfg_magiccode == 1) {

                if (integrity_cfg != 2 || integrity_cfg_preupdateEngine != 2) {
                    System.out.println("BasePatternFile is abnormal state1");
                    return 0;
                }
            } else {
                System.out.println("BasePatternFile is abnormal state1");
                return 0;
            }

            // Needs no failed entries and at least four good ones: 5 good and 0 failed gives 1,
            // while 5 good and 1 failed gives 0.
            if (isPatternfileError == 0 && isPatternfileSafe >= 4) {
                System.out.println("BasePatternFile is normal state");
                result = 1;
            } else {
                System.out.println("BasePatternFile is abnormal state");
                result = 0;
            }
        } catch (IOException e) {
            result = 0;
        }

        return result;
    }

    /**
     * <PRE>
     * 엔진 파일(dba)을 네이티브 라이브러리 파일로 복사한 뒤 System.load로 로드한다.
     *
     * @param context
     * @return 0(Fail) or 1(Success)
     * </PRE>
     */
    public static int loadEngineLibrary(Context context) {

        // Returns 1 once System.load succeeds and 0 on any failure.
        if (context == null) {
            System.err.println("Can't load library, return error");
            return 0;
        }

        int result = 1;

        dataDirPath = context.getApplicationInfo().dataDir + "/";

        try {

            File fromdba = new File(dataDirPath + edexFileName);
            File toedex = new File(dataDirPath + nativeLibFileName);

            // The default engine file is copied over libedex.so on every call. If it is missing, a
            // libedex.so left by an earlier call is loaded instead.
            if (fromdba.exists()) {

                int makeEdexresult = copyFile(dataDirPath + edexFileName, dataDirPath + nativeLibFileName);
                if (makeEdexresult == 0) {
                    return 0;
                }
            }

            if (!toedex.exists()) {
                System.out.println("[LoadDBA] library file is not exist, return error");
                return 0;
            }

            // System.load needs an absolute path, and the app data directory is one. Only
            // UnsatisfiedLinkError is caught here.
            System.load(dataDirPath + nativeLibFileName);

        } catch (UnsatisfiedLinkError ule) {
            System.out.println("[LoadDBA] library loading is failed, return error code 0");
            result = 0;
        }
        return result;
    }


    /**
     * Returns 1 on success and 0 on empty names or any exception, including a missing source. The
     * destination is truncated, not appended, and an empty source gives an empty file with result
     * 1.
     */
    private static int copyFile(String srcFile, String desFile) {

        if (srcFile == null || srcFile.equals("")) {
            System.err.println("File name is not Available, return error");
            return 0;
        }

        if (desFile == null || desFile.equals("")) {
            System.err.println("File name is not Available, return error");
            return 0;
        }

        int result = 1;

        File inFile = null;
        File outFile = null;

        InputStream in = null;
        OutputStream out = null;

        try {

            inFile = new File(srcFile);
            outFile = new File(desFile);

            in = new FileInputStream(inFile);
            out = new FileOutputStream(outFile, false);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        } catch (Exception e) {
            result = 0;
            System.out.println("filecopy error");
        } finally {

            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    in = null;
                    result = 0;
                }
            }

            if (out != null)

                try {
                    out.close();
                    out = null;
                } catch (IOException e) {
                    out = null;
                    result = 0;
                }

        }
        return result;

    }

    /**
     * <PRE>
     * cfg 파일 헤더의 매직 코드 일치 여부
     *
     * @param header cfg File Header
     * @return 헤더 문자를 역순으로 hex 변환한 값이 매직 코드와 같으면 true
     * </PRE>
     */
    public static boolean isMagicHeader(String header) {
        // Walks the characters in reverse and appends each one's hex with no zero padding, then
        // compares that with the hex of magicCode. For example, "AB" gives "42" + "41" = "4241". A
        // character below 0x10 adds one digit, so different headers can give the same string.
        if (header == null) return false;
        char[] chars = header.toCharArray();
        StringBuffer hex = new StringBuffer();
        int prefix = chars.length - 1;
        for (int i = prefix; i > -1; i--) {
            hex.append(Integer.toHexString(chars[i]));
        }
        if (hex.toString().equals(Integer.toHexString(magicCode))) {
            return true;
        } else
            return false;
    }

    private static String[] getDeviceAbis() {
        // Below API 21 the two legacy CPU_ABI fields are used; from 21 on, SUPPORTED_ABIS, which
        // lists ABIs in the device's order of preference.
        int sdkVer = Build.VERSION.SDK_INT;
        String[] abis;
        if (sdkVer < 21)
            abis = new String[]{
                    Build.CPU_ABI.toLowerCase(Locale.getDefault()),
                    Build.CPU_ABI2.toLowerCase(Locale.getDefault()),
            };
        else {
            abis = getSupportedAbis();
        }
        return abis;
    }

    /**
     * Name of the asset holding the encrypted engine hashes, obtained by decrypting this constant
     * when the class is initialized; readEngineHashAsset matches asset names against it exactly.
     */
    private static final String engineHashAssetName = CryptoHelper.decrypt("5dc88429b47f66ab9662d54e3bc37dfcf4796396e9eb5412cba1db465708b92c");

    /**
     * Collects the ABI folder names under lib/ in the APK and returns the first device ABI the app
     * ships, defaulting to armeabi. For example, "lib/arm64-v8a/libx.so" is cut to "lib/arm64-v8a"
     * and then to "arm64-v8a". An IO error leaves the map empty, so armeabi is returned.
     */
    private static String findAppNativeAbi(Context context, String[] abis) {
        String result = "armeabi";
        HashMap<String, Short> appNativeLibMap = new HashMap<String, Short>();

        String apkPath = context.getApplicationInfo().sourceDir;
        try {
            ZipFile zipfile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith("lib/")) {
                    // The arm/x86 test runs on the whole entry name, so ABI folders whose entries
                    // contain neither, such as mips, are not collected.
                    if (entryName.contains("arm") || entryName.contains("x86")) {
                        String subEntryName = entryName.substring(0, entryName.lastIndexOf("/"));
                        subEntryName = subEntryName.replace("lib/", "");
                        if (subEntryName.contains("/")) {
                            subEntryName = subEntryName.substring(0, subEntryName.indexOf("/"));
                        }
                        appNativeLibMap.put(subEntryName, (short) 0);
                    }
                }
            }
            zipfile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (appNativeLibMap != null && !appNativeLibMap.isEmpty())
            for (int i = 0; i < abis.length; i++) {
                // abis is in order of preference, so the first shipped match wins: a device
                // listing arm64-v8a before armeabi-v7a, with an app that ships both, gets
                // arm64-v8a.
                boolean isSelected = appNativeLibMap.containsKey(abis[i]);
                if (isSelected) {
                    result = abis[i];
                    break;
                }
            }

        return result;
    }

    @SuppressLint("NewApi")
    private static String getNativeLibAbi(Context context) {
        String nABIDir = null;
        String result = null;
        try {
            nABIDir = context.getApplicationContext().getApplicationInfo().nativeLibraryDir;
        } catch (Exception e) {
            nABIDir = null;
        }
        if (nABIDir != null) {
            // With no "lib/" in the path, indexOf gives -1 and the substring starts at index 3.
            String subABIDir = nABIDir.substring(nABIDir.indexOf("lib/") + 4, nABIDir.length());

            if (subABIDir.contains("/")) {
                subABIDir = subABIDir.substring(0, subABIDir.indexOf("/"));
            }
            if (subABIDir.contains("arm") || subABIDir.contains("x86")) {
                result = subABIDir;
            }
        }
        return result;
    }

    /**
     * From API 20 up, the installed native library folder is used; below that, the APK is scanned
     * against the device ABIs.
     */
    private static void selectEngineAbi(Context context) {

        String[] deviceABIS = getDeviceAbis();
        //		Getting String CompatibleArm/x86 || 32/64 && Set Engine Name

        String runningAppCpuType = "armeabi";
        if (Build.VERSION.SDK_INT > 19) {
            String nDir = getNativeLibAbi(context);
            if (nDir != null) {
                runningAppCpuType = nDir;
                System.err.println("[VGuard] Library Configuration is checked  :" + nDir);
            } else {
                System.err.println("[VGuard] Library Configuration is checked  : Abnormal Library Configuration.");
            }
        } else {
            runningAppCpuType = findAppNativeAbi(context, deviceABIS);
        }

        System.err.println("[VGuard] New SDK Running Mode check :" + runningAppCpuType);

        // arm maps to 0, x86 to 2, mips to 4 and anything else to 0, plus 1 when the name contains
        // "64". So "arm64" gives 1 (dexsky.dbb/dby), "x86_64" gives 3, and "mips64" gives 5.
        boolean isAppRunning64 = runningAppCpuType.contains("64");
        int cpuTypeNum = 0;
        if (runningAppCpuType.contains("arm")) cpuTypeNum = 0;
        else if (runningAppCpuType.contains("x86")) cpuTypeNum = 2;
        else if (runningAppCpuType.contains("mips")) cpuTypeNum = 4;

        else cpuTypeNum = 0;

        if (isAppRunning64)
            cpuTypeNum++;

        applyAbiFileNames(cpuTypeNum);
    }

    /**
     * Always returns 0; the only effect is setting the static ABI names.
     */
    private static int initEngineAbi(Context context) {
        int result = 0;

        selectEngineAbi(context);

        return result;
    }

    /**
     * Always returns 0. For the mips cases the names keep whatever value they already had, which
     * is the arm 32-bit pair unless changed earlier in the process.
     */
    private static int applyAbiFileNames(int cpuTypeNumber) {

        System.err.println("cpuTypeNumver : " + Integer.toString(cpuTypeNumber));

        switch (cpuTypeNumber) {
            case 0://arm 32bit
                abiEdexFileName = "dexsky.dba";
                abiCdexFileName = "dexsky.dbx";
                break;

            case 1://arm 64bit
                abiEdexFileName = "dexsky.dbb";
                abiCdexFileName = "dexsky.dby";
                break;

            case 2://x86 32bit
                abiEdexFileName = "dexsky.eba";
                abiCdexFileName = "dexsky.ebx";
                break;

            case 3://x86 64bit
                abiEdexFileName = "dexsky.ebb";
                abiCdexFileName = "dexsky.eby";
                break;
            case 4://mips
            case 5://mips 64bit
                break;
            default:
                abiEdexFileName = "dexsky.dba";
                abiCdexFileName = "dexsky.dbx";
                break;
        }

        return 0;
    }

    @SuppressLint("NewApi")
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * The two prefixes cover all eight ABI engine names; a null name throws.
     */
    public static boolean isEngineFileName(String patternFileName) {
        boolean result = false;

        if (patternFileName.startsWith("dexsky.db") || patternFileName.startsWith("dexsky.eb"))
            result = true;

        return result;
    }

    /**
     * True only for the pair chosen for the current ABI; engine files of other ABIs give false.
     */
    public static boolean isCurrentEngineFile(String checkFileName) {
        boolean result = false;

        if ((checkFileName.startsWith("dexsky.db") || checkFileName.startsWith("dexsky.eb"))
                && (checkFileName.equals(getAbiEdexName()) || checkFileName.equals(getAbiCdexName())))
            result = true;

        return result;
    }

    /**
     * Maps an ABI engine name to its default name, and returns any other name unchanged. On arm64
     * "dexsky.dby" gives "dexsky.dbx"; on arm 32-bit "dexsky.dbx" maps to itself.
     */
    public static String getDefaultEngineName(String soNameByABI) {
        String matchingFileName = "";
        if (soNameByABI.equals(getAbiCdexName()))
            matchingFileName = cdexFileName;
        else if (soNameByABI.equals(getAbiEdexName()))
            matchingFileName = edexFileName;
        else return soNameByABI;

        return matchingFileName;
    }

    public static String getAbiEdexName() {
        // A name without an engine prefix is cleared to "", and it stays "" until
        // applyAbiFileNames sets it again.
        if (abiEdexFileName.equals("") || (!abiEdexFileName.startsWith("dexsky.db") && !abiEdexFileName.startsWith("dexsky.eb"))) {
            abiEdexFileName = "";
        }

        return abiEdexFileName;
    }

    public static String getAbiCdexName() {
        if (abiCdexFileName.equals("") || (!abiCdexFileName.startsWith("dexsky.db") && !abiCdexFileName.startsWith("dexsky.eb"))) {
            abiCdexFileName = "";
        }

        return abiCdexFileName;
    }

    // addMode 0: 현재 ABI 엔진 파일만, 1: 엔진 파일을 제외한 dex 파일,
    // 2: 현재 ABI 엔진 파일을 포함한 dex 파일, 3: 인증서(dexpub.zip)
    private static boolean shouldCopyForMode(String filename, int addMode) {

        boolean result = false;
        // A null filename or an addMode outside 0 to 3 always gives false.
        if (addMode == 0) {
            if (filename != null) {
                if (filename.equals(getAbiCdexName()) || filename.equals(getAbiEdexName())) {
                    result = true;
                }
            }
        } else if (addMode == 1) {

            if (filename != null) {
                if (filename.startsWith("dex") && !isEngineFileName(filename)) {
                    result = true;
                }
            }
        } else if (addMode == 2) {

            if (filename != null) {
                if (filename.startsWith("dex")) {
                    // Works out to true for non-engine dex files and for the current ABI's engine
                    // pair only. On arm64, "dexsky.dba" gives false, while "dexsky.dbb" and
                    // "dexcfg.zip" give true.
                    if (!(!isEngineFileName(filename) || (isEngineFileName(filename) && (filename.equals(getAbiCdexName()) || filename.equals(getAbiEdexName()))))) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
        } else if (addMode == 3) // 인증서 복구 루틴
        {
            if (filename != null) {
                if (filename.equals("dexpub.zip")) {

                    result = true;
                }
            }
        } else {

            System.out.println("option is invalid");
        }

        return result;
    }

    /**
     * Unwraps the hash asset in layers and returns at the first failed check: outer decryption, a
     * SHA-256 prefix over the payload, Blowfish decryption, a structure check, and then a match of
     * the current ABI pair. Returns 1 on success or -1 to -6.
     */
    private static int verifyEngineHash(Context context, String edexHash, String cdexHash) {

        int result = 0;

        // An empty string from a failed read fails the length check below with -1.
        String encryptedHash = readEngineHashAsset(context);

        //1차여부
        //엔진 해시값 정보는 SHA256(64자) + 암호화 데이터로 구성된다.
        if (encryptedHash.length() <= 64) {
            System.out.println("[VerifyEngineHash] Engine Hash is Invalid by Condition 1");
            return -1;
        }
        String decFirstEngineHash = CryptoHelper.decrypt(encryptedHash);

        //1.5차여부
        //복호화된 데이터는 64자보다 길어야 한다.
        if (decFirstEngineHash.length() <= 64) {
            System.out.println("[VerifyEngineHash] Engine Hash is Invalid by Condition 5");
            return -2;
        }

        // For a 100-character decrypted text, the first 64 characters are the expected hex digest
        // and the other 36 are the payload that digest must match.
        String sha256BF = decFirstEngineHash.substring(0, 64);
        String bfEncryptedData = decFirstEngineHash.substring(64, decFirstEngineHash.length());

        //1.7차여부
        //암호화 데이터의 SHA-256 값과 앞 64자를 비교
        String getSHAOfbfEncData = VGuardUpdater.sha256Hex(bfEncryptedData);
        if (sha256BF.equals(getSHAOfbfEncData) == false) {
            System.out.println("[VerifyEngineHash] Engine Hash is Invalid by Condition 4");
            return -5;
        }

        //2차여부
        String decodedBlowfishStr = CryptoHelper.decryptBlowfish(bfEncryptedData);
        if (decodedBlowfishStr == null || decodedBlowfishStr.equals("")) {
            System.out.println("[VerifyEngineHash] Engine Hash is Invalid by Condition 2");
            return -3;
        }

        //3차여부
        //해시데이터가 검사정보를 충분히 가지고있는것을 확인

        if (isValidHashData(decodedBlowfishStr) == false) {
            System.out.println("[VerifyEngineHash] Engine Hash is Invalid by Condition 3");
            return -4;
        } else {
            System.out.println("[VerifyEngineHash] Engine Hash is Valid!");
        }

        //4차여부
        //해시 정보와 현재 엔진 파일들의 해시를 비교한다.
        boolean edexCheckFlag = false;
        boolean cdexCheckFlag = false;
        boolean invalidFlag = false;

        String[] dataList = decodedBlowfishStr.split("\n");

        for (int i = 4; i < dataList.length; i++) {
            String[] dataInfo = dataList[i].split(",");

            if (dataInfo[0].equals(abiEdexFileName)) {
                edexCheckFlag = true;

                if (dataInfo[1].equals(edexHash) == false) {
                    invalidFlag = true;
                    break;
                }
            }

            if (dataInfo[0].equals(abiCdexFileName)) {
                cdexCheckFlag = true;

                if (dataInfo[1].equals(cdexHash) == false) {
                    invalidFlag = true;
                    break;
                }
            }

            if (edexCheckFlag && cdexCheckFlag) {
                break;
            }
        }

        // A missing entry for either ABI file and a mismatched hash both give -6.
        if (edexCheckFlag && cdexCheckFlag && invalidFlag == false) {
            result = 1;
        } else {
            result = -6;
        }

        return result;
    }

    /**
     * Returns the asset's text with CR and LF removed, so the encrypted data becomes one line;
     * returns "" for a null context, a missing asset or an IO error.
     */
    private static String readEngineHashAsset(Context context) {

        String result = "";

        if (context == null) {
            System.out.println("[VerifyEngineHash] getEngineHash failed by Context null");
            return result;
        }

        AssetManager assetManager = context.getResources().getAssets();
        String[] assetList = null;

        try {
            assetList = assetManager.list("");
            if (assetList == null) {
                System.out.println("[VerifyEngineHash] getEngineHash failed by Assets Error");
                return result;
            } else {
                for (int i = 0; i < assetList.length; i++) {
                    if (assetList[i].equals(engineHashAssetName)) {

                        InputStream is = assetManager.open(assetList[i], AssetManager.ACCESS_BUFFER);
                        long filesize = is.available();
                        byte[] tempdata = new byte[(int) filesize];
                        is.read(tempdata);
                        is.close();

                        result = new String(tempdata, 0, tempdata.length).replace("\r", "").replace("\n", "");
                    }
                }
            }

        } catch (IOException e) {
            result = "";
            System.out.println("[VerifyEngineHash] getEngineHash failed by " + e.getMessage());
        }

        return result;
    }

    private static boolean isValidHashData(String decodedEngineHashData) {

        boolean result = false;

        int integrityForItem = 0;

        String[] patternDataList = decodedEngineHashData.split("\n");

        if (patternDataList.length <= 7) {
            // 최소 8줄 이상이어야 한다.
            return false;
        } else {
            for (int i = 4; i < patternDataList.length; i++) {

                String[] parsedPatternData = patternDataList[i].split(",");

                if (parsedPatternData.length < 2 || parsedPatternData[0].length() < 10) {
                    // 파싱에러체크
                    result = false;
                    integrityForItem = -1;
                    break;
                } else {
                    // dexsky.db 또는 dexsky.eb 로 시작하면 +1
                    // 그래서 이런 이름을 가진 파일은 총 8가지가 존재해야만 한다.
                    if (parsedPatternData[0].startsWith("dexsky.db") || parsedPatternData[0].startsWith("dexsky.eb")) {
                        integrityForItem++;
                    }
                }
            }

            // Exactly eight engine-name entries are needed, so a valid text has at least 12 lines:
            // 4 header lines plus 8 engine lines. A ninth engine line or a missing one gives
            // false.
            if (integrityForItem == 8) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Follows the closure branch of verifyEngine with the same return codes, but uses
     * PreUpdateAltThread, copies no certificate and leaves the default SSL factory untouched.
     */
    public static int verifyEngineAfterUpdate(Context context) {

        if (context == null) {
            return 5;
        }

        initEngineAbi(context);

        int result = 0;

        dataDirPath = context.getApplicationInfo().dataDir + "/";

        // 엔진 파일이 없으면 어셋에서 복원한다.
        File engineEdex = new File(dataDirPath + edexFileName);
        File engineCdex = new File(dataDirPath + cdexFileName);
        if (!engineEdex.exists() || !engineCdex.exists()) {
            int backUpResult = EngineManager.installEngineFiles(context, 0);
            if (backUpResult == 0) {
                return 3;
            }
        }

        PreUpdateAltThread taskUpdateEngine = new PreUpdateAltThread(context);
        taskUpdateEngine.start();
        try {
            // join waits at most 5000 ms, and the result is read whether or not the thread
            // finished; an interrupt is only logged.
            taskUpdateEngine.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("[VG PreUpdate] PreUpdate's Time End.");
        int updateEngineResult = taskUpdateEngine.getResult();
        if (updateEngineResult == -1) {
            return 3;
        } else if (updateEngineResult == 0) {
            return 1;
        } else if (updateEngineResult == 1) {
            return 4;
        }


        // As in verifyEngine, a pattern check result of 0 or -1 leads to a rollback from cache/,
        // and only a failed rollback gives 2.
        int checklocalpattern_result = checkBasePatternFile(dataDirPath);
        if (checklocalpattern_result <= 0) {

            if (dataDirPath == null || dataDirPath.equals("")) {
                dataDirPath = context.getApplicationInfo().dataDir + "/";
            }
            checklocalpattern_result = new VGuardUpdater().rollbackFromCache(dataDirPath + "cache/", dataDirPath, context, 0);
            if (checklocalpattern_result == 0) {
                result = 2;
            }
        }
        return result;
    }
}
