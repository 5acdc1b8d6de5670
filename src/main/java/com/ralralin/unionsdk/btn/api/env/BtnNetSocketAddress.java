/*
 * Pairs a server InetSocketAddress with its master or slave role. BtnNetworkOption copies these
 * addresses in order into its plain socket list, and BtnConnectionPoolManager builds one
 * connection for each, recording its list position as the connect index.
 */
package com.ralralin.unionsdk.btn.api.env;

import com.ralralin.unionsdk.btn.api.enums.NetSocketAddressTypeEnum;

import java.net.InetSocketAddress;

/**
 * A server address with its role (master or slave).
 */
public class BtnNetSocketAddress {

    private final InetSocketAddress netSocketAddress;
    private final NetSocketAddressTypeEnum netSocketAddressTypeEnum;

    public BtnNetSocketAddress(InetSocketAddress netSocketAddress, NetSocketAddressTypeEnum netSocketAddressTypeEnum) {
        this.netSocketAddress = netSocketAddress;
        this.netSocketAddressTypeEnum = netSocketAddressTypeEnum;
    }

    public InetSocketAddress getNetSocketAddress() {
        return netSocketAddress;
    }

    public NetSocketAddressTypeEnum getNetSocketAddressTypeEnum() {
        return netSocketAddressTypeEnum;
    }
}
