package com.mimelio.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Key code and key checks for the registration and the demo.
 */
public class RegistrationUtil {

	/**
	 * A new key code for this install: eight random hex digits.
	 */
	public static String genKeyCode() {
		return Integer.toHexString(new SecureRandom().nextInt() | 0x10000000).toUpperCase();
	}

	/**
	 * The key that goes with a name (or a demo start date) and a key code: a digest of the two,
	 * compared ignoring case.
	 */
	public static String calculateKey(String text, String keyCode) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] d = md.digest((text + ":" + keyCode).getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 8; i++) {
				sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
