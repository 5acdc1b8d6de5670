package com.ralralin.unionsdk.network.netty.channel;

/**
 * State of a connection's channel.
 */
public enum ChannelStatus {
    CONNECTED,
    /**
     * The channel is being opened and is not usable yet.
     */
    CONNECTING,
    DISCONNECTED
}
