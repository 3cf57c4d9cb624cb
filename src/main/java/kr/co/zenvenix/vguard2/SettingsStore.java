/*
 * Holds app settings as static fields shared across the process, mirrored to the private
 * SharedPreferences file "vgconf". loadSettings copies stored values into the fields through the
 * setters, and saveSettings writes them back through the getters in one commit. Stored values are
 * therefore visible only after loadSettings, and setter changes survive a restart only after
 * saveSettings. Five flags (usingEngine, onCheckup, rootingCheck, updating and closureMode) are
 * never stored and start false in each process. Every other accessor just reads or writes its
 * field, apart from setDownloadSms also returning 1.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsStore {
    /**
     * Kept from the last loadSettings call; saveSettings does not use it and fetches the
     * preferences again.
     */
    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor editor = null;

    /**
     * Runtime-only flags, absent from load and save, so they are false again whenever the process
     * restarts.
     */
    private static boolean usingEngine=false;
    private static boolean onCheckup = false;

    private static boolean rootingCheck               =false;

    private static boolean serviceOnOff =false;

    private static boolean updating=false;

    private static boolean realScan =false;
    /**
     * Initialised true, but loadSettings replaces them with false when the key is missing. They
     * read true before loading and false after loading on a fresh install.
     */
    private static boolean realInstApp =true;
    private static boolean realRunApp  =true;
    private static boolean realSdcard  =true;
    private static String processList="";
/////////////////////////////////////////////////////////
    // for scan reservation
/////////////////////////////////////////////////////////
    private static boolean reservation =false;
    /**
     * With nothing stored, the initialisers and the load defaults agree on 14 and 0, a reserved
     * time of 14:00.
     */
    private static int reservHour=14;
    private static int reservMinute=0;
    private static boolean reserveScaning =false;
    private static int rootingState = 0;
    private static boolean updateEver=false;
    private static String updateAddress="";
    private static boolean downloadSms=false;
/////////////////////////////////////////////////////////
    // -- for license
    private static String licenseKey         ="";
    private static String lastCheckAuth     ="";
    private static boolean licenseExpire    = false;
    private static boolean licenseOver    = false;
    private static boolean licenseInvalid = false;
/////////////////////////////////////////////////////////
    private static boolean buildSerialAuth    = false;
    private static String serialForAuth = "";
    private static boolean authByGetSerial    = false;
/////////////////////////////////////////////////////////
    private static boolean closureMode = false;

/////////////////////////////////////////////////////////
    // 설정 불러오기
/////////////////////////////////////////////////////////
    public static void loadSettings(Context context) {
        // MODE_PRIVATE limits the file to this app. Missing keys fall back to false for flags, an
        // empty string for text, 14 and 0 for the reserved time and 0 for rooting state.
        prefs = context.getSharedPreferences("vgconf", Context.MODE_PRIVATE);
        setServiceOnOff(prefs.getBoolean("serviceOnOff", false));

        setRealScan(prefs.getBoolean("real_scan", false));
        setRealInstApp(prefs.getBoolean("real_inst_app", false));
        setRealRunApp(prefs.getBoolean("real_run_app", false));
        setRealSdcard(prefs.getBoolean("real_sdcard", false));
        setProcessList(prefs.getString("process_list", ""));

        setReservation(prefs.getBoolean("reservation", false));
        setReservHour(prefs.getInt("reserv_hour", 14));
        setReservMinute(prefs.getInt("reserv_minute", 0));
        setReserveScaning(prefs.getBoolean("reserve_scaning", false));
        setRootingState(prefs.getInt("rooting_state", 0));
        setUpdateAddress(prefs.getString("update_address", ""));
        setUpdateEver(prefs.getBoolean("update_ever", false));

        // Key strings here must match those in saveSettings exactly; a key renamed on only one
        // side silently loads its default.
        setLicenseKey(prefs.getString("licenseKey", ""));
        setLastCheckAuth(prefs.getString("lastcheckauth", ""));
        setDownloadSms(prefs.getBoolean("downloadSMS", false));

        // These keys are named unlike their fields; keep the strings as they are, or values
        // already stored on devices will no longer load.
        setBuildSerialAuth(prefs.getBoolean("is_buildserial_auth", false));
        setSerialForAuth(prefs.getString("serialForAuth", ""));
        setAuthByGetSerial(prefs.getBoolean("is_authorized_on_andro8_by_getserial", false));

        setLicenseExpire(prefs.getBoolean("license_expire", false));
        setLicenseOver(prefs.getBoolean("license_over", false));
        setLicenseInvalid(prefs.getBoolean("license_invalid", false));
   }
/////////////////////////////////////////////////////////
    // 설정 저장
