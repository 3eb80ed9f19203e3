/*
 * Implements a socket that reaches every destination through a SOCKS5 proxy. It drives Android's
 * hidden java.net.PlainSocketImpl and the libcore IoBridge and Streams classes through reflection.
 * The constructor builds a PlainSocketImpl delegate, and create copies the delegate's file
 * descriptor into this object's fd. From then on the delegate's calls and the direct IoBridge
 * calls in setOption, read, write and close all act on one OS socket. Each connect overload ends
 * in the private connect, which has the delegate connect to the proxy and then runs socks5Connect;
 * that sends its requests through write and takes replies through fill and read, so create must
 * run before connect and a proxy must be given.
 */
package com.tallalix.wpsdk.io;

import android.util.Log;

import com.tallalix.wpsdk.Utils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class HackedSocketImpl extends SocketImpl {

    private boolean streaming = true;
    private static InetAddress lastConnectedAddress;
    private static int lastConnectedPort;
    private static String TAG ="HackedSocketImpl";
    private boolean shutdownInput;

    private static final String IoBridgeClassName = "libcore.io.IoBridge";
    private static final String StreamsClassName = "libcore.io.Streams";
    private static final String LibcoreClassName = "libcore.io.Libcore";
    private static final String OsClassName = "libcore.io.Os";
    private static final String OsConstantsClassName = "libcore.io.OsConstants";
    private static final String PlainSocketImplClassName = "java.net.PlainSocketImpl";


    /**
     * Returns null instead of throwing when a class is absent, so the static fields below may hold
     * null; reflective calls on them then throw NullPointerException, which the surrounding catch
     * blocks handle like any other failure.
     */
    private static Class reflectionClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Each lookup runs once, when this class is first initialized, and is shared by all instances.
     */
    private static Class IoBridgeClass = reflectionClass(IoBridgeClassName);
    private static Class StreamsClass = reflectionClass(StreamsClassName);
    private static Class LibcoreClass = reflectionClass(LibcoreClassName);
    private static Class OsClass = reflectionClass(OsClassName);
    private static Class OsConstantsClass = reflectionClass(OsConstantsClassName);
    private static Class PlainSocketImplClass =  reflectionClass(PlainSocketImplClassName);

    /**
     * Delegate that owns the real socket; it stays null if the reflective construction below
     * fails, and every later delegate call then fails inside its catch block.
     */
    private SocketImpl mSocketImpl;
    private boolean isProxy = true;
    private Proxy proxy = null;

    /**
     * The proxy is passed unchanged to PlainSocketImpl's Proxy constructor; exceptions are printed
     * and swallowed, so a failed construction only surfaces when mSocketImpl is first used.
     */
    public HackedSocketImpl(Proxy aProxy) {
        if (aProxy != null) {
            this.isProxy = true;
            proxy = aProxy;
        }
        try {


            // A new FileDescriptor holds no open descriptor, so checkNotClosed treats the socket
            // as closed until create replaces it with the delegate's.
            FileDescriptor fd = new FileDescriptor();
            this.fd = fd;
            Log.e(TAG, "FileDescriptor:" + this.fd);



            Constructor ctor = PlainSocketImplClass.getConstructor(Proxy.class);
            mSocketImpl = (SocketImpl) ctor.newInstance(aProxy);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void create(boolean isTCP) throws IOException {
        Log.e(TAG, "create: " + isTCP);

        try {



            // The delegate's OS socket, and so its descriptor, exists only after this call.
            Method method = PlainSocketImplClass.getDeclaredMethod("create", new Class[]{boolean.class});
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl, isTCP);

            Thread.sleep(10);

            // fd is a protected field declared on SocketImpl itself, so it is looked up on that
            // class rather than on PlainSocketImpl, then read from the delegate instance.
            Class<?> aClass = Class.forName("java.net.SocketImpl");

            Field declaredField = aClass.getDeclaredField("fd");
            declaredField.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) declaredField.get(mSocketImpl);

            Thread.sleep(10);


            // Sharing the descriptor lets read, write, setOption and close work through IoBridge
            // directly on the delegate's socket.
            this.fd = fd;
            Log.e(TAG, "FileDescriptor:" + this.fd);

        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void bind(InetAddress aHost, int aPort) throws IOException {
        Log.e(TAG, "bind:" + aHost.toString() + " " + String.valueOf(aPort));

        try {

            // Binds the delegate's socket, which after create is also this object's fd.
            Method method = PlainSocketImplClass.getDeclaredMethod("bind", new Class[]{InetAddress.class, int.class});
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl, aHost, aPort);

            Thread.sleep(10);

        } catch (Exception e) {
            // As in create, a failure reaches the caller as IOException.
            throw new IOException(e);
        }
    }

    @Override
    public void setOption(int aOption, Object aValue) throws SocketException {
        Log.e(TAG, "setOption");
        try {
            // setSocketOption is static, so invoke ignores the class object passed as receiver;
            // any failure, including an unsupported option, becomes a SocketException with no
            // message or cause.
            Method method = IoBridgeClass.getDeclaredMethod("setSocketOption", FileDescriptor.class, int.class, Object.class);
            method.setAccessible(true);
            Object object = method.invoke(IoBridgeClass, fd, aOption, aValue);
        } catch (Exception e) {
            throw new SocketException();
        }
    }

    @Override
    public Object getOption(int optID) throws SocketException {
        Log.e(TAG, "getOption");
        return null;
    }

    @Override
    protected void accept(SocketImpl newImpl) throws IOException {
        Log.e(TAG, "accept");
    }

    private boolean usingSocks() {
        return (proxy != null) && (proxy.type() == Proxy.Type.SOCKS);
    }
    private InetAddress socksGetServerAddress() throws UnknownHostException {
        InetSocketAddress caddr = (InetSocketAddress) proxy.address();
        String proxyName = caddr.getHostName();
        if (proxyName == null) {
            proxyName = caddr.getAddress().getHostAddress();
        }
        return InetAddress.getByName(proxyName);
    }

    private int socksGetServerPort() {
        InetSocketAddress caddr = (InetSocketAddress) proxy.address();
        return caddr.getPort();
    }

    @Override
    protected synchronized int available() throws IOException {
        Log.e(TAG, "available");
        try {

            // Delegates to PlainSocketImpl.available on the shared socket.
            Method method = PlainSocketImplClass.getDeclaredMethod("available", new Class[]{});
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl);
            // Any failure yields 0.
            return (Integer) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected synchronized void close() throws IOException {
        Log.e(TAG, "close");
        try {

            // Closes the shared descriptor through IoBridge; exceptions are printed, not thrown,
            // so callers see no close failure.
            Method methodClose = IoBridgeClass.getDeclaredMethod("closeSocket", FileDescriptor.class);
            methodClose.setAccessible(true);
            Object objectClose = methodClose.invoke(IoBridgeClass, fd);


            Method method = IoBridgeClass.getDeclaredMethod("closeSocket", FileDescriptor.class);
            method.setAccessible(true);
            Object object = method.invoke(IoBridgeClass, fd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void connect(String aHost, int aPort) throws IOException {
        Log.e(TAG, "connect1:host---" + aHost + " " + String.valueOf(port));

        // The name is resolved locally with InetAddress.getByName, so the SOCKS5 request later
        // carries the resolved numeric address rather than aHost.
        connect(InetAddress.getByName(aHost), aPort);

    }

    @Override
    protected void connect(InetAddress anAddr, int aPort) throws IOException {

        Log.e(TAG, "connect2:address--- " + address + " " + String.valueOf(port));
        // A timeout of 0 is passed, which Java socket connects treat as waiting with no limit.
        connect(anAddr, aPort, 0);
    }




    @Override
    protected void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        Log.e(TAG, "connect 3");
        // Any SocketAddress other than InetSocketAddress fails here with a ClassCastException.
        InetSocketAddress inetAddr = (InetSocketAddress) remoteAddr;

        connect(inetAddr.getAddress(), inetAddr.getPort(), timeout);
    }

    private void connect(InetAddress anAddr, int aPort, int timeout) throws IOException {
        Log.e(TAG, "connect: " + anAddr + " " + aPort + " " + timeout);
        try {


            Method method = PlainSocketImplClass.getDeclaredMethod("connect", new Class[]{InetAddress.class, int.class, int.class});
            method.setAccessible(true);

            // The delegate connects to the proxy's own address and port, not to anAddr; anAddr and
            // aPort reach the proxy only inside the SOCKS5 request.
            Object object = method.invoke(mSocketImpl,((InetSocketAddress)proxy.address()).getAddress(), ((InetSocketAddress)proxy.address()).getPort(), timeout);


            Thread.sleep(10);

            // Must follow the proxy connection, since the handshake is written and read on that
            // socket.
            socks5Connect(anAddr, aPort);

            Thread.sleep(10);


        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    private void checkNotClosed() throws IOException {

        // valid() is false until the descriptor holds an open OS socket, so this also fails before
        // create has run.
        if (!fd.valid()) {
            throw new SocketException("Socket is closed");
        }
    }

    @Override
    protected synchronized InputStream getInputStream() throws IOException {
        Log.e(TAG, "getInputStream");

        checkNotClosed();


        try {
            // Returns the delegate's stream. On failure it throws IOException.
            Method method = PlainSocketImplClass.getDeclaredMethod("getInputStream");
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl);
            return (InputStream) object;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static class HackedSocketInputStream extends InputStream {
        private final HackedSocketImpl socketImpl;

        public HackedSocketInputStream(HackedSocketImpl socketImpl) {
            this.socketImpl = socketImpl;
        }

        @Override
        public int available() throws IOException {
            Log.e(TAG, "CustomSocketInputStream available");
            return socketImpl.available();
        }

        @Override
        public void close() throws IOException {
            Log.e(TAG, "CustomSocketInputStream close");
            socketImpl.close();
        }

        @Override
        public int read() throws IOException {
            Log.e(TAG, "CustomSocketInputStream read");
            try {
                // readSingleByte reads through this stream's read(byte[], int, int). Any failure
                // throws IOException.
                Method method = StreamsClass.getDeclaredMethod("readSingleByte", InputStream.class);
                method.setAccessible(true);
                Object object = method.invoke(StreamsClass, this);
                return (Integer) object;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }


        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            Log.e(TAG, "CustomSocketInputStream read buffer");

            return socketImpl.read(buffer, byteOffset, byteCount);
        }

    }

    private static void checkOffsetAndCount(int arrayLength, int offset, int count) {
        // OR-ing offset and count makes the result negative if either is negative, and comparing
        // against arrayLength - count avoids overflowing offset + count; e.g. length 10, offset 8,
        // count 3 throws because 8 > 7.
        if ((offset | count) < 0 || offset > arrayLength - count) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    private int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        Log.e(TAG, "read");
        // A zero count returns before both the bounds check and the shutdown check, so it yields 0
        // even after end of stream.
        if (byteCount == 0) {
            return 0;
        }

        checkOffsetAndCount(buffer.length, byteOffset, byteCount);


        // After end of stream or shutdownInput, -1 is returned without touching the socket.
        if (shutdownInput) {
            return -1;
        }

        int readCount = 0;
        try {
            // Receives straight from the shared descriptor with flags 0 and no DatagramPacket,
            // bypassing the delegate's stream.
            Method method = IoBridgeClass.getDeclaredMethod("recvfrom", new Class[]{boolean.class, FileDescriptor.class, byte[].class, int.class, int.class, int.class, DatagramPacket.class, boolean.class});
            method.setAccessible(true);
            Object object = method.invoke(IoBridgeClass, true, fd, buffer, byteOffset, byteCount, 0, null, false);
            readCount = (Integer) object;
        } catch (Exception e) {
            throw new IOException(e);
        }

        // Zero is what recvfrom returns when the receive timed out.
        if (readCount == 0) {
            throw new SocketTimeoutException();
        }
        // -1 marks end of stream; setting the flag makes every later read return -1 at once.
        if (readCount == -1) {
            shutdownInput = true;
        }

        return readCount;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.e(TAG, "finalize");
        super.finalize();
    }

    @Override
    protected synchronized OutputStream getOutputStream() throws IOException {
        Log.e(TAG, "getOutputStream");


        try {
            Method method = PlainSocketImplClass.getDeclaredMethod("getOutputStream");
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl);
            // Pauses 100 ms after obtaining the delegate's stream and before returning it.
            Thread.sleep(100);
            return (OutputStream)object;

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every failure reaches this line, because the catch blocks above only print; the thrown
        // exception carries a message but no cause.
        throw new IOException("getOutputStream failed");
    }

    private static class HackedSocketOutputStream extends OutputStream {
        private final HackedSocketImpl socketImpl;

        public HackedSocketOutputStream(HackedSocketImpl socketImpl) {
            this.socketImpl = socketImpl;
        }

        @Override
        public void close() throws IOException {
            Log.e(TAG, "CustomSocketOutputStream close");
            socketImpl.close();
        }

        @Override
        public void write(int oneByte) throws IOException {
            Log.e(TAG, "CustomSocketOutputStream write");
            try {
                Method method = StreamsClass.getDeclaredMethod("writeSingleByte", OutputStream.class, int.class);
                method.setAccessible(true);
                Object object = method.invoke(StreamsClass, this, oneByte);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int byteCount) throws IOException {
            Log.e(TAG, "CustomSocketOutputStream write buffer");

            socketImpl.write(buffer, offset, byteCount);
        }
    }

    private void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        Log.e(TAG, "write");

        checkOffsetAndCount(buffer.length, byteOffset, byteCount);
        // sendto may accept fewer than byteCount bytes, so the loop re-sends the rest from the
        // advanced offset until none is left; e.g. 15 bytes with a first send of 10 leads to a
        // second send of 5 starting at offset 10.
        if (streaming) {
            int bytesWritten;
            while (byteCount > 0) {
                bytesWritten = 0;
                try {
                    Method method = IoBridgeClass.getDeclaredMethod("sendto", new Class[]{FileDescriptor.class,  byte[].class, int.class, int.class, int.class, InetAddress.class, int.class});
                    method.setAccessible(true);
                    Object object = method.invoke(IoBridgeClass,fd, buffer, byteOffset, byteCount, 0, null, 0);
                    bytesWritten = (Integer) object;
                } catch (Exception e) {
                    throw new IOException(e);
                }
                byteCount -= bytesWritten;
                byteOffset += bytesWritten;
            }
        } else {
            try {
                Method method = IoBridgeClass.getDeclaredMethod("sendto", new Class[]{FileDescriptor.class,  byte[].class, int.class, int.class, int.class, InetAddress.class, int.class});
                method.setAccessible(true);
                Object object = method.invoke(IoBridgeClass,fd, buffer, byteOffset, byteCount, 0, address, port);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    protected void listen(int backlog) throws IOException {
        Log.e(TAG, "listen");

    }

    @Override
    protected void shutdownInput() throws IOException {
        Log.e(TAG, "shutdownInput");
        // The flag is set before the delegate call, so reads return -1 even if that call fails;
        // its exceptions are only printed.
        shutdownInput = true;

        try {

            Method method = PlainSocketImplClass.getDeclaredMethod("shutdownInput");
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl);


            Thread.sleep(10);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void shutdownOutput() throws IOException {
        Log.e(TAG, "shutdownOutput");


        try {
            // Failures are printed and not thrown.
            Method method = PlainSocketImplClass.getDeclaredMethod("shutdownOutput");
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl);

            Thread.sleep(10);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void sendUrgentData(int value) throws IOException {
        Log.e(TAG, "sendUrgenData");

    }

    @Override
    protected boolean supportsUrgentData() {
        Log.e(TAG, "supportsUrgenData");

        return false;
    }

    public void initLocalPort(int localPort) {
        Log.e(TAG, "initLocalPort");

    }

    public void initRemoteAddressAndPort(InetAddress remoteAddress, int remotePort) {
        Log.e(TAG, "initRemoteAddressAndPort");
    }

    public void socksAccept() throws IOException {
        Log.e(TAG, "socksAccept");

    }


    /**
     * Runs the SOCKS5 client side on the already-open proxy connection: greeting, method check,
     * CONNECT request, reply check, then draining the bound address so the stream begins at
     * application data.
     */
    private void socks5Connect(InetAddress anAddress, int aPort)
            throws IOException {
        try {

            Thread.sleep(100);
            Method method = PlainSocketImplClass.getDeclaredMethod("getInputStream");
            method.setAccessible(true);
            Object object = method.invoke(mSocketImpl);
            Thread.sleep(100);

            InputStream in = (InputStream) object;




            // buf holds outgoing messages and readBuf the proxy's replies; both are reused across
            // the steps below.
            byte[] buf = new byte[1024];
            byte[] readBuf = new byte[1024];

            // SOCKS5 greeting
            buf[0] = 0x05; // SOCKS version;
            buf[1] = 0x01; // Number of methods
            buf[2] = 0x00; // NO AUTHENTICATION REQUIRED

            // Only the 3 greeting bytes are sent.
            write(buf, 0, 3);

            // The reply is 2 bytes, version then chosen method; fill reads through read on the
            // shared fd and blocks until both bytes arrive or the stream ends.
            fill(in, readBuf, 2);

            boolean check = false;

            // Any method other than 0x00 closes the socket and fails the connect.
            switch (readBuf[1] & 0xff) {
                case 0x00:
                    check = true;
                    break;
            }

            if (check) {
                buf[0] = 0x05; // SOCKS version;
                buf[1] = 0x01; // CONNECT command
                buf[2] = 0x00; // reserved
                // Address type 3 carries the destination as text, so the numeric address string
                // from getHostAddress is sent as a hostname, preceded by its length byte.
                buf[3] = 0x03; // DOMAINNAME
                byte[] hostb = Utils.str2byte(anAddress.getHostAddress());
                int len = hostb.length;
                buf[4] = (byte) len; // ip length
                System.arraycopy(hostb, 0, buf, 5, len);
                // The port goes out big-endian: for 443 the bytes are 0x01 then 0xBB.
                buf[5 + len] = (byte) (aPort >>> 8);
                buf[5 + len + 1] = (byte) (aPort & 0xff);
                int total_count = 5 + len + 2;

                write(buf, 0, total_count);


                // The first 4 reply bytes are version, reply code, reserved and address type; the
                // bound address after them is read next according to its type.
                fill(in, readBuf, 4);

                // A non-zero reply code closes the socket and fails the connect.
                if (readBuf[1] != 0) {
                    Log.e(TAG,readBuf[1] + "");
                    close();
                    throw new RuntimeException("ProxySOCKS5: server returns "
                            + readBuf[1]);
                }


                // Draining sizes follow the address type: IPv4 is 4 address bytes plus 2 port
                // bytes, a domain is a length byte then that many bytes plus 2, IPv6 is 16 plus 2;
                // any other type returns without reading more.
                switch (readBuf[3] & 0xff) {
                    case 0x01:
                        // IP
                        fill(in, readBuf, 6);
                        Log.e(TAG,"case 1");
                        return;
                    case 0x03:
                        // DOMAIN
                        fill(in, readBuf, 1);
                        // readBuf[0] now holds the name length, and masking with 0xff keeps
                        // lengths above 127 positive.
                        fill(in, readBuf, (readBuf[0] & 0xff) + 2);
                        Log.e(TAG,"case 3");
                        return;
                    case 0x04:
                        // IPv6
                        fill(in, readBuf, 18);
                        Log.e(TAG,"case 4");
                        return;
                }
            } else {
                // Reached when the proxy chose any method other than 0x00.
                close();
                throw new RuntimeException("fail in SOCKS5 proxy");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }


    }

    /**
     * Loops until exactly len bytes sit in buf from index 0, since one read may return fewer; e.g.
     * len 4 with reads of 3 and then 1 finishes in two passes. A -1 from read throws here, and
     * read itself throws SocketTimeoutException on 0.
     */
    private void fill(InputStream in, byte[] buf, int len) throws IOException {
        int s = 0;
        while (s < len) {
            int i = read(buf, s, len - s);
            if (i <= 0) {
                throw new IOException("ProxySOCKS5: stream is closed");
            }
            s += i;
        }
    }
}
