/*
 * Declares a JNI entry point, socketPair, taking domain, type, protocol and two FileDescriptor
 * objects.
 */
package com.tallalix.wpsdk.io;

import java.io.FileDescriptor;

public class SocketHelper
{
	public static native void socketPair(int domain, int type, int protocol, FileDescriptor fd1, FileDescriptor fd2);
}
