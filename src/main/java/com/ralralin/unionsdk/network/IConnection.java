package com.ralralin.unionsdk.network;

/**
 * A connection to one server.
 */
public interface IConnection {

    boolean init();

    boolean connect();

    /**
     * BtnHeartBeatTask calls this after too many missed pongs in a row.
     */
    boolean disConnect();
}
