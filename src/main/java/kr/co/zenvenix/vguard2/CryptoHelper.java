package kr.co.zenvenix.vguard2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * STAND-IN for the SDK's string-hiding helper, which is not part of this source. It decodes
 * nothing: decode, decrypt and encode calls give back what they are given, so hidden strings stay
 * hidden and the URLs built from them are not valid URLs. toName joins the byte values as decimal
 * numbers and buildSerialKey uses no cipher. Only urlEncode, a protocol's encoding, is real.
 */
class CryptoHelper {

    public static String decode(String data) { return data; }

    public static String decrypt(String data) { return data; }

    public static String decryptHex(String data) { return data; }

    public static String decryptBlowfish(String data) { return data; }

    public static String encode(String data) { return data; }

    public static String encrypt(String data) { return data; }

    public static String toName(byte[][] key) {
        StringBuilder sb = new StringBuilder();
        for (byte[] part : key) {
            for (byte b : part) {
                sb.append(b);
            }
        }
        return sb.toString();
    }

    public static String buildSerialKey(String userId) { return userId; }

    public static String urlEncode(String data) {
        try {
            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
