package com.ralralin.unionsdk.network.connection;

/**
 * The network a client sends requests of type T through.
 */
public interface INetwork<T> {

    boolean removeConnection(String endpoint);

    /**
     * The endpoint is "host:port".
     */
    long getLastActiveTime(String endpoint);
}
