package com.ralralin.unionsdk.network;

/**
 * Told of what happens on a channel.
 */
public interface INetworkEventHandler {

    /**
     * remoteAddress is "host:port", or null when the channel has no remote address.
     */
    void onMessage(Object msg, String remoteAddress);

    /**
     * ClientInitializer calls this both when a channel turns inactive and when an exception is
     * caught, so one failure can arrive twice.
     */
    void onError(String remoteAddress);
}
