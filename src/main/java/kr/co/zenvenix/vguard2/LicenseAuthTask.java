/*
 * Runs a background license check: it asks an updater whether the configured auth key is ready,
 * loads a server certificate from a file in the app data directory, then performs a three-request
 * exchange with the license server and records the outcome in SettingsStore. Each exchange fetches
 * a cookie and a JSON base code, decodes that code, sends it back with the cookie, then posts an
 * XML body carrying an encrypted device string, package name and app label. Below API 9 the Apache
 * HttpClient path with a per-client trust store is used; later levels install a process-wide
 * default socket factory for HttpsURLConnection. The static certificate field is written by
 * doInBackground and read by both trust-setup helpers, so it must be loaded before either runs.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask with untyped Object parameters and result; doInBackground always returns null, so
 * the outcome is visible only through the SettingsStore flags the authorize methods write.
 */
class LicenseAuthTask extends AsyncTask{
	private Context context;
	/**
	 * Set from checkAuthKey in doInBackground and read only there to decide whether to continue.
	 */
	private boolean authorized = false;
	
	/**
	 * First endpoint, whose response supplies the Set-Cookie value and the JSON holding baseCode;
	 * all three URLs are decrypted once when the class is initialised.
	 */
	private static String cookieUrl    = CryptoHelper.decrypt("85a461930c8d68cd61e7fb841893a31d0ae0ec2d9f40842d4b69a8a9f8d2284bef724c519d9f17869bf9df402a751b8ad0507ffb0c546b2ada87bdad57c2cb72");

	/**
	 * Second endpoint, called with the decoded base code and the cookie; its response body is only
	 * read or logged.
	 */
	private static String baseCodeUrl  = CryptoHelper.decrypt("85a461930c8d68cd61e7fb841893a31d0ae0ec2d9f40842d4b69a8a9f8d2284b4a4d9203e338124c4cc26a874bed7f3f610371cb42caec4883a9c6bbd543eb03");
	
	/**
	 * Endpoint receiving the XML device-info POST and returning the JSON with result and
	 * licenseKey.
	 */
	private static String authUrl      = CryptoHelper.decrypt("85a461564acbb34b8155f53164a70b63fa1440804fb29e34356e404ba440ad199a8033414ab282ffc48e5de812468061411c6f8f599e0032667c7fbeb931c144");
	
	/**
	 * Server certificate read from dexPubFileName
	 */
	private static String certificate  = "";

	/**
	 * Looked up directly under the app's data directory and read line by line as text before being
	 * parsed as an X.509 certificate.
	 */
	private static String dexPubFileName    = "dexpub.zip";	
	
