/*
 * Re-registers the event service's events each time a connection opens, whether it is reported as
 * a socket address or as a chain node id, and does nothing on disconnect. Both onConnect overloads
 * apply the same network-option check to decide which endpoint text goes to reRegisterAllEvents.
 */
package com.alipay.mychain.sdk.api.service.event;

import com.alipay.mychain.sdk.api.callback.IConnectionCallback;
import com.alipay.mychain.sdk.api.service.EventService;
import com.alipay.mychain.sdk.utils.NetUtils;

import java.net.InetSocketAddress;

public class EventConnectCallback implements IConnectionCallback {

    private final EventService eventService;

    public EventConnectCallback(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    public void onConnect(InetSocketAddress socketAddress) {
        if (null != eventService) {
            // The connection's own endpoint is passed only when optimal-link or load-balance mode
            // is on; otherwise an empty string is passed.
            if (eventService.getEnv().getNetworkOption().getOptimalNetworkLinkOption().getEnable()
                || eventService.getEnv().getNetworkOption().getLoadBalanceOption().isEnable()) {
                // Builds the endpoint as the address text, a colon and the port number.
                String endpoint = NetUtils.getIpAddress(socketAddress) + ":" + socketAddress.getPort();
                //重新注册已经注册的event
                eventService.reRegisterAllEvents(endpoint);
            } else {
                eventService.reRegisterAllEvents("");
            }
        }
    }

    @Override
    public void onDisConnect(InetSocketAddress socketAddress) {
    }

    @Override
    public void onConnect(String btnChainNid) {
        if (null != eventService) {
            // Same rule as the socket overload, except the node id itself serves as the endpoint.
            if (eventService.getEnv().getNetworkOption().getOptimalNetworkLinkOption().getEnable()
                || eventService.getEnv().getNetworkOption().getLoadBalanceOption().isEnable()) {
                //重新注册已经注册的event
                eventService.reRegisterAllEvents(btnChainNid);
            } else {
                eventService.reRegisterAllEvents("");
            }
        }
    }

    @Override
    public void onDisConnect(String btnChainNid) {
    }
}
