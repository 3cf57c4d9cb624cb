/*
 * Fetches the current version string from the update server over HTTP, or over HTTPS in closure
 * mode. The first comma-separated field of that string is compared with the first non-empty line
 * of the local version file. Server URLs are built at construction from encrypted fragments and
 * VGuard host settings, and the constructor switches to the default URL when hostIP equals a
 * decrypted constant. Each request sends encrypted key, device id and package headers and posts
 * the encrypted device id. Failures come back as marker strings starting with "*", which
 * compareVersion maps to its result codes.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/*
Description : Compare local version file with server version file
	Requirement : check version via network 
 */

class VersionChecker {
	private final String defaultUrl = CryptoHelper.decrypt("9c4d966ecd267ab445736fa36fc8a245617bb6aa69f685c96ba5dd02848a873882eba862e1d7d7c9a6860920e335ab4b49c7b70fabcf4678cc2d34969d7dd5dc");
	/**
	 * Built once from VGuard.hostIP and hostPort when the object is created, so later host changes
	 * are not seen.
	 */
	private String serverUrl = CryptoHelper.decrypt("d90b3d20881dd8e4b10ff3a51846a63d")+ VGuard.hostIP + ":" +Integer.toString(VGuard.hostPort)+ CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6beabe447538656577d30e3d81fbb2786180");
	private String dataDirPath = null;
	private Context context = null;
	private String packageName = "";
	/**
	 * Built the same way from hostClosureSSLPort and used only by fetchVersionSsl.
	 */
	private String closureUrl = CryptoHelper.decrypt("38176073ec4d43432d79e47479bd6b32")+ VGuard.hostIP + ":" +Integer.toString(VGuard.hostClosureSSLPort)+ CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6beadcd1d7391c777bc91fe066232aea529be3c13af0650cb34755288960379eaee0");
	
	/**
	 * Stores the data directory with a trailing slash, which locates the version and certificate
	 * files, and the package name sent in the PKG header.
	 */
	public VersionChecker(Context context)
	{
		this.dataDirPath = context.getApplicationInfo().dataDir + "/";
		this.packageName = context.getApplicationContext().getPackageName();
		if(VGuard.hostIP.equals(CryptoHelper.decrypt("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64")))
		{
			serverUrl = defaultUrl;
		}
	}

	/**
	 * Compare server version file with local version file. 
	 * @return 1 : different version.
	 *			 2 : same version.
	 *			-2 : timeout exception
	 *			 0 : exception occurred. (socket fail, local fail ...etc)
	 */
	public int compareVersion(boolean isOperatedAlone) {
		// Only the text before the first comma is compared. "*,*" from the HTTPS path becomes "*"
		// and gives 0, while "*TimeoutException" is not exactly "*" and so reaches the -2 test.
		String serVer = fetchVersion(isOperatedAlone).trim().split(",")[0]; 
		String locVer = readLocalVersion();

		if (serVer.equals("*") || locVer.equals("*"))
			return 0;

		if (serVer.endsWith("*TimeoutException")) {
			return -2;
		}

		// Any mismatch, including an empty server reply against a non-empty local line, returns 1.
		if (!serVer.equals(locVer)) {
			return 1; // need to update version file
		}

		if (serVer.equals(locVer))
			return 2; // matched

		return 0;
	}

	/**
	 * In closure mode this defers to fetchVersionSsl. Otherwise it returns the first non-empty
	 * chunk of the body decoded as EUC-KR, "*TimeoutException" on a timeout, "*" on any other
	 * exception, or "" for an empty body.
	 */
	public String fetchVersion(boolean isOperatedAlone) {

		if (SettingsStore.getClosureMode())
		{
			return fetchVersionSsl(isOperatedAlone);
		}

		byte buf[] = new byte[1024];
		HttpURLConnection connection = null;
		InputStream is = null;
		String holder = "";
		int read = 0; 

		String Encrypt_devId = "";

		if (VGuard.getInstance()!= null) {
			Encrypt_devId = VGuard.getInstance().DeviceId();
		}

		try {
			connection = (HttpURLConnection) new URL(serverUrl).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setDoInput(true); connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			connection.setDefaultUseCaches(false);
			connection.setRequestProperty("Cache-Control","no-cache, no-store, must-revalidate");
			connection.setRequestProperty("Pragma","no-cache");
			connection.setRequestProperty("Expires", "0");
			connection.setRequestProperty("Connection", "close");

			connection.setRequestProperty("KEY", CryptoHelper.encrypt(VGuard.AuthKey));
			connection.setRequestProperty("MID", CryptoHelper.encrypt(Encrypt_devId));
			connection.setRequestProperty("PKG", CryptoHelper.encrypt(packageName));

			OutputStream out = connection.getOutputStream();
			out.write(CryptoHelper.encrypt(Encrypt_devId).getBytes());
			out.flush(); out.close();

			is = connection.getInputStream();

			// Up to 1024 bytes are read per pass and only the first non-empty chunk is kept; a
			// leading \r\n\r\n is cut, so a chunk of only those four bytes becomes empty and
			// reading continues.
			while ((read = is.read(buf)) != -1) {
				holder = new String(buf, 0, read, "euc-kr");
				if (holder.startsWith("\r\n\r\n")) {holder = holder.substring(4, holder.length());} 
				if (holder.length() > 0) {break;}
			}

		} catch (SocketTimeoutException se) {
			se.printStackTrace();
			holder = "*TimeoutException";
		} 
		catch (Exception e) {
			e.printStackTrace();
			holder = "*";
		} finally {
			// Both cleanup steps run whether or not the request failed.
			if (connection != null) {connection.disconnect();connection = null;}
			try {if (is != null) {is.close();is = null;} } 
			catch (IOException e) {e.printStackTrace();}
		}
		return holder;
	}

