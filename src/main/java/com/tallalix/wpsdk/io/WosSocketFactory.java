/*
 * Acts as a SocketImplFactory that gives each new socket a HackedSocketImpl built around a fixed
 * proxy address on the loopback interface. That implementation then performs the SOCKS5 handshake
 * against this address whenever the socket connects.
 */
package com.tallalix.wpsdk.io;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class WosSocketFactory implements SocketImplFactory {
    @Override
    public SocketImpl createSocketImpl() {
        // Every socket is routed through the local proxy on port 1080.
        try {
            SocketAddress proxyAddr = new InetSocketAddress("127.0.0.1", 1080);
            // HackedSocketImpl's connect reads only this Proxy's address and runs a SOCKS5
            // handshake regardless of the HTTP type.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
            SocketImpl socket = new HackedSocketImpl(proxy);
            Log.e("WosSocketFactory", "hacked");
            return socket;
        }
        catch(Exception e) {
            e.printStackTrace();
            // On failure the factory returns null instead of throwing.
            return null;
        }
    }
}
