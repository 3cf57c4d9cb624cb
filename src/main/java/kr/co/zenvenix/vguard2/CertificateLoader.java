package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/*
Description : Identity values for the license requests
 */
class CertificateLoader {

	/**
	 * The user a serial key is built for: this device's identifier and the license key, comma
	 * joined as in the device info of LicenseAuthTask.
	 */
	public static String loadUserId(Context context) {
		return DeviceInfo.deviceIdentifier(context) + "," + VGuard.AuthKey;
	}

	/**
	 * The server's baseCode field is Base64; its decoded text is the Infra-Auth header value.
	 */
	public static String decodeBaseCode(String baseCode) {
		return new String(Base64.decode(baseCode, Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
