package com.alipay.mychain.sdk.utils;

import java.net.InetSocketAddress;

/**
 * Address helpers.
 */
public class NetUtils {

    /**
     * The textual IP of the address, or its host name when it was never resolved.
     */
    public static String getIpAddress(InetSocketAddress socketAddress) {
        if (socketAddress.getAddress() == null) {
            // getHostString gives the name as it was given, without a reverse lookup.
            return socketAddress.getHostString();
        }
        return socketAddress.getAddress().getHostAddress();
    }
}