/////////////////////////////////////////////////////////
    public static void saveSettings(Context context) {
        // A fresh editor for each save, and every persisted field is written each time, so
        // in-memory values, defaults included, replace whatever was stored.
        editor = context.getSharedPreferences("vgconf", Context.MODE_PRIVATE).edit();
        editor.putBoolean("serviceOnOff", getServiceOnOff());
        editor.putBoolean("real_scan", getRealScan());
        editor.putBoolean("real_inst_app", getRealInstApp());
        editor.putBoolean("real_run_app", getRealRunApp());
        editor.putBoolean("real_sdcard", getRealSdcard());
        editor.putString("process_list", getProcessList());

        editor.putBoolean("reservation", getReservation());
        editor.putInt("reserv_hour", getReservHour());
        editor.putInt("reserv_minute", getReservMinute());
        editor.putBoolean("reserve_scaning", getReserveScaning());
        editor.putInt("rooting_state", getRootingState());
        editor.putString("update_address", getUpdateAddress());
        editor.putBoolean("update_ever", getUpdateEver());

        editor.putString("licenseKey", getLicenseKey());
        editor.putString("lastcheckauth", getLastCheckAuth());
        editor.putBoolean("downloadSMS", getDownloadSms());

        editor.putBoolean("is_buildserial_auth", getBuildSerialAuth());
        editor.putString("serialForAuth", getSerialForAuth());
        editor.putBoolean("is_authorized_on_andro8_by_getserial", getAuthByGetSerial());

        editor.putBoolean("license_expire", getLicenseExpire());
        editor.putBoolean("license_over", getLicenseOver());
        editor.putBoolean("license_invalid", getLicenseInvalid());

        // commit writes to storage before returning, so saveSettings blocks the calling thread for
        // the write.
        editor.commit();
    }

    public static void setLastCheckAuth(String strLastcheckauth){
        lastCheckAuth = strLastcheckauth;
    }

    public static String getLastCheckAuth(){
        return lastCheckAuth;
    }

    public static void setLicenseKey(String strLicense){
        licenseKey = strLicense;
    }

    public static String getLicenseKey(){
        return licenseKey;
    }

    public static boolean getLicenseExpire() { return licenseExpire; }

    public static void setLicenseExpire(boolean expire) { licenseExpire = expire; }

    public static boolean getLicenseOver() { return licenseOver; }

    public static void setLicenseOver(boolean over) { licenseOver = over; }
///////////////////////////////////////////////////////////////////////////////////
    // Property : 서비스 0N/0FF
///////////////////////////////////////////////////////////////////////////////////
    public static boolean getServiceOnOff() { return serviceOnOff; }
    
    public static void setServiceOnOff(boolean serviceOnOff) { SettingsStore.serviceOnOff = serviceOnOff; }

    public static boolean getRealScan(){ return realScan; }

    public static void setRealScan(boolean real_scan){ realScan = real_scan; }

    public static boolean getRealInstApp(){ return realInstApp; }

    public static void setRealInstApp(boolean real_inst_app){ realInstApp = real_inst_app; }

    public static boolean getRealRunApp(){ return realRunApp; }

    public static void setRealRunApp(boolean real_run_app){ realRunApp = real_run_app; }

    public static boolean getRealSdcard(){ return realSdcard; }

    public static void setRealSdcard(boolean real_sdcard){ realSdcard = real_sdcard; }

    public static String getProcessList(){ return processList; }

    public static void setProcessList(String process_list){ processList = process_list; }

    public static boolean getUsingEngine(){ return usingEngine; }

    public static void setUsingEngine(boolean isUsingEngine){ usingEngine = isUsingEngine; }

    public static boolean getRootingCheck(){ return rootingCheck;}

    public static void setRootingCheck(boolean isRootingCheck){ rootingCheck = isRootingCheck; }

    public static boolean getReservation(){ return reservation; }

    public static void setReservation(boolean reservation){ SettingsStore.reservation = reservation; }

    public static int getReservHour(){ return reservHour; }

    public static void setReservHour(int reserv_hour){ reservHour = reserv_hour; }

    public static int getReservMinute(){ return reservMinute; }

    public static void setReservMinute(int reserv_minute){ reservMinute = reserv_minute; }

    public static boolean getOnCheckup(){ return onCheckup; }

    public static void setOnCheckup(boolean isOnCheckup){ onCheckup = isOnCheckup; }

    public static int getRootingState(){ return rootingState; }

    public static void setRootingState(int root_state){ rootingState = root_state; }

    public static boolean getReserveScaning(){ return reserveScaning; }

    public static void setReserveScaning(boolean Reserv_Scaning){ reserveScaning = Reserv_Scaning; }

///////////////////////////////////////////////////////////////////////////////////
    public static boolean getUpdateEver(){ return updateEver; }

    public static void setUpdateEver(boolean update_ever){ updateEver = update_ever; }

    public static boolean getUpdating(){ return updating; }

    public static void setUpdating(boolean isupdating){ updating = isupdating; }

    public static String getUpdateAddress(){ return updateAddress; }

    public static void setUpdateAddress(String update_addr){ updateAddress = update_addr; }

    public static boolean getDownloadSms(){ return downloadSms; }

    /**
     * Always returns 1, whatever the argument; loadSettings ignores the result.
     */
    public static int setDownloadSms(boolean usingDownloadSMS){
        downloadSms = usingDownloadSMS;
        return 1;
    }

    public static void setBuildSerialAuth(boolean isbuildserialauth){
        buildSerialAuth = isbuildserialauth;
    }

    public static boolean getBuildSerialAuth(){
        return buildSerialAuth;
    }

    public static String getSerialForAuth(){
        return serialForAuth;
    }

    public static void setSerialForAuth(String buildSerial){
        serialForAuth = buildSerial;
    }

    public static boolean getAuthByGetSerial(){
        return authByGetSerial;
    }

    public static void setAuthByGetSerial(boolean isAuthByGetSerial){
        authByGetSerial = isAuthByGetSerial;
    }

    /**
     * Read by ResultReporter on every report call to choose HTTPS over plain HTTP.
     */
    public static boolean getClosureMode(){
        return closureMode;
    }

    public static void setClosureMode(boolean isClosureMode){
        closureMode = isClosureMode;
    }

    /**
     * Saved under license_invalid, so like licenseExpire and licenseOver it stays set across
     * restarts until it is cleared and saved again.
     */
    public static void setLicenseInvalid(boolean result)
    {
        licenseInvalid= result;
    }

    public static boolean getLicenseInvalid()
    {
        return licenseInvalid;
    }

}
