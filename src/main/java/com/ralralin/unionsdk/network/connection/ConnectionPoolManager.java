package com.ralralin.unionsdk.network.connection;

/**
 * Holds the connections of a network, by endpoint ("host:port").
 */
public abstract class ConnectionPoolManager {

    /**
     * Returns the connection for the endpoint, or null when there is none.
     */
    public abstract TcpConnection getConnection(String endpoint);
}
