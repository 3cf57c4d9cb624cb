/*
 * Collects device facts and small helpers for the engine: a timestamp, the active network kind,
 * the native app scan list, an MD5 hex digest, MediaStore deletion, parsing of raw scan output
 * into ScanData rows, a 16-hex-digit device identifier and certificate text. appContext is shared
 * static state: scanAppList caches the first non-null context it is given, and parseScanResults
 * prefers that cached context over its own argument. deviceIdentifier first calls
 * isSerialAvailable, which on API 26–28 may store the serial in SettingsStore. It then picks one
 * of four 32-hex-digit sources by API level and folds the result to 16 digits.
 */
package kr.co.zenvenix.vguard2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/*
Description : Provide device, engine information
				Get, Make device identifier
 */

class DeviceInfo {
	
	/**
	 * Set only by scanAppList while still null; once set it is never replaced, so contexts passed
	 * in later are ignored by scanAppList and parseScanResults.
	 */
	static private Context appContext;
	
	/**
	 * Uses the default time zone and locale with a 24-hour clock and zero-padded fields.
	 */
	public static String currentDateTime () {
		Date today = new Date();
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		return formater.format(today);
	}

	/**
	 * Get active network connection information : mobile, WiMAX, Wi-Fi, or None
	 * @param context
	 * @return 2(mobile) | 1(WiMAX) | 3(Wi-Fi) | 0(None or error)
	 */
	public static int activeNetworkType(Context context) {
		// A null context gives 0, the same code as no connection, so callers cannot tell the two
		// apart.
		if (context == null) {
			// error
			System.err.println("Can't found context, return error");
			return 0;
		}

		boolean bMobile = false;
		boolean bWifi = false;
		boolean bWimax = false;

		// Each type is queried separately; getNetworkInfo may return null for a type the device
		// lacks, which leaves that flag false.
		try {
			ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wimaxInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			
			if (mobileInfo != null) bMobile = mobileInfo.isConnected();
			if (wimaxInfo != null) bWimax = wimaxInfo.isConnected();
					
			if (wifiInfo != null)bWifi = wifiInfo.isConnected();
		}
		catch (NullPointerException e) {
			// A null ConnectivityManager ends up here with every flag still false, so the method
			// returns 0.
			e.printStackTrace();
		}
		
		// Mobile wins over WiMAX, which wins over Wi-Fi: with mobile and Wi-Fi both connected the
		// result is 2, not 3.
		if (bMobile) {
			return 2;
		}
		else {
			if (bWimax) {
				return 1;
			}
			else if (bWifi) {
				return 3;
			}
			else {
				return 0;
			}
		}
	}

	/**
	 * Returns the native engine's scan list for the given option with its last character removed,
	 * or an empty string when no context is known.
	 */
	public static String scanAppList(Context context, int option)
	{
		String appname="";

		// A null context is accepted only after an earlier call has cached one.
		if (appContext == null) {
			if (context == null)
				return appname;
			else 
				appContext = context;
		}
		
		try
		{
			appname = new EdexJNI().GetScanAppList(appContext, option);
			// Removes the final character of a non-empty result, so "abc," becomes "abc"; an empty
			// result is left as is.
			if (appname.length() > 0) appname = appname.substring(0, appname.length() - 1);			
		}
		catch(NullPointerException e)
		{
			Log.e("EXCEPTION", "GetAppList NullPointerException");
			e.printStackTrace();
		}
		catch(UnsatisfiedLinkError u)
		{
			// On a missing native method the engine library is loaded and the call is retried
			// once; if the retry also fails, the error is not caught here and reaches the caller.
			Log.e("EXCEPTION", "GetAppList UnSatisfiedLinkError");
			EngineManager.loadEngineLibrary(appContext);
			appname = new EdexJNI().GetScanAppList(appContext, option);
			if (appname.length() > 0) appname = appname.substring(0, appname.length() - 1);
		}		
		
		return appname;
	}
	
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * digits, or "" for null or empty input or when MD5 is unavailable.
	 */
	public static String md5Hex (String strData) {
		if (strData == null || strData.equals("")) {
			return "";
		}

		byte[] bpArray;

		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("make md5");
			e.printStackTrace();
			return "";
		}
		digest.update(strData.getBytes());
		bpArray = digest.digest();

