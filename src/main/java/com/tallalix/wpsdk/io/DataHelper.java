/*
 * Declares native encrypt and decrypt entry points, one pair taking file paths and one taking byte
 * buffers with a length.
 */
package com.tallalix.wpsdk.io;

public class DataHelper {
	public static native String encryptData(String filePath);
	public static native String decryptData(String enPath);
	public static native byte[] encryptData(byte[] rawData, int length);
	public static native byte[] decryptData(byte[] rawData, int length);
}
