/*
 * Sends scan outcomes to a remote server over plain HTTP, or over HTTPS when SettingsStore reports
 * closure mode. reportResult and reportScanResults check that flag on every call and either do the
 * work themselves or hand off to their OverSsl counterpart, so the mode can change between calls.
 * Endpoint addresses are built from decrypted fragments joined with VGuard's host and port. The
 * plain ones are static and shared; the HTTPS ones are rebuilt per instance. A single outcome goes
 * out as query parameters and a list of detections as a form-encoded POST body. Responses are
 * opened but never read, and errors are printed rather than thrown.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Construct it once a Context is available: the constructor sets the shared data directory that
 * the HTTPS scan report needs when it installs a certificate.
 */
class ResultReporter {
    /**
     * Alternative plain endpoints, copied by the constructor into the three static fields below
     * when the host matches a fixed value.
     */
    private static final String localReportUrl  = CryptoHelper.decrypt("9c4d966ecd267ab445736fa36fc8a245617bb6aa69f685c96ba5dd02848a873882eba862e1d7d7c9a6860920e335ab4bffdc57022239a2aab1b7e13082c84f614e33f4b52d4b1596db917d1b2859b7f8");
    private static final String localScanUrl    = CryptoHelper.decrypt("9c4d966ecd267ab445736fa36fc8a245617bb6aa69f685c96ba5dd02848a873882eba862e1d7d7c9a6860920e335ab4b58da499dd4e19515a9fa38dd46e61521");
    private static final String localStatusUrl  = CryptoHelper.decrypt("9c4d966ecd267ab445736fa36fc8a245617bb6aa69f685c96ba5dd02848a873882eba862e1d7d7c9a6860920e335ab4b01b90c4b41809c460b077818af6359ae");
    /**
     * Static, so host and port are read once when the class initialises; later changes to
     * VGuard.hostIP or hostPort do not rebuild these three.
     */
    private static String reportUrl         = CryptoHelper.decrypt("d90b3d20881dd8e4b10ff3a51846a63d")+VGuard.hostIP+":"+Integer.toString(VGuard.hostPort)+CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6bea0f0bab958e3962529589c79c6af8c8196e4d3105d513fd4e0b4cbf483e229028");
    private static String scanResultUrl     = CryptoHelper.decrypt("d90b3d20881dd8e4b10ff3a51846a63d")+VGuard.hostIP+":"+Integer.toString(VGuard.hostPort)+CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6bea9a388a6f494c4684c4fc0990b53acb86");
    private static String statusUrl         = CryptoHelper.decrypt("d90b3d20881dd8e4b10ff3a51846a63d")+VGuard.hostIP+":"+Integer.toString(VGuard.hostPort)+CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6bea58f62a308d6f4910fe07bf64c8fe7231");

    /**
     * Instance fields built on every construction from the closure SSL port, so each new
     * ResultReporter picks up the host and port current at that moment. Only the OverSsl methods
     * use them.
     */
    private String closureReportUrl     = CryptoHelper.decrypt("38176073ec4d43432d79e47479bd6b32")+VGuard.hostIP+":"+Integer.toString(VGuard.hostClosureSSLPort)+CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6beaad622ca2879f0f060ea3ce662533c4d7474f31a25f04657cbb576b005b646cc4");
    private String closureScanUrl        = CryptoHelper.decrypt("38176073ec4d43432d79e47479bd6b32")+VGuard.hostIP+":"+Integer.toString(VGuard.hostClosureSSLPort)+CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6bea08370ac6f932a0679897ca4f0889c839");
    private String closureStatusUrl     = CryptoHelper.decrypt("38176073ec4d43432d79e47479bd6b32")+VGuard.hostIP+":"+Integer.toString(VGuard.hostClosureSSLPort)+CryptoHelper.decrypt("e3e2cfabf9f23c33763cbb067cda6bea9c2d45693b476e394b17a63b75b676e3");

    /**
     * Shared by all instances and overwritten by each constructor; while it is still empty, the
     * certificate path in reportScanResultsOverSsl is just the file name.
     */
    private static String dataDirPath ="";

