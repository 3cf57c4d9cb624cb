/*
 * Runs the same license check as the plain HTTP task, but over TLS, trusting a certificate read
 * from a file in the app's data directory. authorize loads that certificate and installs it as the
 * process-wide default for HttpsURLConnection. It then uses HttpsURLConnection on API 9 and later,
 * or the Apache HttpClient path before that. The previous default factory is restored in a finally
 * block. Both request methods send the same XML body and KEY header, then write the same auth
 * flags, check time and expiry state to SettingsStore.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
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

class HttpsAuthTask extends AsyncTask<Void, Void, Void> {
    /**
     * Fixed when the class loads from VGuard.hostIP and VGuard.hostClosureSSLPort; later changes
     * to those fields are not picked up.
     */
    private static String authUrl = CryptoHelper.decode("38176073ec4d43432d79e47479bd6b32") + VGuard.hostIP + ":" + Integer
            .toString(VGuard.hostClosureSSLPort) + CryptoHelper.decode(
            "e3e2cfabf9f23c33763cbb067cda6beab6b09f38c8f0b40166cfe004d75d24d55b3c4971d76b4f91c3293189db75dac9");
    /**
     * Parsed by createHttpClient; installCertificate works from its own parameter of the same
     * name, not from this field.
     */
    private static String certificate = "";

    private Context context;

    public HttpsAuthTask(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return authorize(params);
    }

    /**
     * Returns null on every path; the outcome is visible only through SettingsStore and the log.
     */
    protected Void authorize(Void... arg0) {
        SSLSocketFactory defaultSSLSocketFactory = null;

        try {
            // The certificate comes from the file named by VGuardUpdater.pubZipName in the app's
            // data directory; a null result means it could not be read, and then no request is
            // made at all.
            String strCertificate = DeviceInfo.readCertificate(
                    context.getApplicationInfo().dataDir + File.separator + VGuardUpdater.pubZipName);
            if (strCertificate != null) {
                // Captured before installCertificate replaces it, so the finally block can put it
                // back. It stays null when no certificate was read, and the finally block then
                // leaves the default alone.
                defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                installCertificate(strCertificate);
                // Gingerbread is API 9, so only older devices take the Apache client path.
                if (Build.VERSION.SDK_INT < 9) {
                    System.out.println("Start Authrizing for Previous Gingerbread");
                    authorizeViaHttpClient(context);
                } else {
                    System.out.println("Start Authrizing for After Gingerbread");
                    authorizeViaHttps(context);
                }
            } else {
                System.out.println("license authrizing CertificateParsingException");
            }
        } catch (MalformedURLException e) {
            System.out.println("license authrizing MalformedURLException");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            System.out.println("license authrizing IOException");
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            System.out.println("license authrizing JSONException");
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            System.out.println("license authrizing NullPointerException");
            e.printStackTrace();
            return null;
        } catch (URISyntaxException e) {
            System.out.println("license authrizing URISyntaxException");
            e.printStackTrace();
            return null;
        } catch (KeyManagementException e) {
            System.out.println("license authrizing KeyManagementException");
            e.printStackTrace();
            return null;
        } catch (UnrecoverableKeyException e) {
            System.out.println("license authrizing UnrecoverableKeyException");
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            System.out.println("license authrizing NoSuchalgorithmException");
            e.printStackTrace();
            return null;
        } catch (KeyStoreException e) {
            System.out.println("license authrizing KeyStoreException");
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            System.out.println("license authrizing CertificateException");
            e.printStackTrace();
            return null;
        } finally {
            // Runs after success or after any caught exception, including one thrown inside
            // installCertificate, so the pinned factory is the default only while this call runs.
            // Because the default is process-wide, HttpsURLConnection objects created on other
            // threads during that window also inherit it.
            if (defaultSSLSocketFactory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Depends on installCertificate having run first, because an HttpsURLConnection takes the
     * default SSL socket factory when openConnection creates it. As in the plain HTTP variant, a
     * network or TLS failure throws before any SettingsStore write. A null context returns false
     * without touching settings.
     */
    private boolean authorizeViaHttps(Context mContext) throws
            MalformedURLException,
            IOException,
            JSONException,
            NullPointerException,
            KeyManagementException,
            UnrecoverableKeyException,
            NoSuchAlgorithmException,
            KeyStoreException,
            CertificateException {
        String strResult;
        int len;
        InputStream in;
        HttpsURLConnection connection;

        if (mContext == null) {
            System.err.println("Can't process Authrizing License, return false");
            return false;
        }
        connection = null;
        in = null;
        len = 0;
        strResult = "";
        try {
            Log.i("URL", authUrl);
            URL u = new URL(authUrl);
            connection = (HttpsURLConnection) u.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(3000);//접속 타임아웃 3초
            connection.setReadTimeout(3000);//Read 타임아웃 3초
            connection.setDoOutput(true);//Outstream으로 전송할 데이터가 있음
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Connection", "close");
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Expires", "0");
            String userid = CertificateLoader.loadUserId(mContext);
            String serialkey = CryptoHelper.buildSerialKey(userid);
            // The serial key is sent twice, once as the KEY header and again inside the XML body.
            connection.setRequestProperty("KEY", serialkey);
            String Data = "<deviceinfo><serialKey>" + serialkey + "</serialKey><></></deviceinfo>";
            // write data
            OutputStream out = connection.getOutputStream();
            // The body bytes use the platform default charset.
            out.write(Data.toString().getBytes());
            out.close();
            in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) != -1) {
                strResult = new String(buffer, 0, len, "UTF-8");
            }
            // Stripping CR and LF lets a reply such as "4202\r\n" match the code comparisons
            // below.
            strResult = strResult.replace("\r", "");
            strResult = strResult.replace("\n", "");
        } finally {
            if (connection != null) {
                // Disconnects on success and on failure alike; any exception still reaches
                // authorize once the stream is closed.
                connection.disconnect();
                connection = null;
            }
            if (in != null) {
                in.close();
            }
        }
        System.out.println("server result = " + strResult);

        // save boolean by Authorizing based on serial authorizing method
        SettingsStore.setBuildSerialAuth(true);

        // save authorizing time , last time which received authrizing data from server
        Date _now = new Date();
        // The check time is kept as epoch milliseconds in string form.
        SettingsStore.setLastCheckAuth(Long.toString(_now.getTime()));
        // API level 26 is Android 8.0; below it this flag is left unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            SettingsStore.setAuthByGetSerial(true);
        }
        // succeed to get valid result for checking serial
        if (strResult.equals("1000")) {
            // Only 1000 and 4202 touch the expiry flag; every other reply keeps its earlier value.
            SettingsStore.setLicenseExpire(false);
            System.out.println("license authrizing complete");
        } else if (strResult.equals("4202")) {
            SettingsStore.setLicenseExpire(true);
            System.out.println("ERROR License info : EXPIRED");
        }

        // 서버에서 받아온 메시지가 정상적이지 않으면 처리를 하지 않습니다.
        if (strResult.equals("3000")) {
            System.out.println("Wrong serial key || Server exception");
        } else if (strResult.equals("4101")) {
            System.out.println("Wrong license key");
        } else if (strResult.equals("4201")) {
            System.out.println("wrong expired date");
        } else if (strResult.equals("7000")) {
            System.out.println("Auth failed");
        }
        /* Save setting information */
        SettingsStore.saveSettings(mContext);
        // True here means a reply was read, whatever its code.
        return true;
    }

    /**
     * Unlike authorizeViaHttps, this method catches and logs every exception from the request
     * itself. A failed request still falls through to the SettingsStore writes, with strResult
     * empty unless the reply had already been read. The expiry flag then stays unchanged, while
     * BuildSerialAuth and the check time are still updated.
     */
    private boolean authorizeViaHttpClient(Context mContext) throws
            MalformedURLException,
            IOException,
            JSONException,
            NullPointerException,
            URISyntaxException {
        String strResult;
        if (mContext == null) {
            System.err.println("Can't process Authrizing License, return false");
            return false;
        }
        strResult = "";
        try {
            URI uri = new URI(authUrl);
            // This client does not use the default factory that installCertificate set, since that
            // default applies only to HttpsURLConnection; TLS trust comes from the scheme registry
            // built in createHttpClient.
            HttpClient httpclient = createHttpClient();
            HttpPost httppost = new HttpPost();
            httppost.setURI(uri);
            httppost.setHeader("Content-Type", "application/xml");
            httppost.setHeader("Connection", "close");
            httppost.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            httppost.setHeader("Pragma", "no-cache");
            httppost.setHeader("Expires", "0");
            String userid = CertificateLoader.loadUserId(mContext);
            String serialkey = CryptoHelper.buildSerialKey(userid);
            httppost.setHeader("KEY", serialkey);
            String Data = "<deviceinfo><serialKey>" + serialkey + "</serialKey><></></deviceinfo>";
            httppost.setEntity(new ByteArrayEntity(Data.toString().getBytes()));
            HttpResponse response = httpclient.execute(httppost);
            // Reads the whole body into one string, decoding with UTF-8 when the response declares
            // no charset.
            strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
            strResult = strResult.replace("\r", "");
            strResult = strResult.replace("\n", "");
            System.out.println("strReturn=" + strResult);

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("server result = " + strResult);

        // save boolean by Authorizing based on serial authorizing method
        SettingsStore.setBuildSerialAuth(true);

        // save authorizing time , last time which received authrizing data from server
        Date _now = new Date();
        // Written even when the request failed, because the exception was already caught above.
        SettingsStore.setLastCheckAuth(Long.toString(_now.getTime()));
        if (Build.VERSION.SDK_INT >= 26) {
            SettingsStore.setAuthByGetSerial(true);

        }
        // succeed to get valid result for checking serial
        if (strResult.equals("1000")) {
            // An empty or unrecognised reply matches neither code, so the expiry flag keeps its
            // earlier value.
            SettingsStore.setLicenseExpire(false);
            System.out.println("license authrizing complete");
        } else if (strResult.equals("4202")) {
            SettingsStore.setLicenseExpire(true);
            System.out.println("ERROR License info : EXPIRED");
        }

        // 서버에서 받아온 메시지가 정상적이지 않으면 처리를 하지 않습니다.
        if (strResult.equals("3000")) {
            System.out.println("Wrong serial key || Server exception");
        } else if (strResult.equals("4101")) {
            System.out.println("Wrong license key");
        } else if (strResult.equals("4201")) {
            System.out.println("wrong expired date");
        } else if (strResult.equals("7000")) {
            System.out.println("Auth failed");
        }
        /* Save setting information */
        SettingsStore.saveSettings(mContext);

        // Returns true whether or not the request succeeded; only a null context gives false.
        return true;
    }

    // HttpClient for devices before Gingerbread (API 9); falls back to a default client on failure
    private static HttpClient createHttpClient() {
        // Parses the certificate field as X.509 and stores it in a fresh, empty key store under
        // its subject name, so that store holds exactly one trusted certificate. A parse error or
        // any other failure goes to the catch block.
        try {
            ByteArrayInputStream derInputStream = new ByteArrayInputStream(certificate.getBytes());
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
            String alias = cert.getSubjectX500Principal().getName();
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry(alias, cert);
            HttpParams params = new BasicHttpParams();
            // Requests go out as HTTP/1.0 with UTF-8 as the content charset.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();
            // Ports 80 and 443 are the scheme defaults, used only when a URL names no port of its
            // own.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", new TrustStoreSocketFactory(trustStore), 443));

            // ThreadSafeClientConnManager lets several threads share this client; here it serves a
            // single request.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            return new DefaultHttpClient();
        }
    }

    // makes HttpsURLConnection trust only the given certificate by default
    public static void installCertificate(String certificate) throws
            NoSuchAlgorithmException,
            KeyManagementException,
            KeyStoreException,
            UnrecoverableKeyException,
            CertificateException,
            IOException {
        // trust store holding only the given certificate
        ByteArrayInputStream derInputStream = new ByteArrayInputStream(certificate.getBytes());
        // generateCertificate accepts DER bytes or PEM text; getBytes() encodes with the platform
        // default charset.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
        // The subject distinguished name serves only as the alias key inside the store.
        String alias = cert.getSubjectX500Principal().getName();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty key store, which setCertificateEntry needs first.
        trustStore.load(null, null);
        trustStore.setCertificateEntry(alias, cert);
        // Create an SSLContext that uses our TrustManager
        SSLContext sc = SSLContext.getInstance("TLS");
        // Trust managers built from this store accept only server chains that end at the one
        // stored certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(trustStore);
        // Null key managers mean no client certificate is offered; null randomness selects the
        // default SecureRandom.
        sc.init(null, tmf.getTrustManagers(), null);

        // Sets the process-wide default, which authorize restores afterwards; only
        // HttpsURLConnection objects created after this call pick it up.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
