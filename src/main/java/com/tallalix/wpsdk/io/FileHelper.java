/*
 * Declares native helpers that encrypt, decrypt, copy and write files. The ParcelFileDescriptor
 * overloads pass the descriptor's raw int fd to private native fd variants.
 */
package com.tallalix.wpsdk.io;

import android.os.ParcelFileDescriptor;

public class FileHelper {

	public static native int syncWrite(String path, byte[] data);

	public static int decryptFile(ParcelFileDescriptor from, String to) {
		// getFd keeps ownership with the ParcelFileDescriptor, so from must stay open until the
		// native call returns.
		int fd = from.getFd();
		return decryptFd(fd, to);
	}
	
	public static void encryptFile(ParcelFileDescriptor from, String to) {
		int fd = from.getFd();
		encryptFd(fd, to);
	}

	public static native int decryptFile(String from, String to);
	public static native void encryptFile(String from, String to);
	
	private static native int decryptFd(int from, String to);
	private static native void encryptFd(int from, String to);
	
	public static native boolean rawCopyFile(String from, String to);
}