		StringBuffer hexString = new StringBuffer();


		for ( int i=0; i< bpArray.length; i++) {
			// Masking with 0xff keeps the byte non-negative, so -1 prints as ff instead of a
			// sign-extended value, and %02x pads 0x0a to 0a.
			String md5Char = String.format("%02x", bpArray[i] & 0xff);
			hexString.append(md5Char);
		}

		return hexString.toString();
	}
	
	/**
	 * Returns true only when both provider calls finish without throwing: the row's media_type is
	 * first updated to the playlist type, then the row is deleted. Null or empty arguments, a null
	 * URI or any throwable give false.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean deleteMediaFile(Context context, String filePath) {
		if (context == null) {
			return false;
		}
		if (filePath == null || filePath.equals("")) {
			return false;
		}

		Uri uri = findMediaUri(context, filePath);
		if (uri == null) return false;

		try {
			ContentValues localContentValues = new ContentValues();
			localContentValues.put("media_type", Integer.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST));

			context.getContentResolver().update(uri, localContentValues, null, null);
			context.getContentResolver().delete(uri, null, null);
			return true;
		} catch (Throwable localThrowable) {
		}
		return false;
	}

	/**
	 * Finds the external Files row whose DATA column equals fullname and returns its id URI. When
	 * nothing matches, it inserts a row for that path and returns the URI the provider gives back.
	 * Null or empty input, a null resolver, a mismatching first row or any throwable give null.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Uri findMediaUri(Context context, String fullname) {
		if (context == null) {
			return null;
		}
		if (fullname == null || fullname.equals("")) {
			return null;
		}

		Uri uri = null;
		Cursor cursor = null;
		ContentResolver contentResolver = null;

		try { 
			contentResolver = context.getContentResolver();

			if (contentResolver == null) {
				return null;
			}

			uri = MediaStore.Files.getContentUri("external");

			// Rows are sorted by _ID, so if the path appears more than once the lowest id is used.
			cursor = contentResolver.query(uri, new String[] { MediaStore.Images.Media._ID,  MediaStore.Images.Media.DATA }, MediaStore.Images.Media.DATA + " = ? ", new String[] { fullname }, MediaStore.Images.Media._ID);

			// With a null cursor both branches are skipped, and the collection URI set above is
			// returned.
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						String s = cursor.getString(dataColumn);

						// The path is checked again against fullname; on a mismatch null is
						// returned after finally closes the cursor.
						if (s.equals(fullname)) {
							int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
							long id = cursor.getLong(idColumn);
							uri = MediaStore.Files.getContentUri("external", id);
						} else {
							return null;
						}

					} else {
						// No row matched, so one is created for the path and the caller still
						// receives a URI.
						ContentValues contentValues = new ContentValues();
						contentValues.put(MediaStore.Files.FileColumns.DATA, fullname);
						uri = MediaStore.Files.getContentUri("external");
						uri = contentResolver.insert(uri, contentValues);
					}
				} catch (Throwable e) {
					uri = null;
				} finally {
					cursor.close();
				}
			}
		} catch (Throwable t) {
			uri = null;
		}		
		return uri;
	}

	/**
	 * Turns newline-separated scan output into ScanData rows, each line split on commas into type,
	 * path and a third field. Lines of type "2" are dropped. Paths under /data/app/, /system/app/
	 * or /mnt/asec/ are read as APK archives: the package name, or "FILE" if it can't be read,
	 * replaces the type and the flag is "1". Other lines keep the type and get flag "0".
	 */
	public static ArrayList<ScanData> parseScanResults(Context context, String rawResults) {
		ArrayList<ScanData> resultList = new ArrayList<ScanData>();
		Context pContext = null;

		if (appContext != null) {
			pContext = appContext;
		}
		else {
			pContext = context;
		}

		if (rawResults == null || rawResults.equals("")) {
			return resultList;
		}

		try {
			String[] splitValue = rawResults.split("\\n");

			// The loop stops one short of the array length, so the last split element is skipped:
			// "1,/a,x\n1,/b,y" yields a row only for /a.
			for (int i=0; i<splitValue.length -1; i++) {
				String[] malwareData = splitValue[i].split(",");

				String malwareDataDetectType = malwareData[0];

				// Skip entries of detect type "2"
				if (malwareDataDetectType.equals("2")) continue;

				String path = malwareData[1];

				if(path.startsWith("/data/app/") || path.startsWith("/system/app/") || path.startsWith("/mnt/asec/"))
				{
					PackageInfo pinfo = pContext.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
					String deviceInPname = "FILE";

					if(pinfo != null){
						deviceInPname = pinfo.packageName;
					}
					ScanData addMalandData = new ScanData(deviceInPname, malwareData[1], malwareData[2], "1");
					resultList.add(addMalandData);
				}
				else
				{
					resultList.add(new ScanData(malwareData[0], malwareData[1], malwareData[2], "0"));
				}
			}
		}
		catch (Exception e) {
			// A line with fewer than three fields throws on indexing, and the rows collected
			// before it are returned.
			System.err.println("Fail to make re-processing scanresult, return empty ArrayList");
			return resultList;
		}
		return resultList;
	}

	/**
	 * Generate device identifier.
	 * Builds a 32 hex digit UUID string (from IMEI, SIM serial and Android ID, the build serial,
	 * or build properties depending on the API level) and folds it into 16 hex digits.
	 * @param context
	 * @return identifier, or null when the serial is not available
	 */
	public static String deviceIdentifier(Context context) {
		String identi = null;

		// This can fail only on API 26–28; every other level passes.
		if(!isSerialAvailable(context)) return null;

		try {
			int version = Build.VERSION.SDK_INT;

			String deviceId = "";
			if(version < Build.VERSION_CODES.GINGERBREAD) 
			{
				TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

				final String tmDevice, androidId, tmSerial;

				// Prefixing "" turns a null value into the text "null", so hashCode is never
				// called on null.
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();

				androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				// androidId's hash fills the high 64 bits. In the low 64 bits, the device id hash
				// is shifted into the top half and ORed with the SIM serial hash; a negative
				// serial hash is sign-extended, which sets all of the top 32 bits.
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());		

				deviceId = deviceUuid.toString();
				deviceId = deviceId.replace("-", "");

			}
			else if (version >= Build.VERSION_CODES.GINGERBREAD && version < Build.VERSION_CODES.O) {
				deviceId = uuidFromSerial(context);
			}
			else if (version >= Build.VERSION_CODES.O && version < Build.VERSION_CODES.Q) {
				deviceId = uuidFromSerialWithPermission(context);
			}
			else  deviceId = fallbackDeviceId();

			// Split into 4 hex digit groups and XOR the first half with the second
			int[] parts = new int[8];

			// The 32 hex digits form eight 4-digit groups; a null source id throws
			// NullPointerException here, which is caught below, and null is returned.
			for (int i=0; i < deviceId.length(); i+=4) {
				parts[i / 4] = Integer.parseInt(deviceId.substring(i, i+4), 16);
			}

			// For example, groups 1234 and 5678 give 0x1234 ^ 0x5678 = 0x444c, so the first four
			// output digits are 444c; the result is 16 lowercase hex digits.
			identi = String.format("%04x%04x%04x%04x", parts[0] ^ parts[4], parts[1] ^ parts[5], parts[2] ^ parts[6], parts[3] ^ parts[7]);  
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		return identi;
	}

	/**
	 * Lowercases Build.SERIAL in the default locale, hashes it into a name-based UUID and returns
	 * the 32 hex digits without dashes, or null if anything throws.
	 */
	@SuppressLint("NewApi")
	private static String uuidFromSerial(Context context)
	{   
		String s_identi = null;
		try {
			String serial = Build.SERIAL;
			serial = serial.toLowerCase(Locale.getDefault());

			UUID deviceUuid = UUID.nameUUIDFromBytes(serial.getBytes());

			String deviceId = deviceUuid.toString();
			deviceId = deviceId.replace("-", "");

			s_identi = deviceId;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s_identi;
	}

	/**
	 * With READ_PHONE_STATE granted it reads Build.getSerial, lowercases it and sets it in
	 * SettingsStore without calling saveSettings; otherwise it uses the stored serial. A missing
	 * stored serial makes getBytes throw, which is caught, and null is returned.
	 */
	@SuppressLint("NewApi")
	private static String uuidFromSerialWithPermission(Context context) {
		String s_identi = null;

		String serial = null;
		System.err.println("generated uuid for above And 8.0");

		try {

			if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				serial = Build.getSerial();
				serial = serial.toLowerCase(Locale.getDefault());

				SettingsStore.setSerialForAuth(serial);
			}
			else {
				serial = SettingsStore.getSerialForAuth();
			}

			UUID deviceUuid = UUID.nameUUIDFromBytes(serial.getBytes());
			String deviceId = deviceUuid.toString();
			deviceId = deviceId.replace("-", "");
			s_identi = deviceId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s_identi;
	}
	
	/**
	 * Builds a name-based UUID from the literal text "android_id" followed by the SDK level,
	 * board, device, model and manufacturer. Devices with identical build values therefore get the
	 * same 32 hex digits.
	 */
	private static String fallbackDeviceId()
	{
		String andUuid = null;

		System.out.println("generated uuid for above And 10.0");

		StringBuffer sb = new StringBuffer("");
        String baseID;
        String extraInfo;

        baseID = "android_id";

        extraInfo = Integer.toString(Build.VERSION.SDK_INT) + Build.BOARD
                + Build.DEVICE + Build.MODEL + Build.MANUFACTURER;

        sb.append(baseID).append(extraInfo);
        
        UUID deviceUUID = UUID.nameUUIDFromBytes(sb.toString().getBytes());
		String deviceSubID = deviceUUID.toString();
		andUuid = deviceSubID.replace("-", "");
        
        return andUuid;

	}

	/**
	 * Only API 26–28 is checked; every other level returns true. There it returns true if
	 * SettingsStore holds a non-empty serial or READ_PHONE_STATE is granted. With the permission
	 * it also reads the current serial, stores it and persists the settings.
	 */
	@SuppressLint("NewApi")
	public static boolean isSerialAvailable(Context context) {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

			boolean isSerialSaved = false;
			boolean isPermissionEnabled = false;

			if(SettingsStore.getSerialForAuth() != null && !SettingsStore.getSerialForAuth().equals("")) {
				isSerialSaved = true;
			}

			if(context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					String serial = Build.getSerial().toLowerCase(Locale.getDefault());
					SettingsStore.setSerialForAuth(serial);
					SettingsStore.saveSettings(context);
					isPermissionEnabled = true;
				}
				else {
					isPermissionEnabled = true;
				}
			}

			if(isSerialSaved || isPermissionEnabled) return true;
			else return false;
		}
		else return true;
	}

	/*
	 * Reads a certificate file as text, returns null on failure
	*/
	public static String readCertificate(String filePath) {

		BufferedReader br = null;
		String line;

		String strCert = null;

		// readLine strips line endings and each line gets "\n" back, so CRLF text returns with LF
		// endings and a final newline even if the file had none.
		try {
			File keyFile = new File(filePath);
			br = new BufferedReader(new FileReader(keyFile));

			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			strCert = sb.toString();

		} catch (Exception e) {

			System.err.println("[VG parseCertificate] Occured Exception. ");

		} finally {
			// Closing in finally releases the file even when reading fails after it was opened.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return strCert;
	}

}