	/**
	 * The context is kept for the data-directory path, the updater, the device identifier and
	 * native engine loading.
	 */
	public LicenseAuthTask(Context context){
		this.context = context;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	/**
	 * Checks the auth key, reads the server certificate from dexpub.zip and authorizes the license.
	 */
	protected Object doInBackground(Object... arg0) {
		
		BufferedReader br = null;
		try{
			// Stops the flow unless the updater reports ready; in that case nothing is read, sent
			// or stored.
			this.authorized = checkAuthKey(context, VGuard.AuthKey);
			if(this.authorized){
				File keyFile = new File(context.getApplicationInfo().dataDir + "/" + dexPubFileName);
				br = new BufferedReader(new FileReader(keyFile));
				
				// Read Certificate
				String line;
				StringBuilder sb = new StringBuilder();
				// readLine strips line terminators, so each line is re-terminated with a newline
				// to keep the line boundaries of the certificate text.
				while ((line = br.readLine()) != null) {
					sb.append(line+"\n");
				}
				
				br.close();
				// Stored in the static field so that installCertificate calls and createHttpClient
				// see it; a later task run overwrites it.
				certificate = sb.toString();

				
				// Call Authorize
				if(Build.VERSION.SDK_INT < 9){
					System.out.println("Start Authrizing for Previous Gingerbread");
					authorizeLegacy(context);
				} else {
					System.out.println("Start Authrizing for After Gingerbread");
					authorizeOnline(context); // Authrize
				}
			} else {
				// Auth Key Error	
				System.out.println("license authorizing InvalidPubKeyException");
			}
		} catch(MalformedURLException e){
			// Each listed checked exception and NullPointerException is only logged; other runtime
			// exceptions are not caught and leave doInBackground.
			System.out.println("license authrizing MalformedURLException");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("license authrizing IOException");
			e.printStackTrace();
		}  catch (JSONException e) {
			System.out.println("license authrizing JSONException");
			e.printStackTrace();
		} catch(NullPointerException e){
			System.out.println("license authrizing NullPointerException");
			e.printStackTrace();
		} catch (URISyntaxException e) {			
			System.out.println("license authrizing URISyntaxException");
			e.printStackTrace();
		} catch (KeyManagementException e) {	
			System.out.println("license authrizing KeyManagementException");
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {			
			System.out.println("license authrizing UnrecoverableKeyException");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {			
			System.out.println("license authrizing NoSuchalgorithmException");
			e.printStackTrace();
		} catch (KeyStoreException e) {			
			System.out.println("license authrizing KeyStoreException");
			e.printStackTrace();
		} catch (CertificateException e) {	
			System.out.println("license authrizing CertificateException");
			e.printStackTrace();
		}
		finally{
			// Closes the reader when an exception left it open; a failure to close is only logged.
			if (br != null){
				try {
					br.close();
				} catch (IOException e) {
					System.out.println("license authrizing IOException");
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true when the updater reports a valid public key for the auth key.
	 */
	private boolean checkAuthKey(Context context, String authKey) {
		
		// Any value from checkPreCfg other than 1, for example 0 or -1, gives false.
		boolean result = false;
		
		// Constructed with the task's stored context while checkPreCfg gets the parameter;
		// doInBackground passes the same object for both.
		VGuardUpdater pubDownload = new VGuardUpdater(this.context);
		int isReadyForValidPubkey = pubDownload.checkPreCfg(context, authKey);
		
		if(isReadyForValidPubkey == 1){
			result = true;
		}
		
		return result;
	}
	
	/** Online version of Authorize
	 * android gingerbread(2.3, API 9) version onward
	 * 
	 * @param mContext
	 */
	private boolean authorizeOnline(Context mContext) throws MalformedURLException, IOException, JSONException,
			NullPointerException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
		
		// param check
		if(mContext == null){
			// A null context returns false before any trust setup or network call.
			System.err.println("Can't process Authrizing License, return false");
			return false;
		}

		// Service v1 (GET)
		int len = 0;
		// str, cookie and strbaseCode start empty, so a failed first request leaves str empty and
		// new JSONObject below throws JSONException up to doInBackground.
		String str = "";
		String cookie = "";
		String strbaseCode = "";
		URL u;
		HttpsURLConnection c = null;
		InputStream in = null;
		
		// Replaces the process-wide default SSL socket factory with one whose trust managers use
		// only the loaded certificate, so every HttpsURLConnection opened afterwards validates
		// against it.
		installCertificate(certificate); // from here, set InfraAuth's certificate
		
		try {
			u = new URL(cookieUrl);
			c = (HttpsURLConnection) u.openConnection();
			
			// connection param setting
			c.setRequestMethod("GET");
			// Each of the three requests uses a 3-second connect timeout and a 3-second read
			// timeout.
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			c.setRequestProperty("Connection", "close");
			c.setRequestProperty("Cache-Control", "no-cache");
			c.connect();
			
			//----- HEADER START -----//
			Map<String,List<String>> m = c.getHeaderFields();
			// When several Set-Cookie values arrive only the last one is kept; with none, cookie
			// stays empty.
			if(m.containsKey("Set-Cookie")){	
				Collection<String> col = m.get("Set-Cookie");
				Iterator<String> i = col.iterator();
				while(i.hasNext()) {
					cookie = (String)i.next();
				}
			}
			in = c.getInputStream(); // response			
			//----- HEADER END -----//
			
			//----- RESPONSE START -----//
			byte buffer[] = new byte[8192];
			
			while ( (len = in.read(buffer)) != -1 ) {
				str = new String(buffer, "UTF-8");
			}
			
			//----- RESPONSE END -----//
		} catch (Exception e) {
			// Any failure of this request is printed and swallowed rather than thrown.
			e.printStackTrace();
			
		} finally {
			if (c != null)   c.disconnect();
			// Closed after disconnect; an IOException from close propagates to the caller.
			if (in != null)		in.close();
		}

		// Service v2 (JSON)
		JSONObject Jreturn = new JSONObject(str);
		
		// getString throws JSONException when baseCode is absent.
		strbaseCode = Jreturn.getString("baseCode");
		
		// The decoded value is sent as the Infra-Auth header on both the second request and the
		// POST.
		strbaseCode = CertificateLoader.decodeBaseCode(strbaseCode);
		
		try {
			u = new URL(baseCodeUrl);
			c = (HttpsURLConnection) u.openConnection();
			
			// connection param setting
			c.setRequestMethod("GET");
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			
			c.setRequestProperty("Infra-Auth", strbaseCode);
			// The cookie is wrapped in square brackets, so a value abc is sent as [abc]; the POST
			// and the legacy path use the same form.
			c.setRequestProperty("Cookie", "["+cookie+"]");
			c.setRequestProperty("Connection", "close");
			
			in = c.getInputStream();
			
			byte buffer[] = new byte[8192];
			// The body of this second response is read into str but not used afterwards.
			str = "";
			while ( (len = in.read(buffer)) != -1 ) {
				str = new String(buffer, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (c != null) {
				c.disconnect();
				c = null;
			}
			
			if (in != null)		in.close();
		}

		// Reinstalls the default factory from the same certificate field before the POST.
		installCertificate(certificate); // from here, set InfraAuth's certificate
		
		String strReturn = "";
		StringBuilder Data = new StringBuilder();
		// This try has only a finally, so failures of the POST propagate as exceptions instead of
		// being swallowed like the two earlier requests.
		try {
			u = new URL(authUrl);
			c = (HttpsURLConnection) u.openConnection();
			
			// connection param setting
			c.setRequestMethod("POST");
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			
			c.setDoOutput(true);
			c.setRequestProperty("Infra-Auth", strbaseCode);
			c.setRequestProperty("Cookie", "["+cookie+"]");
			c.setRequestProperty("Content-Type", "application/xml");
			c.setRequestProperty("Connection", "close");
			
			// setDefaultUseCaches sets the default for URLConnections created later, not only for
			// this connection.
			c.setDefaultUseCaches(false); 
			c.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate"); 
			c.setRequestProperty("Pragma", "no-cache"); 
			c.setRequestProperty("Expires", "0"); 
			
			// package name and app name 
			String packageName = mContext.getPackageName(); 
			// Stays "Unknown" when the package lookup fails.
			String appName = "Unknown"; 
			
			PackageManager pkManager = mContext.getPackageManager(); 
			
			try { 
				ApplicationInfo appInfo = pkManager.getApplicationInfo(packageName, 0); 
				appName = pkManager.getApplicationLabel(appInfo).toString();
				
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace(); } 			

			// add packageName, appName 
			Data.append("<deviceinfo><serialKey>") .append(encryptDeviceInfo()) .append("</serialKey>") 
				.append("<package_name>") .append(packageName) .append("</package_name>") 
				.append("<app_name>") .append(URLEncoder.encode(appName, "UTF-8")) .append("</app_name></deviceinfo>"); 
			
			// The app label is URL-encoded, so a space becomes +, while the package name and the
			// encrypted serial are inserted as they are; getBytes uses the platform default
			// charset.
			OutputStream out = c.getOutputStream();
			out.write(Data.toString().getBytes());
			out.close();
			
			in = c.getInputStream();
			byte buffer[] = new byte[8192];
			
			
			while ( (len = in.read(buffer)) != -1  ) {
				// Decodes only the len bytes filled by each read, and each read replaces the
				// previous strReturn.
				strReturn = new String(buffer, 0, len, "UTF-8");
			}
	
		} finally {
			if (c != null) {
				c.disconnect();
				c = null;
			}
			
			if (in != null)		in.close();
		}
		
		// A missing result or licenseKey field makes getString throw JSONException.
		Jreturn = new JSONObject(strReturn);
		
		String strResult = Jreturn.getString("result");
		System.out.println("server result = "+strResult);
		
		// Since getString throws instead of returning null, this block runs only when licenseKey
		// is present and non-empty; settings are saved only inside it.
		if(Jreturn.getString("licenseKey") != null && !Jreturn.getString("licenseKey").equals("")){
			// The license key is stored only for result 1000; other codes still update the
			// timestamp and serial flags.
			if(strResult.equals("1000")){
				SettingsStore.setLicenseKey(Jreturn.getString("licenseKey"));
			}
			// Timestamp in epoch milliseconds written as a decimal string.
			SettingsStore.setLastCheckAuth(Long.toString(new Date().getTime()));
			SettingsStore.setBuildSerialAuth(true);
			
			// On API 26 and later the getSerial auth flag is also recorded.
			if(Build.VERSION.SDK_INT >= 26){
				SettingsStore.setAuthByGetSerial(true);
			}
			
			// 4201 is only logged, 4202 sets the expire flag, 4000 sets the over flag and 1000
			// clears both.
			if(strResult.equals("4201")){
				System.out.println("ERROR License info : INVALID");
			} else if(strResult.equals("4202")){
				SettingsStore.setLicenseExpire(true);
				System.out.println("ERROR License info : EXPIRED");
			} else if(strResult.equals("4000")){
				SettingsStore.setLicenseOver(true);
				System.out.println("ERROR License info : COUNTOVER");
			} else if(strResult.equals("1000")){ // license auth succeed
				SettingsStore.setLicenseOver(false);
				SettingsStore.setLicenseExpire(false);
			}
			SettingsStore.saveSettings(mContext); 
		}
		
		// Returns false for 3000, 4101, 4201 and 7000 and true for any other code, including 4202
		// and 4000; 4101 also marks the license invalid and saves, even when the block above did
		// not run.
		if(strResult.equals("3000")){
			System.out.println("Wrong serial key || Server exception");
			return false;
		}else if(strResult.equals("4101")){ // wrong license key
			System.out.println("Wrong license key");
			SettingsStore.setLicenseInvalid(true);
			SettingsStore.saveSettings(mContext); 
			return false;
		}else if(strResult.equals("4201")){ // wrong expired date
			System.out.println("wrong expired date");
			return false;
		} else if(strResult.equals("7000")){
			System.out.println("Auth failed");
			return false;
		}
		
		//Service v2(JSON type) end
		
		System.out.println("license authrizing complete");
		return true;
	}
	
	/** Legacy version of Authorize
	 * 
	 * Android below gingerbread(2.3, API 9)
	 * @param mContext
	 */
	private boolean authorizeLegacy(Context mContext) throws MalformedURLException, IOException, JSONException,
			NullPointerException, URISyntaxException {
		
		// Param check
		if(mContext == null){
			System.err.println("Can't process Authrizing License, return false");
			return false;
		}

		// Service v1
		String str = "";
		String cookie = "";
		String strbaseCode = "";
		
		// A decrypted URL that is not a valid URI throws URISyntaxException.
		URI u = new URI(cookieUrl);
		
		// Each of the three requests builds a fresh client from the static certificate.
		HttpClient httpclient = createHttpClient();
		
		HttpGet httpget = new HttpGet();
		httpget.setURI(u);
		
		// execute throws IOException on network failure; getLastHeader returns null when no
		// Set-Cookie header arrives, which produces a NullPointerException that doInBackground
		// logs.
		HttpResponse response = httpclient.execute(httpget);
		
		// Store Cookie
		cookie = response.getLastHeader("Set-Cookie").getValue();

		// Read Response
		str = EntityUtils.toString(response.getEntity(), "UTF-8");
		System.out.println("v1 response = "+str);

		
		//Service v2

		// Parsing
		JSONObject Jreturn = new JSONObject(str);
		
		// Same decode step as the online path, so both paths send the same kind of header value.
		strbaseCode = Jreturn.getString("baseCode");
		
		strbaseCode = CertificateLoader.decodeBaseCode(strbaseCode);
		
		str = "";

		u = new URI(baseCodeUrl);
		httpclient = createHttpClient();	

		httpget = new HttpGet();		
		httpget.setURI(u);
		httpget.setHeader("Infra-Auth", strbaseCode);
		httpget.setHeader("Cookie", "["+cookie+"]");
		
		// No explicit timeouts are set here and no exception is swallowed, so any failure
		// propagates.
		response = httpclient.execute(httpget);
		
		// Read Response
		str = EntityUtils.toString(response.getEntity(), "UTF-8");
		
		System.out.println("v2 response = "+str);
		
		//Service v3 Authrize (JSON)
		
		String strReturn = "";
		
		u = new URI(authUrl);
		httpclient = createHttpClient();
		
		//Http Post setting
		HttpPost httppost = new HttpPost();
		httppost.setURI(u);
		httppost.setHeader("Infra-Auth", strbaseCode);
		httppost.setHeader("Cookie", "["+cookie+"]");
		httppost.setHeader("Content-Type", "application/xml");
		
		
		// package name and app name 
		String packageName = mContext.getPackageName(); 
		String appName = "Unknown";
		PackageManager pkManager = mContext.getPackageManager(); 
		
		try { 
			ApplicationInfo appInfo = pkManager.getApplicationInfo(packageName, 0); 
			appName = pkManager.getApplicationLabel(appInfo).toString(); 
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace(); 
		}
		
		//Raw string data
		StringBuilder Data = new StringBuilder();
		// The app label is inserted without URL encoding here, unlike the online path.
		Data.append("<deviceinfo><serialKey>")
			.append(encryptDeviceInfo())
			.append("</serialKey>")
			.append("<package_name>")
			.append(packageName)
			.append("</package_name>")
			.append("<app_name>")
			.append(appName)
			.append("</app_name></deviceinfo>");
		
		// Body bytes use the platform default charset.
		httppost.setEntity(new ByteArrayEntity(Data.toString().getBytes()));
		response = httpclient.execute(httppost);
		strReturn = EntityUtils.toString(response.getEntity(), "UTF-8");
		
		Jreturn = new JSONObject(strReturn);
		
		String strResult = Jreturn.getString("result");
		
		if(Jreturn.getString("licenseKey") != null && !Jreturn.getString("licenseKey").equals("")){
			
			if(strResult.equals("1000")){ // license auth succeed
				SettingsStore.setLicenseKey(Jreturn.getString("licenseKey"));
			}
			
			SettingsStore.setLastCheckAuth(Long.toString(new Date().getTime()));
			SettingsStore.setBuildSerialAuth(true);
			
			if(Build.VERSION.SDK_INT >= 26){
				SettingsStore.setAuthByGetSerial(true);
			}
			
			if(strResult.equals("4201")){
				System.out.println("ERROR License info : INVALID");
			} else if(strResult.equals("4202")){
				SettingsStore.setLicenseExpire(true);
				System.out.println("ERROR License info : EXPIRED");
			} else if(strResult.equals("4000")){
				SettingsStore.setLicenseOver(true);
				System.out.println("ERROR License info : COUNTOVER");
			} else if(strResult.equals("1000")){
				SettingsStore.setLicenseOver(false);
				SettingsStore.setLicenseExpire(false);
			}		
			// This path clears the invalid flag whenever licenseKey is non-empty, before a 4101
			// result below may set it again.
			SettingsStore.setLicenseInvalid(false);
			SettingsStore.saveSettings(mContext); 
		}
		
		// Result codes map to return values and flags the same way as in the online path.
		if(strResult.equals("3000")){
			System.out.println("Wrong serial key || Server exception");
			return false;
		}else if(strResult.equals("4101")){ // wrong license key
			System.out.println("Wrong license key");
			SettingsStore.setLicenseInvalid(true);
			SettingsStore.saveSettings(mContext);
			return false;
		}else if(strResult.equals("4201")){ // wrong expired date
			System.out.println("wrong expired date");
			return false;	
		} else if(strResult.equals("7000")){
			System.out.println("Auth failed");
			return false;
		}
		//Service v3 Authrize end
		
		System.out.println("license authrizing complete");
		return true;
	}
	
	
	/**
	 * 기존 gingerbread의 경우 사용
	 */
	private static HttpClient createHttpClient() {
		
		// Builds an in-memory trust store holding only the certificate, registers it for https on
		// port 443 and plain sockets on port 80, and configures HTTP/1.0 with UTF-8 content
		// charset.
		try {
			// Create an input stream over the certificate text
			ByteArrayInputStream derInputStream = new ByteArrayInputStream(certificate.getBytes());
			// Get a certificate factory for the "X.509" type
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			// Generate the certificate
			X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
			// Create an alias for the certificate that is based on the subject name
			String alias = cert.getSubjectX500Principal().getName();
			// Create an empty or in memory java key store (JKS)
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Load the empty key store
			trustStore.load(null, null);
			// Set the certificate entry on the store
			trustStore.setCertificateEntry(alias, cert);
			
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// The https scheme uses a TrustStoreSocketFactory built on the single-certificate
			// store.
			registry.register(new Scheme("https", new TrustStoreSocketFactory(trustStore), 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as an empty or unparsable certificate, returns a default client
			// without the custom trust store.
			return new DefaultHttpClient();
		}
		
	}
	
	/**
	 * Install Certificate for HttpsURLConnection
	 * Online Authrize에서 사용
	 * @param certificate
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static void installCertificate(String certificate)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException{
		
		// Create an input stream over the certificate text
		ByteArrayInputStream derInputStream = new ByteArrayInputStream(certificate.getBytes());
		// Get a certificate factory for the "X.509" type
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		// Generate the certificate
		X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
		// Create an alias for the certificate that is based on the subject name
		String alias = cert.getSubjectX500Principal().getName();
		// Create an empty or in memory java key store (JKS)
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Load the empty key store
		trustStore.load(null, null);
		// Set the certificate entry on the store
		trustStore.setCertificateEntry(alias, cert);
		
		// Create a new TLS context with our trust store and a null key store
		SSLContext sc = SSLContext.getInstance("TLS");
		// Empty or malformed certificate text makes generateCertificate throw CertificateException
		// before this point; the trust managers below are initialised from the single-entry store.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		tmf.init(trustStore);
		sc.init(null, tmf.getTrustManagers(), null);
		// This static setter affects every HttpsURLConnection opened later in the process, not
		// only this task's.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	private String encryptDeviceInfo(){
		// Builds a comma-separated string of device identifier, auth key, OS name, OS release, a
		// fixed product name and a version, each followed by a comma including the last.
		StringBuilder sb = new StringBuilder();
		
		try{
			// Device_id, AuthKey, VGuard OS(ANDROID), OS Version, Product, Product Version
			sb.append(DeviceInfo.deviceIdentifier(context) + ","); //Device_id
			sb.append(VGuard.AuthKey + ",");
			sb.append("Android" + ",");		
			sb.append(Build.VERSION.RELEASE + ",");
			sb.append("VGuard,");
			sb.append("2.0.0," );
			
			EdexJNI edex = null;
			
			try{
				// The first attempt assumes the native library is already loaded; an
				// UnsatisfiedLinkError loads it through EngineManager and retries once, and a
				// second such error propagates.
				edex = new EdexJNI();
				return edex.NativeEncrypt(sb.toString());
			} catch(UnsatisfiedLinkError u){
				
				EngineManager.loadEngineLibrary(context);
				edex = new EdexJNI();
				return edex.NativeEncrypt(sb.toString());
			}
		}catch(NullPointerException e){}
		
		// Returned after a NullPointerException, in which case StringBuilder.append writes the
		// text null into the serialKey element.
		return null;
		
	}
}
