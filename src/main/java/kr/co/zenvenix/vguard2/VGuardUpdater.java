/*
 * Keeps the pattern and engine files in the app's data directory in step with the update server's
 * listing. An encoded listing is downloaded, checked against an embedded SHA-256 prefix, decoded
 * and written out as a plain listing. Each "dex" record in it (file name first, SHA-256 fourth)
 * then decides which files are fetched again, and files fetched over HTTPS carry a 256-byte
 * signature checked against the certificate in dexpub.zip. Closure mode in SettingsStore switches
 * runFullUpdate from processUpdate to updateByMode, and that path needs checkPreCfg to fetch the
 * certificate first. After a successful update the data directory is copied into "cache/", and a
 * failed update copies the cache back; the static machineId and the instance dataDir and
 * packageName are set by the entry methods before any download reads them.
 */
package kr.co.zenvenix.vguard2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each public entry method takes its own Context and refreshes dataDir and packageName, so an
 * instance made with the no-argument constructor works once an entry method has run before
 * downloadFile or requestFile are called directly.
 */
class VGuardUpdater
{
	/**
	 * Static, so it is built once per process on first need and then sent as the MID header and
	 * request body by every instance; a null result from buildMachineId leaves it empty, and it is
	 * rebuilt on the next call.
	 */
	private static String machineId;

	/**
	 * Fallbacks that replace the two host-built static URLs when a constructor finds VGuard.hostIP
	 * equal to one decoded value.
	 */
	private static final String	defaultServerUrl	= CryptoHelper.decode("9c4d966ecd267ab445736fa36fc8a245617bb6aa69f685c96ba5dd02848a873882eba862e1d7d7c9a6860920e335ab4b3a9c27618d8d3065e58d3a11cfadd074");
	private static final String	defaultClosureUrl	= CryptoHelper.decode("9c4d966ecd267ab445736fa36fc8a245617bb6aa69f685c96ba5dd02848a873882eba862e1d7d7c9a6860920e335ab4b16bb4b72d4147581cf0a7104032e77d1188c228f9458891f3093101b0b995a64");

	/**
	 * Built once at class load from VGuard.hostIP and VGuard.hostPort, so later changes to those
	 * fields do not reach these static URLs, though a constructor may overwrite both with the
	 * defaults.
	 */
	private static String httpServerUrl = CryptoHelper.decode("d90b3d20881dd8e4b10ff3a51846a63d")+VGuard.hostIP+":"+Integer.toString(VGuard.hostPort)+CryptoHelper.decode("e3e2cfabf9f23c33763cbb067cda6bea009d1fa1ef37da87d9e67773c626b67e");
	private static String altServerUrl  = CryptoHelper.decode("d90b3d20881dd8e4b10ff3a51846a63d")+VGuard.hostIP+":"+Integer.toString(VGuard.hostPort)+CryptoHelper.decode("e3e2cfabf9f23c33763cbb067cda6bea061fdfb36db3ab6115d879965139825a8c709d68e083112ce2de31f1ac30a650");

	/**
	 * Local file names under dataDir; listing records are matched against them by exact name, so
	 * renaming one changes which records are skipped or count toward the integrity total.
	 */
	public static String symZipName = "dexsym.zip";
	public static String cfgZipName = "dexcfg.zip";
	private static String smsZipName = "dexsms.zip";
	public static String dbxName = "dexsky.dbx";
	public static String iniName = "dexsky.ini";
	public static String verZipName = "dexver.zip";
	public static String dbaName = "dexsky.dba";
	public static String engineLibName = "libedex.so";
	public static String preCfgName = "dexprecfg.zip";
	public static String pubZipName = "dexpub.zip";
	/**
	 * Byte tables turned into the encoded listing file names by CryptoHelper.toName; the encoded
	 * file is what gets downloaded, and verifyCfgHash writes its decoded text out as cfgZipName or
	 * preCfgName.
	 */
	private static final byte[][] cfgFileNameKey = {{100,101},{120,99},{102,103},{72,97},{115,104}};
	private static final byte[][] preCfgFileNameKey = {{100,101},{120,112},{99,102},{103,72},{97,115},{104}};


	/**
	 * Ends with "/" once set, since every path here is dataDir plus a bare file name; it is null
	 * until a Context constructor or an entry method sets it.
	 */
	private String dataDir;
	private Context context;
	private String packageName;

	/**
	 * Algorithm name that verifySignature passes to Signature.getInstance.
	 */
	private static final String	signAlgorithm		= CryptoHelper.decode("6d5106697158d59827399f18444c7f5b");

	/**
	 * HTTPS endpoint for downloadSigned on VGuard.hostClosureSSLPort; httpClosureUrl is the
	 * plain-HTTP one that requestFile uses for the closure server. Unlike the static URLs, these
	 * two are built per instance.
	 */
	private String httpsClosureUrl = CryptoHelper.decode("38176073ec4d43432d79e47479bd6b32")+VGuard.hostIP+":"+Integer.toString(VGuard.hostClosureSSLPort)+CryptoHelper.decode("e3e2cfabf9f23c33763cbb067cda6beae2fe97148fd56039cbd3e53b2f936bcfd7bfd9bd9c0baa3916cc77187a8582166e4d3105d513fd4e0b4cbf483e229028");
	private String httpClosureUrl = CryptoHelper.decode("d90b3d20881dd8e4b10ff3a51846a63d")+VGuard.hostIP+":"+Integer.toString(VGuard.hostPort)+CryptoHelper.decode("e3e2cfabf9f23c33763cbb067cda6beaad622ca2879f0f060ea3ce662533c4d715305f3457d250845ac374627b4ce471");

	/**
	 * Filled per instance by loadPublicKey on the first verifySignature call, so a dexpub.zip
	 * replaced later is not re-read by the same instance.
	 */
	private PublicKey publicKey = null;

	/**
	 * Only switches the static URLs; context, dataDir and packageName stay null until an entry
	 * method sets the last two.
	 */
	public VGuardUpdater ()
	{
		// The static URLs change for every instance, not just this one.
		if(VGuard.hostIP.equals(CryptoHelper.decode("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64"))) {
			VGuardUpdater.httpServerUrl = defaultServerUrl;
			VGuardUpdater.altServerUrl = defaultClosureUrl;
		}
	}

	public VGuardUpdater (Context context)
	{
		if(VGuard.hostIP.equals(CryptoHelper.decode("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64"))) {
			VGuardUpdater.httpServerUrl = defaultServerUrl;
			VGuardUpdater.altServerUrl = defaultClosureUrl;
		}
		if(context != null){
			this.context = context;
			dataDir = context.getApplicationInfo().dataDir+"/";

			// machineId is shared, so only the first constructor or entry call in the process pays
			// for buildMachineId.
			if(machineId == null || machineId.length() == 0)
			{
				machineId = buildMachineId(context);
			}


			// With hostAppname "SDK" the PKG header carries the embedding app's package name,
			// otherwise the configured name; each entry method repeats this choice.
			if(VGuard.hostAppname.equals("SDK")) {
				packageName = context.getApplicationContext().getPackageName();
			}else{
				packageName = VGuard.hostAppname;
			}
		}
	}