    public ResultReporter(Context context)
    {
        // The swap writes static fields, so once one instance sees the matching host, every later
        // instance keeps the alternative addresses whatever hostIP then holds. Closure addresses
        // are not touched.
        if(VGuard.hostIP.equals(CryptoHelper.decrypt("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64"))){
            reportUrl = localReportUrl;
            scanResultUrl = localScanUrl;
            statusUrl = localStatusUrl;
        }
        // The trailing separator lets callers append a bare file name.
        dataDirPath = context.getApplicationInfo().dataDir+ File.separator;
    }

    /**
     * Reports one outcome, routed by closure mode on each call; the HTTPS branch builds identical
     * parameters, so any change to the query format has to be made in both methods.
     */
    public void reportResult(int result, String key, String mid, String pkg_name, String message) {
        if(SettingsStore.getClosureMode()){
            this.reportResultOverSsl(result, key, mid, pkg_name, message);
        }else{
            // 결과 보고하기
            HttpURLConnection conn = null;
            InputStream in = null;
            String strPara = "";
            String res     = "";
            String new_mid = "";

            // A null mid still yields a value, "new_null", so MID is always present in the
            // request.
            if (mid != null) {
                new_mid = "new_" + mid;
            } else {
                new_mid = "new_null";
            }

            try {
                // Only 1 counts as success; any other value, such as 0 with message "timeout",
                // sends RES as FAIL:timeout before encoding, and a null message becomes FAIL:null
                // through string concatenation.
                if (result == 1)
                    res = "SUCC";
                else
                    res = "FAIL:" + message;

                // Parameters travel in the query string, so this is a GET; for key K, mid 7 and
                // package p the raw pairs are KEY=K, RES=SUCC, MID=new_7, PKG=p, each value passed
                // through CryptoHelper.urlEncode.
                strPara = "?" +
                        "KEY=" + CryptoHelper.urlEncode(key) + "&" +
                        "RES=" + CryptoHelper.urlEncode(res) + "&" +
                        "MID=" + CryptoHelper.urlEncode(new_mid) + "&" +
                        "PKG=" + CryptoHelper.urlEncode(pkg_name);

                URL url = new URL(reportUrl + strPara);

                conn = (HttpURLConnection) url.openConnection();
                // 2048 ms each for connecting and for waiting on data; running past either throws
                // an IOException that the catches below print.
                conn.setConnectTimeout(2048);
                conn.setReadTimeout(2048);
                // Asks the server not to keep the socket alive, matching the disconnect in
                // finally.
                conn.setRequestProperty("Connection", "close");
                in = conn.getInputStream();
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // The broad catch also takes runtime exceptions, so callers get no signal that a
                // report failed.
                e.printStackTrace();
            } finally {
                // The response body is never read: the stream is opened only so the request is
                // sent, then released here.
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    in = null;
                }
            }
        }
    }

    /**
     * Reports a list of detections; isOperatedAlone matters only on the HTTPS path, where it
     * decides whether a certificate is installed first.
     */
    public void reportScanResults(String key, String mid, ArrayList<ScanData> resultList, String pack_name, boolean isOperatedAlone) {
        if(SettingsStore.getClosureMode()){
            this.reportScanResultsOverSsl(key, mid, resultList, pack_name, isOperatedAlone);
        }else{
            // 결과 보고하기
            HttpURLConnection conn = null;
            DataOutputStream out = null;
            BufferedReader reader = null;
            InputStream in = null;

            String new_mid = "";

            if (mid != null) {
                new_mid = "new_" + mid;
            } else {
                new_mid = "new_null";
            }

            try {
                // POST to the scan endpoint: setDoOutput(true) together with getOutputStream is
                // what makes HttpURLConnection use POST rather than GET.
                URL url = new URL(scanResultUrl);

                conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(2048);
                conn.setReadTimeout(2048);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Connection", "close");

                // Disable as much caching as possible
                conn.setDefaultUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                conn.setRequestProperty("Pragma", "no-cache");
                conn.setRequestProperty("Expires", "0");

                String szParam = "KEY=" + CryptoHelper.urlEncode(key) + "&" +
                        "MID=" + CryptoHelper.urlEncode(new_mid) + "&" +
                        "PKG=" + CryptoHelper.urlEncode(pack_name);


                // Entries are numbered from 1: two detections add P1 and P2, each holding path and
                // virus name joined by a comma before encoding. An empty list sends only KEY, MID
                // and PKG.
                for (int i = 0; i < resultList.size(); i++) {
                    szParam += "&P" + (i + 1) + "=" + CryptoHelper.urlEncode(resultList.get(i).getPath() + "," + resultList.get(i).getVirusName());
                }

                out = new DataOutputStream(conn.getOutputStream());
                // writeBytes emits one byte per char, the low eight bits of each.
                out.writeBytes(szParam);

                out.flush();
                // Reading the response is what sends the request.
                in = conn.getInputStream();

            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs whether or not the send succeeded; each close has its own catch, so
                // one failure does not stop the closes after it.
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                        in = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * HTTPS twin of the plain single-outcome report, with the same parameters and timeouts sent to
     * the closure address using the process default SSL socket factory as it stands.
     */
    public void reportResultOverSsl(int result, String key, String mid, String pkg_name, String message) {
        // 결과 보고하기
        HttpsURLConnection conn = null;
        InputStream in = null;
        String strPara = "";
        String res     = "";
        String new_mid = "";

        if (mid != null) {
            new_mid = "new_" + mid;
        } else {
            new_mid = "new_null";
        }

        try {
            if (result == 1)
                res = "SUCC";
            else
                res = "FAIL:" + message;

            strPara = "?" +
                    "KEY=" + CryptoHelper.urlEncode(key) + "&" +
                    "RES=" + CryptoHelper.urlEncode(res) + "&" +
                    "MID=" + CryptoHelper.urlEncode(new_mid) + "&" +
                    "PKG=" + CryptoHelper.urlEncode(pkg_name);

            URL url = new URL(closureReportUrl + strPara);

            // The cast needs closureReportUrl to be an https address; otherwise ClassCastException
            // is thrown and printed by the broad catch.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(2048);
            conn.setReadTimeout(2048);
            conn.setRequestProperty("Connection", "close");
            in = conn.getInputStream();
        } catch (java.net.MalformedURLException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                in = null;
            }
        }
    }

    /**
     * HTTPS twin of reportScanResults. When isOperatedAlone is true, it first installs a
     * certificate read from the app data directory and skips the report entirely if that file
     * cannot be read or installed.
     */
    public void reportScanResultsOverSsl(String key, String mid, ArrayList<ScanData> resultList, String pack_name, boolean isOperatedAlone) {

        HttpsURLConnection conn = null;
        DataOutputStream out = null;
        BufferedReader reader = null;
        InputStream in = null;
        SSLSocketFactory defaultSSLSockFactory = null;

        String new_mid = "";

        if (mid != null) {
            new_mid = "new_" + mid;
        } else {
            new_mid = "new_null";
        }

        if(isOperatedAlone){
            // The path is dataDirPath plus VGuardUpdater.pubZipName, so the constructor must have
            // run for the directory part to be filled in.
            final String strCertificate= DeviceInfo.readCertificate(dataDirPath + VGuardUpdater.pubZipName);
            // No certificate means nothing is sent and nothing is printed.
            if(strCertificate==null) return;
            try {
                // The process-wide default factory is saved before installCertificate so it can be
                // put back; this also makes defaultSSLSockFactory non-null, which is what makes
                // finally restore it.
                defaultSSLSockFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                LicenseAuthTask.installCertificate(strCertificate);
            }catch (KeyManagementException | UnrecoverableKeyException
                    | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException ignored) {
                // On an install failure the saved factory is restored and the method returns
                // before any connection is opened; the exception itself is not printed.
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSockFactory);
                return;
            }
        }

        try {
            URL url = new URL(closureScanUrl);

            conn = (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(2048);
            conn.setReadTimeout(2048);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "close");

            // Disable as much caching as possible
            conn.setDefaultUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Expires", "0");

            String szParam = "KEY=" + CryptoHelper.urlEncode(key) + "&" +
                    "MID=" + CryptoHelper.urlEncode(new_mid) + "&" +
                    "PKG=" + CryptoHelper.urlEncode(pack_name);


            // Same numbering from 1 and the same comma join as the plain path.
            for (int i = 0; i < resultList.size(); i++) {
                szParam += "&P" + (i + 1) + "=" + CryptoHelper.urlEncode(resultList.get(i).getPath() + "," + resultList.get(i).getVirusName());
            }

            out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(szParam);

            out.flush();
            in = conn.getInputStream();

        } catch (java.net.MalformedURLException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Puts back the factory saved before installCertificate whether the send succeeded or
            // failed; skipped when isOperatedAlone was false, since nothing was saved.
            if (defaultSSLSockFactory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSockFactory);
            }
        }
    }
}
