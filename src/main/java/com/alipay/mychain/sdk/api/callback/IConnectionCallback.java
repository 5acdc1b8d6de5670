package com.alipay.mychain.sdk.api.callback;

import java.net.InetSocketAddress;

/**
 * Told when a connection to a node comes up or goes down, named by its address or, through a BTN
 * network, by the chain node id.
 */
public interface IConnectionCallback {

    void onConnect(InetSocketAddress socketAddress);

    void onDisConnect(InetSocketAddress socketAddress);

    /**
     * The String overloads name the peer by BTN chain node id instead of socket address.
     */
    void onConnect(String btnChainNid);

    void onDisConnect(String btnChainNid);
}