	/**
	 * Returns 1 when files were updated and backed up to cache, 2 when every file already matched,
	 * 0 on failure and, in closure mode, a negative value passed up from updateByMode. key is the
	 * license key sent as the KEY header.
	 */
	public int runFullUpdate(Context context, String key, boolean isdownloadSMS)
	{

		if(context == null) {
			return 0;
		}
		if(key == null || key.equals("")) {
			return 0;
		}
		if(machineId == null || machineId.length() == 0)
		{
			machineId = buildMachineId(context);
		}
		dataDir = context.getApplicationInfo().dataDir+"/";

		if(VGuard.hostAppname.equals("SDK")) {
			packageName = context.getApplicationContext().getPackageName();
		}else{
			packageName = VGuard.hostAppname;
		}

		// Saved before the update because rollbackFromCache reads the SMS flag back from
		// SettingsStore rather than taking it as an argument.
		SettingsStore.setDownloadSms(isdownloadSMS);
		SettingsStore.saveSettings(context);
		
		int updateResult = 0;
		if(SettingsStore.getClosureMode()){

			// Fetches and checks dexpub.zip, the certificate that both the HTTPS connection and
			// verifySignature depend on; the closure update cannot start without it.
			int dexpubCheckResult = checkPreCfg(context, key);
			if(dexpubCheckResult == 0){
				System.out.println("[VG Update] Error pos1");

				return 0;
			}
			
			String certificateString = DeviceInfo.readCertificate(dataDir+pubZipName);
			if(certificateString == null) {
				System.out.println("[VG Update] Error pos2");

				return 0;
			}

			// The default factory is saved first so it can be put back after updateByMode,
			// whatever installCertificate sets up.
			SSLSocketFactory defaultSSLSockFactory = null;			
			try{
				defaultSSLSockFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
				LicenseAuthTask.installCertificate(certificateString);
				System.out.println("[VG Update] SSL for Update Setting Complete.");
			}catch(KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e){
				e.printStackTrace();
				HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSockFactory);
				System.out.println("[VG Update] SSL Setting Failed by Certificate, Restoring Default SSL");
				return 0;
			}
			// 88454 is the full-update mode; in closure mode updateByMode fetches the non-engine
			// files over HTTPS with signatures.
			updateResult = updateByMode(context,key, 88454);

			if(defaultSSLSockFactory != null){
				HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSockFactory);
				System.out.println("[VG Update] Restoring Default SSL");
			}

		}else{
			// otherwise, follow the default process for update
			updateResult = processUpdate(context, key, 88454, isdownloadSMS);
		}
		
		// A result of 2 takes neither branch, so an unchanged file set leaves the cache untouched,
		// and a negative result takes the restore branch.
		if(updateResult > 0)
		{
			if(updateResult == 1)
			{
				// Backup direction: dataDir is copied into cache/. If that fails, the engine files
				// are reinstalled through EngineManager with option 2 and the update is reported
				// as 0, so success is only returned once a cache copy exists.
				int rollbackResult = rollbackFromCache(dataDir, dataDir+"cache/", context, 1);
				if(rollbackResult == 0){
					rollbackResult = EngineManager.installEngineFiles(context, 2);
					if(rollbackResult == 0){
						System.err.println("VGuard2-Pattern file set are invalid");
					}
					updateResult = 0;
				}
			}
		}
		else
		{
			// Restore direction: cache/ is copied back over dataDir, and with rollbackMode 1
			// rollbackFromCache reinstalls the engine files itself; EngineManager option 2 is the
			// last resort when the cache is missing or fails its checks.
			int rollbackResult = rollbackFromCache(dataDir+"cache/", dataDir, context, 1);
			if(rollbackResult == 0){
				rollbackResult = EngineManager.installEngineFiles(context, 2);
				if(rollbackResult == 0){
					System.err.println("VGuard2-Pattern file set are invalid");
				}
			}
		}
		return updateResult;
	}

	/**
	 * Fetches only the engine files named in the pre-update listing. Returns -1 when the
	 * certificate or its setup fails, a negative value from updateByMode as is, 0 on failure, and
	 * 1 both on success and when nothing needed fetching. It does not check closure mode itself
	 * and shows its failures as toasts.
	 */
	public int runPreUpdate(Context context, String key)
	{
		if(context == null) {
			return 0;
		}
		if(key == null || key.equals("")) {
			return 0;
		}
		int preupdateResult = 1;
		if(machineId == null || machineId.length() == 0)
		{
			machineId = buildMachineId(context);
		}
		dataDir = context.getApplicationInfo().dataDir+"/";

		if(VGuard.hostAppname.equals("SDK")) {
			packageName = context.getApplicationContext().getPackageName();
		}else{
			packageName = VGuard.hostAppname;
		}

		int dexpubCheckResult = checkPreCfg(context, key);
		if(dexpubCheckResult == 0){
			System.out.println("[VG PreUpdate] Error pos1");

			Toast.makeText(context.getApplicationContext(), "[VG PreUpdate] Error pos1", Toast.LENGTH_SHORT).show();
			return -1;
		}

		SSLSocketFactory defaultSSLSockFactory = null;
		String certificateString = DeviceInfo.readCertificate(dataDir+pubZipName);
		
		if(certificateString == null) {
			System.out.println("[VG PreUpdate] Error pos2");
			Toast.makeText(context.getApplicationContext(), "[VG PreUpdate] Error pos2", Toast.LENGTH_SHORT).show();
			return -1;
		}

		try{

			defaultSSLSockFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			LicenseAuthTask.installCertificate(certificateString);
			System.out.println("[VG PreUpdate] SSL for PreUpdate Setting Complete.");

			// A result of 2 from updateByMode means every engine file already matched, and it is
			// folded into 1 below.
			int preupdateDownloadResult = updateByMode(context,key, 88453);
			
			if(preupdateDownloadResult < 0){
				System.out.println("[VG PreUpdate] Error pos3 by "+preupdateDownloadResult);
				return preupdateDownloadResult;
			}
			
			if(preupdateDownloadResult == 0){
				preupdateResult = 0;
				System.out.println("[VG PreUpdate] Error pos3 by "+preupdateDownloadResult);
			}
			else if(preupdateDownloadResult == 1){
				preupdateResult = 1;
				System.out.println("[VG PreUpdate] Pre-Update Success");
			}else{
				preupdateResult = 1;
				System.out.println("[VG PreUpdate] Pre-Update Last Version");
			}

		}catch(KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e){
			preupdateResult = -1;
			System.out.println("[VG PreUpdate] Error pos4 by "+e.getMessage());
			Toast.makeText(context.getApplicationContext(), "[VG PreUpdate] Error pos4", Toast.LENGTH_SHORT).show();
		}finally{
			// The finally block puts the saved factory back on every path out of the try,
			// including the early return above.
			if(defaultSSLSockFactory != null){
				HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSockFactory);
			}
		}

		return preupdateResult;
	}

	/**
	 * Copies the files listed in srcDir's listing from srcDir to desDir, each only after its
	 * SHA-256 matches its record, then copies the encoded listing file itself. Returns 1 on
	 * success and 0 on bad arguments, a missing or empty srcDir, a listing that fails
	 * verifyCfgHash, a missing or mismatching file, a failed copy, or a header lacking the magic
	 * line or the two integrity records.
	 */
	public int rollbackFromCache(String srcDir, String desDir, Context con, int rollbackMode){

		if(con == null) {
			return 0;
		}
		
		if(srcDir == null || srcDir.equals("")) {
			return 0;
		}

		if(desDir == null || desDir.equals("")) {
			return 0;
		}				

		int result = 1;


		File srcFiles = new File(srcDir);		
		if(!srcFiles.exists()){
			System.err.println("cache folder is not exist");
			return 0;
		}
		String[] fileNames = srcFiles.list();

		if(fileNames == null){
			return 0;
		}

		int fileNum = fileNames.length;		
		if(fileNum == 0){
			System.err.println("cache folder is empty");
			return 0;
		}


		System.err.println("[VGuard-MFCheck] CheckingPhase - Rollback");
		// Rebuilds srcDir's plain cfgZipName from the encoded listing in srcDir, so the file read
		// below matches the encoded one copied at the end.
		boolean makeCfgResult = verifyCfgHash(88455, srcDir);
		if(!makeCfgResult) {
			return 0;
		}

		String line = "";
		try{			
			int magicCount = 0;
			int integrityCount = 0;
			boolean smsfilecheck = false;

			smsfilecheck = SettingsStore.getDownloadSms();

			BufferedReader in = null;			
			in = new BufferedReader(new FileReader(srcDir+cfgZipName));			
			
			for(int n=0; n<4; n++) {
				line = in.readLine();				
				if(n==0 && EngineManager.isMagicHeader(line)){
					magicCount++;
				}					
			}
			
			while ((line = in.readLine()) != null)
			{
				if(!line.contains("dex")){
					continue;
				}
				if(line.split(",").length < 4){
					continue;
				}
				if((line.split(",")[0] == null) && (line.split(",")[0].equals(""))){
					continue;
				}						
				if((line.split(",")[3] == null) && (line.split(",")[3].equals(""))){
					continue;
				}						
				if(line.split(",").length < 4){
					continue;
				}
			
				String[] basedata = line.split(",");
				// One dexsym.zip record and one dba record are expected and checked after the loop
				// as integrityCount == 2; a listing that repeats either one fails too.
				if(basedata[0].equals("dexsym.zip") || basedata[0].equals(dbaName)){
					integrityCount++;
				}

				// SMS files are copied only while the SMS flag is on, and dexsms.zip itself never
				// is; with the flag off, every dexsms* record is skipped. This mirrors
				// shouldDownload.
				if(basedata[0].startsWith("dexsms")){
					
					if(!smsfilecheck || basedata[0].equals(smsZipName)){
						continue;
					}
				}
				// Engine files are not copied here; EngineManager.installEngineFiles handles them.
				if(EngineManager.isEngineFileName(basedata[0])){
					continue;
				}
				


				File toCopyfile = new File(srcDir+basedata[0]);
				if(!toCopyfile.exists()){
					result = 0;
					break;
				}


				// A file whose hash differs stops the loop with result 0, and files copied before
				// it stay copied.
				if(!basedata[3].equals(computeFileHash(srcDir+basedata[0], "SHA-256"))){
					result = 0;
					break;
				}
				int copyfileResult = copyFile(srcDir+basedata[0], desDir+basedata[0]);
				if(copyfileResult == 0){
					result = 0;
					break;
				}
			}
			in.close();
			
			if(magicCount != 1 || integrityCount !=2 ){
				return 0;
			}

			// The encoded listing goes along with the files so that the destination can be
			// verified again by a later rollback.
			String tmpCfgFileName = CryptoHelper.toName(cfgFileNameKey);
			int copycfgResult = copyFile(srcDir+tmpCfgFileName, desDir+tmpCfgFileName);
			if(copycfgResult == 0){
				result = 0;
			}

			// Only the restore direction with rollbackMode 1 reinstalls engine files from the
			// restored set; a failure there returns 0 even when every copy worked.
			if(srcDir.equals(dataDir+"cache/") && rollbackMode == 1){
				int dbxDbaRollbackResult = EngineManager.installEngineFiles(con, 0);
				if(dbxDbaRollbackResult == 0)
				{
					return 0;
				}
			}
		}
		catch (IOException e) {			
			System.err.println("Rollback Pattern files Error : "+e);
			return 0;
		}
		return result;
	}

	/**
	 * Overwrites desFile (append false) in 1 KB blocks and returns 1, or 0 on empty names, any
	 * exception while copying, or a failed close. The destination directory must already exist,
	 * since FileOutputStream does not create it.
	 */
	private int copyFile(String srcFile, String desFile) {

		InputStream in = null;				
		OutputStream out = null;
		File inFile = null;
		File outFile = null;
		int result = 1;

		if(srcFile == null || srcFile.equals("")) {
			System.err.println("File name is not Available, return error");
			return 0;
		}

		if(desFile == null || desFile.equals("")) {
			System.err.println("File name is not Available, return error");
			return 0;
		}


		try{
			inFile = new File(srcFile);
			outFile = new File(desFile);
			in = new FileInputStream(inFile);					
			out = new FileOutputStream(outFile, false);
			int len = 0;			
			byte[] buf = new byte[1024];
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			out.flush();
		}catch(Exception e){
			System.out.println("Exception - filecopy error position 1");
			result = 0;
		}
		finally{
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					System.out.println("Exception - filecopy error position 2");
					result = 0;
				}

				in = null;
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					System.out.println("Exception - filecopy error position 3");
					result = 0;
				}
				out = null;
			}
		}
		return result;
	}

	

	/**
	 * Filters listing records by mode. Pre-update (88453) takes only engine files. Full update
	 * (88454) in closure mode takes everything except engine files, and outside closure mode takes
	 * everything except the SMS files that rollbackFromCache also skips. Any other mode takes
	 * everything. Example: with isdownloadSMS false "dexsms1.zip" is refused; with it true only
	 * "dexsms.zip" is refused.
	 */
	private boolean shouldDownload(int updateMode, String filename, boolean isdownloadSMS)
	{

		if(filename == null || filename.equals("")) {
			return false;
		}
		
		if(updateMode == 88453) {
			if(EngineManager.isEngineFileName(filename)){
				return true;
			}
			return false;
		}
		if(updateMode == 88454) {
			if(!SettingsStore.getClosureMode()){
				if(isdownloadSMS){
					if (filename.equals(smsZipName))
						return false;
				}else{
					if (filename.startsWith("dexsms"))
						return false;
				}
				return true;
			}else{				
				if(filename == null || filename.equals("")) {
					return false;
				}
				if(updateMode == 88454) {
					if(EngineManager.isEngineFileName(filename)){						
						return false;
					}
				}								
				return true;
			}
		}
		return true;
	}

	/**
	 * Non-closure update over plain HTTP: downloads the listing for the mode, then walks its
	 * records, fetching a file when it is missing or its SHA-256 differs, with one retry per
	 * fetch, and checking the hash once more afterwards. Returns 0 on any failure, 2 when nothing
	 * had to be fetched, otherwise 1. In mode 88454 the outcome also goes to ResultReporter when
	 * something failed or was downloaded.
	 */
	private int processUpdate(Context con, String key, int updateMode, boolean downloadSMS)
	{
		if(con == null) {
			return 0;
		}
		if(key == null || key.equals("")) {
			return 0;
		}

		BufferedReader in = null;
		String line = "";
		String errorMsg = "";
		int result = 1;
		
		int magicCount = 0;
		int integrityCount = 0;
		// Incremented once per fetch step, not per retry; as a byte it wraps to negative after
		// 127.
		byte downloadCount = 0;
		
		ResultReporter reporter = new ResultReporter(con);
		
		try
		{
			
			// The mode picks the listing: 88453 gets the pre-update one through checkCfgFile 88457
			// and reads preCfgName, and 88454 gets the full one through 88455 and reads
			// cfgZipName.
			if(updateMode == 88453) {
				if(!checkCfgFile(88457, key)) {
					return 0;
				}
				
				Log.d("Precfg파일 다운로드", "완료");
				in = new BufferedReader(new FileReader(dataDir+preCfgName));
				
			}else if(updateMode == 88454){
				System.err.println("[VGuard-MFCheck] CheckingPhase - Update");
				
				if(!checkCfgFile(88455, key)) {
					return 0;
				}
				Log.d("cfg파일 다운로드", "완료");
				in = new BufferedReader(new FileReader(dataDir+cfgZipName));
				
			}else{
				System.out.println("Update Mode value is invalid");
				return 0;
			}
			
			for(int n=0; n<4; n++) {
				line = in.readLine();
				if(n==0 && EngineManager.isMagicHeader(line)){
					magicCount++;
				}
				
			}
			
			while ((line = in.readLine()) != null)
			{
				String[] fileInfo = line.split(",");

				// A record with fewer than four fields or a name not starting with "dex" ends the
				// walk with result 0, so even a blank line after the header fails the update.
				if(fileInfo.length < 4 || !fileInfo[0].startsWith("dex")){
					result = 0;
					break;
				}

				if(fileInfo.length >= 4 && (fileInfo[0].equals("dexsym.zip") || fileInfo[0].equals(dbaName))) {
					integrityCount++;
				}

				if( shouldDownload(updateMode, fileInfo[0], downloadSMS) )
				{
					// 파일 이름확인
					String filename = fileInfo[0];

					// Names containing dexsky.db or dexsky.eb are never fetched here; the dba and
					// dbx copies are made from the ABI engine files after the walk.
					if(filename.contains("dexsky.db") || filename.contains("dexsky.eb")) {
						continue;
					}else {
						if( !(new File(dataDir+filename)).exists() ){
							downloadCount++;
							// Each fetch is tried twice; an exception from either attempt leaves
							// the walk through the catch blocks below with result 0.
							if(!downloadFile(fileInfo[0], key, false)) {
								if(!downloadFile(fileInfo[0], key, false)){
									result = 0;
									errorMsg = "Download "+fileInfo[0]+" Error!";
								}
							}
						}

						// 파일 해쉬값 비교
						String fileHash = computeFileHash(dataDir+filename, "SHA-256");

						// The hash is read after any fetch above, so a freshly fetched file with
						// the wrong hash is fetched again before the final check.
						if(fileInfo[3] != null && !fileInfo[3].equals(fileHash)) {
							downloadCount++;
							if(!downloadFile(fileInfo[0], key, false)) {
								if(!downloadFile(fileInfo[0], key, false)){
									result = 0;
									errorMsg = "Different"+fileInfo[0]+"SHA Error!";
								}
							}
						}

						// Final check: a file that still differs fails the update, but the walk
						// goes on and later files are still fetched.
						fileHash = computeFileHash(dataDir+fileInfo[0], "SHA-256");
						if(fileInfo[3] != null && !fileInfo[3].equals(fileHash))
						{
							result = 0;
							errorMsg = "Different "+fileInfo[0]+"SHA-256 Error!";
						}
					}
				}
			}

			dataDir = con.getApplicationInfo().dataDir+"/";
			
			//SDK 업데이트시만 result 결과 리포트
			if(updateMode == 88454 && (result==0 || downloadCount != 0))
			{
				// A success report is sent only when something was downloaded; every report
				// carries the shared machineId and the packageName set by the caller.
				reporter.reportResult(result, key, machineId, packageName, result == 0 ? errorMsg : "SUCC");
			}
		}
		catch (MalformedURLException e) {
			System.out.println("update err 1");
			result = 0;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		}
		catch (FileNotFoundException e) {
			System.out.println("update err 2");
			result = 0;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		}
		catch (IOException e) {
			System.out.println("update err 3");
			e.printStackTrace();
			result = 0;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
			System.out.println("update err 4");
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
			result = 0;
		}
		finally
		{
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					System.out.println("update err 5");
					e.printStackTrace();
				}
			}
		}
		// Without exactly one magic header and two integrity records the result is 0 whatever was
		// downloaded, and in pre-update mode the plain listing is removed.
		if(magicCount != 1 || integrityCount != 2 ){
			if(updateMode == 88453){
				File localprecfg = new File(dataDir+preCfgName);
				if(localprecfg.exists()){
					localprecfg.delete();
				}
			}
			return 0;
		}
		
		try{			
			// The version file is written only after a fully successful full update, and a version
			// string starting with "*" is not written.
			if(updateMode == 88454 && result == 1){
				VersionChecker version = new VersionChecker(con);
				String ver = version.fetchVersion(false);
				if(!ver.startsWith("*")){
					writeVersionFile(ver);
				}
			}
		}catch(Exception e){System.out.println("Version Write error");}		

		// 다운로드된 ABI별 엔진 파일을 dexsky.dba/dbx 이름으로 복사
		if(result != 0 && downloadCount != 0)
		{
			// EngineManager supplies the ABI-specific names. When a name already equals dexsky.dba
			// or dexsky.dbx nothing is copied and that result stays -1, which does not count as a
			// failure.
			String downloadedDBAFor64 = dataDir+EngineManager.getAbiEdexName();
			String downloadedDBXFor64 = dataDir+EngineManager.getAbiCdexName();
			
			String copyToDBA = dataDir+dbaName;
			String copyToDBX = dataDir+dbxName;
			
			int copyResultDBA = -1;
			int copyResultDBX = -1;

			if((new File(downloadedDBAFor64)).exists()) {
				if(!downloadedDBAFor64.equals(copyToDBA)) {
					copyResultDBA = copyFile(downloadedDBAFor64, copyToDBA);
				}
			}
			
			if((new File(downloadedDBXFor64)).exists()) {
				if(!downloadedDBXFor64.equals(copyToDBX)) {
					copyResultDBX = copyFile(downloadedDBXFor64, copyToDBX);
				}
			}
			
			System.err.println("Filecopy Engine1 result "+Integer.toString(copyResultDBA));
			System.err.println("Filecopy Engine2 result "+Integer.toString(copyResultDBX));
			
			// Only a copy that ran and failed (0) fails the update; -1 means the copy was skipped.
			if(copyResultDBA == 0 || copyResultDBX == 0)
			{
				return 0;
			}
		}
		
		// 2 tells the caller that every listed file already matched, and runFullUpdate then skips
		// the cache backup.
		if(result !=0 && downloadCount == 0){
			return 2;
		}
		
		return result;
	}

	/**
	 * Routes a fetch. Outside closure mode it always goes over plain HTTP to the main server. In
	 * closure mode, opt true uses plain HTTP to the closure server and opt false uses the signed
	 * HTTPS path.
	 */
	public boolean downloadFile(String filename, String key, boolean opt) throws MalformedURLException, FileNotFoundException, IOException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException 
	{
		boolean isClosureServerEnv = false;
		if(SettingsStore.getClosureMode()){
			if(opt){
				isClosureServerEnv = true;
				return requestFile(filename, key, isClosureServerEnv);
			}else{
				return downloadSigned(filename, key);
			}
		}else{
			isClosureServerEnv = false;
			return requestFile(filename, key, isClosureServerEnv);
		}

	}
	
	/**
	 * POSTs the KEY, FILE, MID and PKG headers with the encoded machineId as the body and writes
	 * the whole response to dataDir plus the requested name. Returns true whenever nothing is
	 * thrown, so an empty response still counts; an HTTP error status makes getInputStream throw.
	 * checkCfgFile's length test and the hash checks are what reject bad content.
	 */
	public boolean requestFile(String filename, String key, boolean isClosureServerEnv) throws MalformedURLException, FileNotFoundException, IOException
	{

		if(filename == null || filename.equals("")) {
			System.err.println("[VG Download Public] : Download file failed, filename is null");
			return false;
		}
		
		if(key == null || key.equals("")) {
			return false;
		}

		HttpURLConnection conn = null;
		FileOutputStream fileOut = null;
		InputStream in = null;

		URL url = null;

		try
		{
			if(isClosureServerEnv){
				url = new URL(httpClosureUrl);
			}
			else{
				url = new URL(httpServerUrl);
			}

			conn = (HttpURLConnection)url.openConnection();
			// 3 s to connect and 5 s between reads; a timeout reaches the caller as an
			// IOException.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Expires","0");

			conn.setInstanceFollowRedirects( true );
			conn.setRequestProperty("Connection","close");
			conn.setRequestProperty("KEY", CryptoHelper.encode(key));

			// The server is asked only for full-listing names: the plain pre-update name requests
			// cfgZipName and the encoded pre-update name requests the encoded full-listing name,
			// while the response is still saved under the requested name.
			if(filename.equals(preCfgName)){
				conn.setRequestProperty("FILE", CryptoHelper.encode(cfgZipName));
			}else{
				if(filename.equals(CryptoHelper.toName(preCfgFileNameKey))){
					conn.setRequestProperty("FILE", CryptoHelper.encode(CryptoHelper.toName(cfgFileNameKey)));
				}else{
					conn.setRequestProperty("FILE", CryptoHelper.encode(filename));
				}
			}
			conn.setRequestProperty("MID", CryptoHelper.encode(machineId));
			conn.setRequestProperty("PKG", CryptoHelper.encode(packageName));

			OutputStream out = conn.getOutputStream();
			out.write(CryptoHelper.encode(machineId).getBytes());
			out.flush();
			out.close();

			// The local file is opened, and so truncated, before the response is read, so a failed
			// transfer leaves an empty or partial file for the next hash check to find.
			fileOut = new FileOutputStream(new File(dataDir+filename));
			
			in = conn.getInputStream();

			byte[] buffer = new byte[8192];
			int len1 = 0;

			while((len1 = in.read(buffer)) != -1)
			{
				fileOut.write(buffer, 0, len1);
				fileOut.flush();
			}
			
			return true;
		}
		finally
		{
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
			if (fileOut != null) {
				fileOut.close();
				fileOut = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
		}
	}


	/**
	 * Writes three lines to verZipName: the trimmed server version, the CRC32 of cfgZipName in
	 * lowercase hex without padding, and the current time in milliseconds. Example: a CRC of
	 * 0x00001a2b is written as "1a2b". Errors are only printed.
	 */
	private void writeVersionFile(String serverVer)
	{
		try {

			String filepath = dataDir + verZipName;
			BufferedWriter out = new BufferedWriter(new FileWriter(filepath));
			out.write(serverVer.trim());
			long crc = computeCrc32(dataDir + cfgZipName);	  
			out.write("\n");
			out.write(Long.toHexString(crc));

			Calendar calendar = Calendar.getInstance();
			out.write("\n" + calendar.getTimeInMillis());
			
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {	
			e.printStackTrace();
		}
	}


	/**
	 * Streams the file in 32 KB blocks into CRC32 and returns the 32-bit value held in a long.
	 */
	public static long computeCrc32(String filename)
	{
		
		Checksum crc = new CRC32();

		try
		{
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(filename));
			byte[] buffer = new byte[32768];
			int length = 0;

			while ((length = in.read(buffer)) >= 0) {
				crc.update(buffer, 0, length);
			}
			in.close();
		}
		catch (IOException e) {
			System.err.println(e);
			System.exit(2);
		}

		return crc.getValue();
	}

	/**
	 * Hashes the file with the named MessageDigest algorithm and returns lowercase hex, two
	 * characters per byte. Returns "" for an empty name or on any error such as a missing file, so
	 * a missing file reads as a mismatch against any non-empty recorded hash.
	 */
	public static String computeFileHash(String filename, String algorithm)
	{

		if(filename == null || filename.equals("")) {
			return "";
		}

		String hashHex = "";
		MessageDigest md = null;			
		FileInputStream fis = null;
		
		try{				
			md = MessageDigest.getInstance( algorithm );				
			fis = new FileInputStream(filename);				
			byte[] dataBytes = new byte[1024];
			int nread = 0; 				
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}
			
			byte[] mdBytes = md.digest();
			
			StringBuffer sb = new StringBuffer();

			for( int n = 0 ; n < mdBytes.length ; ++n ) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
				// byte 0x0a becomes "10a" and then "0a"; & 0xff turns byte -1 into 255, which
				// gives "1ff" and then "ff".
				sb.append(Integer.toString( ( mdBytes[n] & 0xff ) + 0x100, 16 ).substring( 1 ) );
			}
			
			hashHex = sb.toString();
			
		} catch (Exception e){
			StackTraceElement[] st = e.getStackTrace();
			String stackTrace = null;
			for(StackTraceElement se : st){
				stackTrace += se.toString();
			}
			Log.d("filecheck", " Exception : "+stackTrace);
		}
		finally{
			try {					
				if (fis != null) {
					fis.close();
				}					
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}

		return hashHex;
	}

	/**
	 * Builds a 16-hex-digit id: a 32-hex-digit UUID string without dashes is read as eight 16-bit
	 * words, and word i is XORed with word i+4. Example: words 0x1234 and 0x00ff give 0x12cb as
	 * the first group. Returns null when buildSerialId gives null or another NullPointerException
	 * occurs.
	 */
	public String buildMachineId(Context context) {

		String identity = null;

		try {
			String deviceId = "";

			// Below API 9 the UUID comes from the telephony device id, SIM serial and ANDROID_ID;
			// the "" + prefix turns a null from any of them into the text "null" instead of
			// failing.
			if (Build.VERSION.SDK_INT < 9 ) {

				TelephonyManager	tm	= (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

				final String	tmDevice, tmSerial, androidId;
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

				// The upper 64 bits come from the ANDROID_ID hash; the lower 64 are the device id
				// hash shifted up 32 bits, ORed with the SIM serial hash.
				UUID	deviceUuid	= new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
				deviceId = deviceUuid.toString();
				deviceId = deviceId.replace("-", "");

			}else {
				deviceId = buildSerialId(context);									
			}

			// 16비트 단위로 앞뒤 절반을 XOR 하여 16자리 식별자 생성
			int[] words = new int[8];
			// A UUID string without dashes is 32 hex digits, so the loop fills exactly words 0 to
			// 7.
			for (int i = 0; i < deviceId.length(); i += 4) {
				words[i / 4] = Integer.parseInt(deviceId.substring(i, i + 4), 16);
			}

			identity = String.format("%04x%04x%04x%04x", words[0] ^ words[4], words[1] ^ words[5], words[2] ^ words[6], words[3] ^ words[7] );
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return identity;
	}


	// Build.SERIAL 과 ANDROID_ID 로 기기 식별 문자열을 만드는 함수
	@SuppressLint("NewApi") private String buildSerialId(Context context){

		// Returns the 32-hex-digit UUID string that buildMachineId uses from API 9 up, or null on
		// any exception.
		String sIdenti = null;
		try { 
			String serial = Build.SERIAL;
			serial = serial.toLowerCase(Locale.getDefault());

			String deviceId = "";
			final String	serialDump = serial, androidId;
			androidId = "" + Settings.Secure.getString(context.getContentResolver(),
			     				Settings.Secure.ANDROID_ID);

			// serialDump holds the same string as serial, so both parts of the low 64 bits come
			// from one hash; the int hash is sign-extended when ORed into the long, so a negative
			// hash sets all of the upper 32 bits.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)serial.hashCode() << 32) | serialDump.hashCode());
			deviceId = deviceUuid.toString();				
			
			deviceId = deviceId.replace("-", "");
			sIdenti = deviceId;
		} catch (Exception e) {	 
			e.printStackTrace();
		}
		return sIdenti;
	}


	/**
	 * Makes sure dexpub.zip is present and matches its record in the pre-update listing, fetching
	 * it over plain HTTP (downloadFile with opt true) when missing or different. Returns 1 on
	 * success and 0 on bad arguments, a listing that fails to download or verify, a malformed
	 * record, a hash that still differs after the retries, or a header without the magic line and
	 * two integrity records.
	 */
	public int checkPreCfg(Context context, String key) {

		if(context == null) {
			return 0;
		}
		
		if(key == null || key.equals("")) {
			return 0;
		}

		int result = 1;

		if(machineId == null || machineId.length() == 0)
		{
			machineId = buildMachineId(context);
		}
		
		dataDir = context.getApplicationInfo().dataDir+"/";
		
		if(VGuard.hostAppname.equals("SDK")) {
			packageName = context.getApplicationContext().getPackageName();
		}else{
			packageName = VGuard.hostAppname;
		}

		String line = "";
		int magicCount = 0;
		int integrityCount = 0;

		BufferedReader in = null;
		try{
			System.err.println("[VGuard-MFCheck] CheckingPhase - Check For SSL");

			if(!checkCfgFile(88456, key)) {
				return 0;
			}
			Log.d("Precfg for Pubkey파일 다운로드", "완료");

			in = new BufferedReader(new FileReader(dataDir+preCfgName));	


			for(int n=0; n<4; n++) {
				line = in.readLine();			
				if(n==0 && EngineManager.isMagicHeader(line)){
					magicCount++;
				}
			}

			while ((line = in.readLine()) != null){
				String[] fileInfo = line.split(",");
				if(fileInfo.length < 4 || !fileInfo[0].startsWith("dex")){
					result = 0;
					break;
				}

				if((fileInfo.length >= 4) && (fileInfo[0].equals("dexsym.zip") || fileInfo[0].equals(dbaName))) {
					integrityCount++;
				}

				// 파일 이름확인
				String filename = fileInfo[0];
				// Only the certificate record is acted on; the other records are just validated
				// and counted.
				if(filename.equals(pubZipName)) {
					if( !(new File(dataDir+filename)).exists() ){
						if(!downloadFile(fileInfo[0], key, true)) {
							if(!downloadFile(fileInfo[0], key, true)){
								result = 0;
							}
						}
					}
					// 파일 해쉬값 비교
					String fileHash = computeFileHash(dataDir+filename, "SHA-256");
					if(fileInfo[3] != null && !fileInfo[3].equals(fileHash)) {
						if(!downloadFile(fileInfo[0], key, true) ) {
							if(!downloadFile(fileInfo[0], key, true)){
								result = 0;
							}
						}
					}

					fileHash = computeFileHash(dataDir+fileInfo[0], "SHA-256");
					if(fileInfo[3] != null && !fileInfo[3].equals(fileHash))
					{
						result = 0;
					}
				}
			}
		}catch(Exception e){

		}
		finally{
			if(in != null) {
				try {
					in.close();
				} catch (IOException ie) {} 
			}
		}

		// The plain listing is deleted once the walk ends, whatever its outcome, while the encoded
		// download stays in place.
		File localprecfg = new File(dataDir+preCfgName);
		if(localprecfg.exists()) {
			localprecfg.delete();
		}
		// Any exception in the walk is swallowed without a message, and the counts gathered up to
		// that point still decide the return value.
		if(magicCount != 1 || integrityCount != 2 ){
			return 0;
		}			

		return result;
	}
	
	/**
	 * Downloads the encoded listing chosen by opt (88455 full, 88456 and 88457 pre-update) and,
	 * from API 9 up, decodes it through verifyCfgHash into the plain listing. Returns false for an
	 * unknown opt, two failed downloads, an empty file or a failed decode; exceptions are printed
	 * and also give false.
	 */
	private boolean checkCfgFile(int opt, String key){

		boolean result = false;
		boolean isHttpMode = false;
		String downloadCfg = "";
		if(opt == 88455){
			downloadCfg = CryptoHelper.toName(cfgFileNameKey);
		}else if(opt == 88457){
			downloadCfg = CryptoHelper.toName(preCfgFileNameKey);
		}else if(opt == 88456){
			downloadCfg = CryptoHelper.toName(preCfgFileNameKey);
			// Only 88456 passes opt true to downloadFile, which means plain HTTP in closure mode;
			// 88457 goes through downloadSigned there.
			isHttpMode = true;			
		}else{
			return false;
		}
		try{
			File file = null;
			if(Build.VERSION.SDK_INT < 9)
			{
				file = new File(dataDir + downloadCfg);
				if(!downloadFile(downloadCfg, key, isHttpMode)) {
					if(!downloadFile(downloadCfg, key, isHttpMode)){
						return false;
					}
				}
				// Below API 9 the file is accepted once it is non-empty, and this call writes no
				// plain listing.
				if(file.length() == 0) {
					return false;
				}
				return true;
			}
			else
			{
				file = new File(dataDir + downloadCfg);
				if(!downloadFile(downloadCfg, key, isHttpMode)) {
					if(!downloadFile(downloadCfg, key, isHttpMode)){
						return false;
					}
				}
				if(file.length() == 0) {
					return false;
				}
				
				boolean checkDexCfgHashResult = verifyCfgHash(opt, dataDir);
				if(checkDexCfgHashResult){
					result = true;
				}else{
					result = false;
				}
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Three steps, each a precondition for the next: read and decode the encoded listing from
	 * desDir, check its embedded SHA-256 and its structure, and write the result as the plain
	 * listing in desDir. Returns true only when all three succeed; desDir must end with "/".
	 */
	public boolean verifyCfgHash(int opt, String desDir){

		boolean result = false;
		System.err.println("[VGuard-MFCheck] Cheking Start.");
		String decodedCfgData = readCfgData(opt, desDir);
		if(decodedCfgData == null || decodedCfgData.equals("")){
			System.err.println("[VGuard-MFCheck] Error State 1");
			return false;
		}

		String decodedCfgString = decodeCfgData(decodedCfgData);
		if(decodedCfgString == null || decodedCfgString.equals("")){
			System.err.println("[VGuard-MFCheck] Error State 2.");
			return false;
		}

		boolean makeCfgFileResult = writeCfgFile(opt, decodedCfgString, desDir);

		if(!makeCfgFileResult){
			System.err.println("[VGuard-MFCheck] Error State 3.");
			return false;
		}
		System.err.println("[VGuard-MFCheck] Normal State.");
		result = true;
		return result;
	}

	/**
	 * Joins the lines of the encoded listing in desDir with no separator, so the file's line
	 * breaks are dropped before CryptoHelper.decode. Returns null for an empty desDir, an unknown
	 * opt, a read error or an empty file.
	 */
	private String readCfgData(int opt, String desDir){

		String decCfgData = "";
		StringBuilder sb = new StringBuilder("");
		boolean errFlag = false;

		if(desDir == null || desDir.equals("")) {
			return null;
		}

		BufferedReader br = null;
		try{
			if(opt == 88455){
				br = new BufferedReader(new FileReader(desDir+CryptoHelper.toName(cfgFileNameKey)));
			}else if(opt == 88456 || opt == 88457){
				br = new BufferedReader(new FileReader(desDir+CryptoHelper.toName(preCfgFileNameKey)));
			}else{
				return null;
			}
			
			String lineData = ""; 
			while ((lineData = br.readLine()) != null){
				sb.append(lineData);
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("[VGuard-MFCheck] CheckPhase 1-0 error");
			errFlag = true;
		} 
		catch (IOException e) {
			System.out.println("[VGuard-MFCheck] CheckPhase 1-1 error");
			errFlag = true;
		}
		finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					System.out.println("[VGuard-MFCheck] CheckPhase 1-2 error");
				}
			}
		}

		if(errFlag) {
			return null;
		}

		String encryptedCfgData = sb.toString();

		if(encryptedCfgData == null || encryptedCfgData.equals("")){
			System.out.println("[VGuard-MFCheck] CheckPhase 1-3 error");
			return null;
		}

		decCfgData = CryptoHelper.decode(encryptedCfgData);		

		return decCfgData;
	}

	/**
	 * Overwrites cfgZipName (opt 88455) or preCfgName (88456, 88457) in desDir with the decoded
	 * listing. Returns false for an unknown opt, empty data or directory, or a write or close
	 * error.
	 */
	private boolean writeCfgFile(int opt, String data, String desDir){

		boolean result = false;

		String makingFileName = cfgZipName;
		if(opt == 88455){
			makingFileName = cfgZipName;
		}else if(opt == 88456 || opt ==88457){
			makingFileName = preCfgName;
		}else{
			return false;
		}
		
		
		if(data == null || data.equals("")){
			System.out.println("[VGuard-MFCheck] CheckPhase 3-0 error");		
			return false;
		}

		if(desDir == null || desDir.equals("")) {
			System.out.println("[VGuard-MFCheck] CheckPhase 3-0 error");		
			return false;
		}

		BufferedWriter bw = null;

		try{
			bw = new BufferedWriter(new FileWriter(desDir+makingFileName));
			bw.write(data);
			bw.flush();
			result = true;
		}catch(IOException e){
			System.out.println("[VGuard-MFCheck] CheckPhase 3-1 error");		
			result = false;
		}finally{
			if(bw != null){
				try {
					bw.close();
				} catch (IOException e) {
					System.out.println("[VGuard-MFCheck] CheckPhase 3-2 error");		
					result = false;
				}
			}
		}


		return result;
	}

	/**
	 * The input is a 64-character SHA-256 hex of the rest, followed by the rest; only when they
	 * match is the rest decrypted and checked by validateCfgData. Example: a 300-character input
	 * splits into characters 0-63 as the hash and 64-299 as the body. Returns null or "" on
	 * failure, and verifyCfgHash treats both as failure.
	 */
	private static String decodeCfgData(String decodedCfgData){
		String result = "";

		if(decodedCfgData == null || decodedCfgData.equals("")){
			System.out.println("[VGuard-MFCheck] CheckPhase 2-0 error");
			return null;
		}

		// Inputs of 65 characters or fewer are rejected, so the body has at least two characters.
		if(decodedCfgData.length() <= 65){
			System.out.println("[VGuard-MFCheck] CheckPhase 2-1 error");
			return null;
		}

		String encodedBlowfishStrHash = decodedCfgData.substring(0, 64);
		String encodedBlowfishStr = decodedCfgData.substring(64, decodedCfgData.length()); 
		// sha256Hex gives lowercase hex, so a hash prefix in uppercase does not match.
		if(encodedBlowfishStrHash.equals(sha256Hex(encodedBlowfishStr))){
			String decodedBlowfishStr = CryptoHelper.decrypt(encodedBlowfishStr);
			if(decodedBlowfishStr == null || decodedBlowfishStr.equals("")){
				return null;
			}
			if(validateCfgData(decodedBlowfishStr)){
				result = decodedBlowfishStr;
			}else{
				System.out.println("[VGuard-MFCheck] CheckPhase 2-4 error");
			}
		}else{
			System.out.println("[VGuard-MFCheck] CheckPhase 2-2 error");
			result = null;
		}

		return result;
	}

	private static boolean validateCfgData(String decodedCfgData){
		boolean result = false;
		
		int integrityCount = 0;
		String[] patternDataList = decodedCfgData.split("\r\n");
		
		if(patternDataList.length <= 7){
			return false;
		}
		if(!EngineManager.isMagicHeader(patternDataList[0])){
			return false;
		}
		
		for(int i =4; i<patternDataList.length ; i++){
			String[] parsedPatternData = patternDataList[i].split(",");
			if(parsedPatternData.length < 4 || !parsedPatternData[0].startsWith("dex")){
				result = false;
				integrityCount = -1;
				break;
			}
			
			if((parsedPatternData[0].equals("dexsym.zip") || parsedPatternData[0].equals("dexsky.dba"))) {
				integrityCount++;
			}
		}
		
		if(integrityCount !=2){
			//패턴 파일 해시 파일 무결성 실행 불능
			result = false;
		}
		else{

			//패턴 파일 확인됨
			result = true;
		}
		
		
		return result;
	}



	/**
	 * SHA-256 of the string's UTF-8 bytes as 64 lowercase hex characters; null if SHA-256 or UTF-8
	 * is not available.
	 */
	public static String sha256Hex(String strData){

		StringBuilder sb = new StringBuilder("");
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");

			byte[] encData;

			encData = md.digest(strData.getBytes("UTF-8"));

			for(int i =0 ; i<encData.length;i++){
				sb.append(Integer.toString((encData[i]&0xff)+0x100, 16).substring(1));
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		return sb.toString();
	}

	/**
	 * Closure-mode counterpart of processUpdate: files are fetched through downloadSigned over
	 * HTTPS and accepted on their signature rather than on a second hash check. Returns 1 on
	 * success, 2 when nothing was fetched, 0 on failure, -1 when the pre-update listing cannot be
	 * fetched, and -2 when an exception ends the walk.
	 */
	private int updateByMode(Context con, String key, int updateMode)
	{
		if(con == null) {
			return 0;
		}
		
		if(key == null || key.equals("")) {
			return 0;
		}

		BufferedReader in = null;
		String line = "";
		String errorMsg = "";
		int result = 1;
		
		int magicCount = 0;
		int integrityCount = 0;
		byte downloadCount = 0;
		
		ResultReporter reporter = new ResultReporter(con);
		
		try
		{
			
			if(updateMode == 88453) {
				System.err.println("[VGuard-MFCheck] CheckingPhase - PreUpdate");
				
				if(!checkCfgFile(88457, key)) {
					System.out.println("[ERROR] POS 10, Download with Signature to dexpcfg failed");
					
					Toast.makeText(con.getApplicationContext(), "[ERROR] POS 10, Download with Signature to dexpcfg failed", Toast.LENGTH_SHORT).show();
					
					return -1;
				}
				Log.d("Precfg파일 다운로드", "완료");
				in = new BufferedReader(new FileReader(dataDir+preCfgName));
				
			}else if(updateMode == 88454){
				System.err.println("[VGuard-MFCheck] CheckingPhase - Update");
				
				if(!checkCfgFile(88455, key)) {
					return 0;
				}
				Log.d("cfg파일 다운로드", "완료");
				in = new BufferedReader(new FileReader(dataDir+cfgZipName));
				
			}else{
				System.out.println("Update Mode value is invalid");
				return 0;
			}
			
			for(int n=0; n<4; n++) {
				line = in.readLine();
				if(n==0 && EngineManager.isMagicHeader(line)){
					magicCount++;
				}
				
			}
			
			while ((line = in.readLine()) != null)
			{
				String[] fileInfo = line.split(",");

				if(fileInfo.length < 4 || !fileInfo[0].startsWith("dex")){
					result = 0;
					break;
				}

				if(fileInfo.length >= 4 && (fileInfo[0].equals(symZipName) || fileInfo[0].equals(dbaName))) {
					integrityCount++;
				}

				if( shouldDownload(updateMode, fileInfo[0], false) )
				{
					// 파일 이름확인
					String filename = fileInfo[0];

					// Of the engine records only this device's current engine is fetched; it is
					// checked locally under the name from getDefaultEngineName, while
					// downloadSigned still requests and saves the record's own name.
					if(EngineManager.isEngineFileName(filename)) {
						if(!EngineManager.isCurrentEngineFile(filename)) {
							continue;
						}
						filename = EngineManager.getDefaultEngineName(fileInfo[0]);
					}

					// A missing file is fetched with no hash check; an existing one is fetched
					// again only when its SHA-256 differs from the record.
					if( !(new File(dataDir+filename)).exists() ){
						downloadCount++;
						if(!downloadSigned(fileInfo[0], key)) {
							if(!downloadSigned(fileInfo[0], key)){
								result = 0;
								errorMsg = "Download "+fileInfo[0]+" Error!";
							}
						}
					}
					
					else
					{
						// 파일 해쉬값 비교
						String fileHash = computeFileHash(dataDir+filename, "SHA-256");

						if(fileInfo[3] != null && !fileInfo[3].equals(fileHash)) {
							downloadCount++;
							if(!downloadSigned(fileInfo[0], key)) {
								if(!downloadSigned(fileInfo[0], key)){
									result = 0;
									errorMsg = "Different"+fileInfo[0]+"SHA Error!";
								}
							}
						}
					}
				}
			}

			dataDir = con.getApplicationInfo().dataDir+"/";
			
			//SDK 업데이트시만 result 결과 리포트
			if(updateMode == 88454 && (result==0 || downloadCount != 0))
			{
				reporter.reportResult(result, key, machineId, packageName, result == 0 ? errorMsg : "SUCC");
			}
		}
		catch (MalformedURLException e) {
			System.out.println("update err 1");
			result = -2;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		}
		catch (FileNotFoundException e) {
			System.out.println("update err 2");
			result = -2;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		}
		catch (IOException e) {
			System.out.println("update err 3");
			result = -2;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
			System.out.println("update err 4");
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
			result = -2;
		}
		finally
		{
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					System.out.println("update err 5");
					e.printStackTrace();
				}
			}
		}

		// In pre-update mode the plain listing is removed whatever the result.
		if(updateMode == 88453){
			File localprecfg = new File(dataDir+preCfgName);
			if(localprecfg.exists()){
				localprecfg.delete();
			}
		}
		
		try{			
			if(updateMode == 88454 && result == 1){
				VersionChecker version = new VersionChecker(con);
				String ver = version.fetchVersion(false);
				if(!ver.startsWith("*")){
					writeVersionFile(ver);
				}
			}
		}catch(Exception e){System.out.println("Version Write error");}		

		// 다운로드된 ABI별 엔진 파일을 dexsky.dba/dbx 이름으로 복사
		if(result != 0 && downloadCount != 0)
		{
			String downloadedDBAFor64 = dataDir+EngineManager.getAbiEdexName();
			String downloadedDBXFor64 = dataDir+EngineManager.getAbiCdexName();
			
			String copyToDBA = dataDir+dbaName;
			String copyToDBX = dataDir+dbxName;
			
			int copyResultDBA = -1;
			int copyResultDBX = -1;

			if((new File(downloadedDBAFor64)).exists()) {
				if(!downloadedDBAFor64.equals(copyToDBA)) {
					copyResultDBA = copyFile(downloadedDBAFor64, copyToDBA);
				}
			}
			
			if((new File(downloadedDBXFor64)).exists()) {
				if(!downloadedDBXFor64.equals(copyToDBX)) {
					copyResultDBX = copyFile(downloadedDBXFor64, copyToDBX);
				}
			}
			
			System.err.println("Filecopy Engine1 result "+Integer.toString(copyResultDBA));
			System.err.println("Filecopy Engine2 result "+Integer.toString(copyResultDBX));
			
			if(copyResultDBA == 0 || copyResultDBX == 0)
			{
				return 0;
			}
		}
		
		// Here 2 needs result to be exactly 1, so -2 with nothing downloaded stays -2.
		if(result == 1 && downloadCount == 0){
			return 2;
		}
		
		
		return result;
	}
	
	/**
	 * Fetches a file from the HTTPS closure server with the same headers as requestFile. The
	 * response starts with a 256-byte signature, and only the bytes after it are saved;
	 * verifySignature then checks the saved file. Returns false for empty arguments, a short
	 * signature, an I/O error or a failed verification.
	 */
	public boolean downloadSigned(String filename, String key) throws KeyManagementException, UnrecoverableKeyException,
	NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException{

		byte[] signature = new byte[256];

		if(filename == null || filename.equals("")) {
			System.err.println("[VG Download with Signature] : Download file failed, filename is null");
			return false;
		}

		if(key == null || key.equals("")) {
			return false;
		}

		HttpsURLConnection conn = null;
		FileOutputStream fileOut = null;
		InputStream in = null;

		URL url = null;

		try
		{
			url = new URL(httpsClosureUrl);
			
			conn = (HttpsURLConnection)url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Expires","0");

			conn.setInstanceFollowRedirects( true );
			conn.setRequestProperty("Connection","close");
			conn.setRequestProperty("KEY", CryptoHelper.encode(key));

			String cfgName = filename;
			// As in requestFile, the encoded pre-update name is requested as the encoded
			// full-listing name but saved under the requested name.
			if(filename.equals(CryptoHelper.toName(preCfgFileNameKey))){
				cfgName = CryptoHelper.toName(cfgFileNameKey);
			}
			conn.setRequestProperty("FILE", CryptoHelper.encode(cfgName));
			
			conn.setRequestProperty("MID", CryptoHelper.encode(machineId));
			conn.setRequestProperty("PKG", CryptoHelper.encode(packageName));

			OutputStream out = conn.getOutputStream();
			out.write(CryptoHelper.encode(machineId).getBytes());
			out.flush();
			out.close();

			fileOut = new FileOutputStream(new File(dataDir+filename));
			in = conn.getInputStream();

			// 응답 앞 256바이트는 파일 서명
			int signatureRead = 0;
			int totalSignatureRead = 0;
			
			// One read may return fewer bytes, so a second read fills the rest. Example: 200 bytes
			// come first, then up to 56 more at offset 200; if the total is still below 256 the
			// signature is dropped.
			signatureRead = in.read(signature, 0, 256);
			totalSignatureRead = signatureRead;
			if(signatureRead != 256 && signatureRead < 256){
				int tempCnt = signatureRead;
				signatureRead = in.read(signature, tempCnt, 256-tempCnt);
				totalSignatureRead = tempCnt + signatureRead;
			}
			
			if(totalSignatureRead != 256){
				System.out.println("[VG Download with Signature] : Signature Checking Failed");
				// Uses the context field, so this path needs an instance made with a Context.
				Toast.makeText(context.getApplicationContext(), "[VG Download with Signature] : Signature Checking Failed", Toast.LENGTH_SHORT).show();
				conn.disconnect();

				fileOut.close();
				in.close();
				signature = null;
			}else{
				System.out.println("[VG Download with Signature] : Signature Checking Success");
			}
				

			// With a null signature the body is not read, so the file opened above stays empty.
			if(signature != null){
				byte[] buffer = new byte[8192];
				int len1 = 0;
				while((len1 = in.read(buffer)) != -1)
				{
					fileOut.write(buffer, 0, len1);
					fileOut.flush();
				}
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			signature = null;
		}
		catch (IOException e) {
			e.printStackTrace();
			signature = null;
		}
		finally
		{
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {}
				fileOut = null;
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
				in = null;
			}
		}

		boolean verifyResult;
		// An exception above also nulls the signature, so every failure ends here as false and any
		// partial file stays on disk.
		if(signature != null){
			verifyResult = verifySignature(dataDir+filename, signature);
			System.out.println("[VG DOWNLOAD VERIFY RESULT] ["+filename+"] = "+ verifyResult);
			return verifyResult;
		}
		System.out.println("[VG DOWNLOAD VERIFY RESULT] ["+filename+"] = "+"Signature is Invalid");
		return false;
		
	}
	
	/**
	 * Reads the certificate file as text lines rejoined with "\n", parses it as X.509 with
	 * CertificateFactory and keeps its public key in publicKey. Read and parse errors go up to
	 * verifySignature, which turns them into false.
	 */
	private void loadPublicKey(File publicKeyFile) throws NoSuchAlgorithmException, IOException, InvalidKeySpecException, CertificateException{

		BufferedReader br = new BufferedReader(new FileReader(publicKeyFile));
		StringBuilder sb = new StringBuilder();

		String line;

		while ((line = br.readLine()) != null) {
			sb.append(line + "\n");
		}

		br.close();

		String certificateString = sb.toString() ;

		ByteArrayInputStream derInputStream = null;
		try{

			derInputStream = new ByteArrayInputStream(certificateString.getBytes());
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

			X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);

			publicKey = cert.getPublicKey();

		}finally{
			if(derInputStream != null)
				derInputStream.close();
		}

	}

	/**
	 * Streams the file in 1 KB blocks into a Signature for signAlgorithm, set up with the cached
	 * key, and checks the 256-byte signature against it. Returns false on a mismatch or any caught
	 * error.
	 */
	private boolean verifySignature(String targetFilePath, byte[] signature){

		boolean result = true;
		FileInputStream fis = null;

		try {
			
			if (publicKey == null){
				loadPublicKey(new File(dataDir+pubZipName));
				if(publicKey == null){
					System.out.println("[VG VerifyFile] Error Pos 1");
					return false;
				}
			}
			
			fis = new FileInputStream(new File(targetFilePath));
			byte[] dataBytes = new byte[1024];

			int read = 0; 				
			Signature sig = Signature.getInstance(signAlgorithm);
			sig.initVerify(publicKey);

			while ((read = fis.read(dataBytes)) != -1) {
				sig.update(dataBytes, 0, read);
			}

			if(!sig.verify(signature)){
				System.out.println("[VG VerifyFile] Verify Result Invalid");
				result = false;
			}else{
				System.out.println("[VG VerifyFile] Verify Result Success");
				result = true;
			}

			
		} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IOException e) {
			System.out.println("[VG VerifyFile] Error Pos 2");
			result = false;
		}catch (CertificateException e){
			System.out.println("[VG VerifyFile] Error Pos 3");
			result = false;
		}catch(InvalidKeySpecException e){
			System.out.println("[VG VerifyFile] Error Pos 4");
			result = false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

		return result;
	}

	/**
	 * Pre-update without installing the certificate: preUpdateCheck fetches the engine files
	 * through downloadFile with opt true and checks them by SHA-256 instead of a signature.
	 * Results map as in runPreUpdate: negative values pass through, 0 stays 0, and 1 and 2 both
	 * become 1.
	 */
	public int preUpdateDownload(Context context, String key){
		if (context == null) {
			return 0;
		}
		if (key == null || key.equals("")) {
			return 0;
		}
		int preupdateResult = 1;
		if (machineId == null || machineId.length() == 0) {
			machineId = buildMachineId(context);
		}
		dataDir = context.getApplicationInfo().dataDir+"/";

		if(VGuard.hostAppname.equals("SDK")) {
			packageName = context.getApplicationContext().getPackageName();
		}else{
			packageName = VGuard.hostAppname;
		}

		int preupdateDownloadResult = preUpdateCheck(context, key, 88453);

		if(preupdateDownloadResult < 0){
			System.out.println("[VG PreUpdate] Error pos3 by "+preupdateDownloadResult);
			return preupdateDownloadResult;
		}
		else if(preupdateDownloadResult == 0){
			preupdateResult = 0;
			System.out.println("[VG PreUpdate] Error pos3 by "+preupdateDownloadResult);
		}
		else if(preupdateDownloadResult == 1){
			preupdateResult = 1;
			System.out.println("[VG PreUpdate] Pre-Update Success");
		}else{
			preupdateResult = 1;
			System.out.println("[VG PreUpdate] Pre-Update Last Version");
		}

		return preupdateResult;

	}
	
	/**
	 * Handles only mode 88453. It gets the listing through checkCfgFile 88456 and returns -1 when
	 * that fails, or 0 for any other mode. Every fetched file goes through verifyDownloadHash,
	 * which deletes it on a mismatch, so a bad download is not taken as present on the next run.
	 */
	private int preUpdateCheck(Context con, String key, int updateMode){
		
		if(con == null) {
			return 0;
		}
		
		if(key == null || key.equals("")) {
			return 0;
		}

		BufferedReader in = null;
		String line = "";
		String errorMsg = "";
		int result = 1;
		
		int magicCount = 0;
		int integrityCount = 0;
		byte downloadCount = 0;
		
		ResultReporter reporter = new ResultReporter(con);
		
		try
		{
			
			if(updateMode == 88453) {
				System.err.println("[VGuard-MFCheck] CheckingPhase - PreUpdate");
				
				if(!checkCfgFile(88456, key)) {
					System.out.println("[ERROR] POS 10, Download dexpcfg failed");
					
					Toast.makeText(con.getApplicationContext(), "[ERROR] POS 10, Download with Signature to dexpcfg failed", Toast.LENGTH_SHORT).show();
					
					return -1;
				}
				Log.d("Precfg파일 다운로드", "완료");
				in = new BufferedReader(new FileReader(dataDir+preCfgName));
				
			}else{
				System.out.println("Update Mode value is invalid");
				return 0;
			}
			
			for(int n=0; n<4; n++) {
				line = in.readLine();
				if(n==0 && EngineManager.isMagicHeader(line)){
					magicCount++;
				}
				
			}
			
			while ((line = in.readLine()) != null)
			{
				String[] fileInfo = line.split(",");

				if(fileInfo.length < 4 || !fileInfo[0].startsWith("dex")){
					result = 0;
					break;
				}

				if(fileInfo.length >= 4 && (fileInfo[0].equals(symZipName) || fileInfo[0].equals(dbaName))) {
					integrityCount++;
				}

				if( shouldDownload(updateMode, fileInfo[0], false) ){
					// 파일 이름확인
					String filename = fileInfo[0];

					if(EngineManager.isEngineFileName(filename)) {
						if(!EngineManager.isCurrentEngineFile(filename)) {
							continue;
						}
						filename = EngineManager.getDefaultEngineName(fileInfo[0]);
					}

					if( !(new File(dataDir+filename)).exists() ){
						downloadCount++;
						// opt true means plain HTTP: to the closure server in closure mode and to
						// the main server otherwise.
						if(!downloadFile(fileInfo[0], key, true)) {
							if(!downloadFile(fileInfo[0], key, true)){
								result = 0;
								errorMsg = "Download "+fileInfo[0]+" Error!";
							}
						}
						if(!verifyDownloadHash(fileInfo)) {
							result = 0;
							errorMsg = "Different "+fileInfo[0]+"SHA-256 Error!";
						}
					}
					
					else
					{
						// 파일 해쉬값 비교
						String fileHash = computeFileHash(dataDir+filename, "SHA-256");
						if(fileInfo[3] != null && !fileInfo[3].equals(fileHash)) {
							downloadCount++;
							if(!downloadFile(fileInfo[0], key, true)) {
								if(!downloadFile(fileInfo[0], key, true)){
									result = 0;
									errorMsg = "Different"+fileInfo[0]+"SHA Error!";
								}
							}
							if(!verifyDownloadHash(fileInfo)) {
								result = 0;
								errorMsg = "Different "+fileInfo[0]+"SHA-256 Error!";
							}
						}
					}
				}
			}

			dataDir = con.getApplicationInfo().dataDir+"/";
			
			//SDK 업데이트시만 result 결과 리포트
			if(updateMode == 88454 && (result==0 || downloadCount != 0))
			{
				reporter.reportResult(result, key, machineId, packageName, result == 0 ? errorMsg : "SUCC");
			}
		}
		catch (MalformedURLException e) {
			System.out.println("update err 1");
			result = -2;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		}
		catch (FileNotFoundException e) {
			System.out.println("update err 2");
			result = -2;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		}
		catch (IOException e) {
			System.out.println("update err 3");
			result = -2;
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
			System.out.println("update err 4");
			if(updateMode == 88454)reporter.reportResult(result, key, machineId, packageName, ":"+e.getMessage());
			result = -2;
		}
		finally
		{
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					System.out.println("update err 5");
					e.printStackTrace();
				}
			}
		}

		if(updateMode == 88453){
			File localprecfg = new File(dataDir+preCfgName);
			if(localprecfg.exists()){
				localprecfg.delete();
			}
		}
		
		try{			
			if(updateMode == 88454 && result == 1){
				VersionChecker version = new VersionChecker(con);
				String ver = version.fetchVersion(false);
				if(!ver.startsWith("*")){
					writeVersionFile(ver);
				}
			}
		}catch(Exception e){System.out.println("Version Write error");}		

		// 다운로드된 ABI별 엔진 파일을 dexsky.dba/dbx 이름으로 복사
		if(result != 0 && downloadCount != 0)
		{
			String downloadedDBAFor64 = dataDir+EngineManager.getAbiEdexName();
			String downloadedDBXFor64 = dataDir+EngineManager.getAbiCdexName();
			
			String copyToDBA = dataDir+dbaName;
			String copyToDBX = dataDir+dbxName;
			
			int copyResultDBA = -1;
			int copyResultDBX = -1;

			if((new File(downloadedDBAFor64)).exists()) {
				if(!downloadedDBAFor64.equals(copyToDBA)) {
					copyResultDBA = copyFile(downloadedDBAFor64, copyToDBA);
				}
			}
			
			if((new File(downloadedDBXFor64)).exists()) {
				if(!downloadedDBXFor64.equals(copyToDBX)) {
					copyResultDBX = copyFile(downloadedDBXFor64, copyToDBX);
				}
			}
			
			System.err.println("Filecopy Engine1 result "+Integer.toString(copyResultDBA));
			System.err.println("Filecopy Engine2 result "+Integer.toString(copyResultDBX));
			
			if(copyResultDBA == 0 || copyResultDBX == 0)
			{
				return 0;
			}
		}
		
		if(result == 1 && downloadCount == 0){
			return 2;
		}
		
		
		return result;
	}

	// A downloaded file whose SHA-256 differs from its cfg record is deleted.
	private boolean verifyDownloadHash(String[] fileInfo){
		// A null recorded hash counts as a match; the record's own name, not a mapped engine name,
		// is hashed and deleted.
		if(fileInfo[3] == null || fileInfo[3].equals(computeFileHash(dataDir+fileInfo[0], "SHA-256"))) {
			return true;
		}
		new File(dataDir+fileInfo[0]).delete();
		return false;
	}

}
