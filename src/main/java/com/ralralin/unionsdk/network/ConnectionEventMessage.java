package com.ralralin.unionsdk.network;

import com.ralralin.unionsdk.event.EventMessage;

/**
 * Connection event: the endpoint and the connection it concerns.
 */
public class ConnectionEventMessage extends EventMessage {

    /**
     * The connection the event concerns, next to its endpoint.
     */
    private IConnection connection;

    public IConnection getConnection() {
        return connection;
    }

    public void setConnection(IConnection connection) {
        this.connection = connection;
    }
}
