/*
 * Returns a fixed proxy address, the loopback host and a constant port, with nothing read from
 * configuration.
 */
package com.tallalix.wpsdk.util;

public class ProxyConfig {
    public static String getHost() {
        return "127.0.0.1";
    }

    public static int getPort() {
        return 8118;
    }
}
