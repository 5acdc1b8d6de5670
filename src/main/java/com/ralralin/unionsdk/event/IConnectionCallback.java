package com.ralralin.unionsdk.event;

/**
 * Told when a connection comes up or goes down.
 */
public interface IConnectionCallback {

    /**
     * Called with the endpoint that came up.
     */
    void onConnect(EventMessage eventMessage);

    void onDisConnect(EventMessage eventMessage);
}