	/**
	 * Sends the same request as fetchVersion to closureUrl over HTTPS. When isOperatedAlone is
	 * set, it first installs the certificate text from the data directory through LicenseAuthTask.
	 * It returns "*,*" if the file can't be read or installation fails.
	 */
	public String fetchVersionSsl(boolean isOperatedAlone)
	{
		byte buf[] = new byte[1024];
		HttpsURLConnection connection = null;

		InputStream is = null;
		String holder = "";
		int read = 0;
		String Encrypt_devId = "";
		SSLSocketFactory defaultSSLSockFactory = null ;

		if (VGuard.getInstance()!= null) {
			Encrypt_devId = VGuard.getInstance().DeviceId();
		}

		if(isOperatedAlone)
		{
			String strCertificate = null;
			strCertificate = DeviceInfo.readCertificate(dataDirPath + VGuardUpdater.pubZipName);

			if(strCertificate == null)
				return "*,*";

			try{

				// The current default factory is saved before installing, so it can be restored
				// both on failure here and in finally after the request.
				defaultSSLSockFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
				LicenseAuthTask.installCertificate(strCertificate);
			}
			catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | CertificateException  | IOException e)
			{
				HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSockFactory);
				return "*,*";
			}

		}

		try {
			connection = (HttpsURLConnection) new URL(closureUrl).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setDoInput(true); connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			connection.setDefaultUseCaches(false);
			connection.setRequestProperty("Cache-Control","no-cache, no-store, must-revalidate");
			connection.setRequestProperty("Pragma","no-cache");
			connection.setRequestProperty("Expires", "0");
			connection.setRequestProperty("Connection", "close");

			connection.setRequestProperty("KEY", CryptoHelper.encrypt(VGuard.AuthKey));
			connection.setRequestProperty("MID", CryptoHelper.encrypt(Encrypt_devId));
			connection.setRequestProperty("PKG", CryptoHelper.encrypt(packageName));

			OutputStream out = connection.getOutputStream();
			out.write(CryptoHelper.encrypt(Encrypt_devId).getBytes());
			out.flush(); out.close();

			is = connection.getInputStream();

			while ((read = is.read(buf)) != -1) {
				holder = new String(buf, 0, read, "euc-kr");
				if (holder.startsWith("\r\n\r\n")){holder = holder.substring(4, holder.length());} 
				if (holder.length() > 0) {break;}
			}

		} catch (SocketTimeoutException se) {
			se.printStackTrace();
			holder = "*TimeoutException";
		} 
		catch (Exception e) {
			e.printStackTrace();
			holder = "*";
		} finally {
			if (connection != null) {connection.disconnect();connection = null;}
			try {if (is != null) {is.close();is = null;} } 
			catch (IOException e) {e.printStackTrace();}
			// A factory was saved only in operated-alone mode, so restoring happens only then.
			if (defaultSSLSockFactory != null)
			{
				HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSockFactory);
			}
		}
		return holder;
	}

	/**
	 * Returns the text before the first comma of the first non-empty line in the version file, or
	 * "*" when the file is missing or unreadable, or has no non-empty line.
	 */
	public String readLocalVersion() {

		String s = "";

		BufferedReader in = null;

		try {
			in = new BufferedReader(new FileReader(dataDirPath+ VGuardUpdater.verZipName));
			while ((s = in.readLine()) != null) {if (s.length() > 0) {break;}}
			in.close();
		} catch (FileNotFoundException e) {
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException io)
				{
					io.printStackTrace();
				}
			}
			return "*";
		} catch (IOException e) {
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException io)
				{
					io.printStackTrace();
				}
			}
			System.err.println(e);
			return "*";
		}

		if (s == null) return "*";
		return s.split(",")[0];
	}
}
