package com.tallalix.wpsdk;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES whose 128-bit key is the first half of the password's SHA-256. The result is hex, so that it
 * stands as one URI path segment.
 */
public class Crypto {
	public static String encrypt(String password, String cleartext) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(Utils.str2byte(password));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(Utils.str2byte(cleartext))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
