/*
 * Collects static helpers that build absolute paths to the app's native libraries, make content
 * URIs for the app's provider, and convert between strings and bytes, using UTF-8 by default. The
 * four public URI getters each pass a media kind to one private builder. That builder puts an
 * encrypted copy of the current time before the kind, so calls made at different milliseconds give
 * different URIs.
 */
package com.tallalix.wpsdk;

import android.net.Uri;

import java.io.UnsupportedEncodingException;

public class Utils {
	private static final String AUTHORITY = "com.tallalix.workphone.providers";

	public static final String LIB_IO 		= "libio.so";
	public static final String LIB_DB40		= "libdatabase40.so";
	public static final String LIB_DB4142	= "libdatabase4142.so";
	public static final String LIB_DB43 	= "libdatabase43.so";
	public static final String LIB_DB44 	= "libdatabase44.so";
	public static final String LIB_NETWORK 	= "libnetwork.so";
	public static final String LIB_WPSDK 	= "libwpsdk.so";
	public static final String PERSONAL_FULL_DIR_PATH = "/data/data/com.tallalix.workphone/lib/";
	public static final String ENTERPRISE_FULL_DIR_PATH = "/data/data/com.tallalix.workphoneent/lib/";

	/**
	 * Chooses the enterprise or personal lib directory by isEnt and appends libFile unchanged; for
	 * example, (false, LIB_IO) gives the personal directory followed by libio.so.
	 */
	public static String libraryPath(boolean isEnt, String libFile) {
		return isEnt ? ENTERPRISE_FULL_DIR_PATH + libFile : PERSONAL_FULL_DIR_PATH + libFile;
	}

	public static Uri getFilesContentUri() {
		return getContentUri("files");
	}

	public static Uri getImagesContentUri() {
		return getContentUri("images");
	}

	public static Uri getAudioContentUri() {
		return getContentUri("audio");
	}

	public static Uri getVideoContentUri() {
		return getContentUri("video");
	}

	// Builds a provider URI whose first path segment is the encrypted current time
	private static Uri getContentUri(String what) {
	    String time = String.valueOf(System.currentTimeMillis());
	    String content = "";
		try {
		    String passw = "<CRYPTO_KEY>";
			content = Crypto.encrypt(passw, time);
		} catch (Exception e) {}
		Uri uri = Uri.parse("content://" + AUTHORITY + "/" + content + "/" + what);
		return uri;
	}
	
	/**
	 * Returns null for null input, and an encoding name the platform does not support falls back
	 * to the default charset instead of failing.
	 */
	public static byte[] str2byte(String str, String encoding) {
		if(null == str)
			return null;
		try {
			return str.getBytes(encoding);
		} catch(UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}
	
	public static byte[] str2byte(String str) {
		return str2byte(str, "UTF-8");
	}
	
	public static String byte2str(byte[] bytes, int offset, int length, String encoding) {
		try {
			return new String(bytes, offset, length, encoding);
		} catch(UnsupportedEncodingException e) {
			return new String(bytes, offset, length);
		}
	}
	
	public static String byte2str(byte[] bytes) {
		return byte2str(bytes, 0, bytes.length, "UTF-8");
	}
	
	public static String byte2str(byte[] bytes, int offset, int length) {
		return byte2str(bytes, offset, length, "UTF-8");
	}
}
