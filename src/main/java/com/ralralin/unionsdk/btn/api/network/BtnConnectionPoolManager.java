package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.api.env.BtnNetSocketAddress;
import com.ralralin.unionsdk.btn.api.env.BtnNetworkOption;
import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.network.MessageProcessor;
import com.ralralin.unionsdk.network.connection.ConnectionPoolManager;
import com.ralralin.unionsdk.network.connection.TcpConnection;
import com.ralralin.unionsdk.task.TimerTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one BtnTcpConnection per configured address. The pool, keyed by endpoint, holds the ones in
 * use: a connection leaves it when it drops and is put back after it connects again.
 */
public class BtnConnectionPoolManager extends ConnectionPoolManager {

    private static final Logger logger = LoggerFactory.getLogger(BtnConnectionPoolManager.class);

    private final List<TcpConnection> tcpConnectionList = new ArrayList<>();

    private final Map<String, TcpConnection> connectionPool = new ConcurrentHashMap<>();

    /**
     * Makes, connects and pools one connection per configured address; one that does not connect
     * now is connected again by its next send. Fails when none connects.
     */
    public boolean startup(NetworkOption networkOption, ISslOption sslOption, MessageProcessor messageProcessor,
        TimerTaskManager timerTaskManager, String nodeId) {
        // Needs a BtnNetworkOption; any other NetworkOption throws ClassCastException.
        List<BtnNetSocketAddress> addressList = ((BtnNetworkOption)networkOption).getBtnSocketAddressList();
        int connected = 0;
        for (int i = 0; i < addressList.size(); i++) {
            BtnTcpConnection connection =
                new BtnTcpConnection(networkOption, sslOption, messageProcessor, timerTaskManager, nodeId);
            connection.setBtnNetSocketAddress(addressList.get(i));
            // The index is the position in the address list, the same as in the base socket
            // address list.
            connection.setConnectIndex(i);
            connection.init();
            // Kept in the full list whether or not it connects, so shutDown and the heartbeat
            // lookup still reach it.
            tcpConnectionList.add(connection);
            if (connection.connect()) {
                connected++;
            } else {
                logger.error("【BtnConnectionPoolManager】endpoint:{}, connect failed", connection.getEndpoint());
            }
            // Pooled even when the first connect failed; getConnection(boolean) skips it until its
            // channel is active.
            connectionPool.put(connection.getEndpoint(), connection);
        }
        // Succeeds if at least one address connected; an empty address list fails.
        if (connected == 0) {
            logger.error("【BtnConnectionPoolManager】no BTN server address could be connected");
            return false;
        }
        return true;
    }

    /**
     * All connections made at startup, pooled or not.
     */
    public List<TcpConnection> getTcpConnectionList() {
        return tcpConnectionList;
    }

    /**
     * A pooled connection whose channel is active (and, if asked, whose node is registered), or
     * null when there is none.
     */
    public TcpConnection getConnection(boolean nodeRegisteredOnly) {
        // Returns the first match in map order, which need not be the address order.
        for (TcpConnection connection : connectionPool.values()) {
            BtnTcpConnection btnTcpConnection = (BtnTcpConnection)connection;
            // A null channel counts as not connected.
            if (btnTcpConnection.getChannel() != null && btnTcpConnection.getChannel().isActive()
                && (!nodeRegisteredOnly || btnTcpConnection.isNodeRegisterStatus())) {
                return btnTcpConnection;
            }
        }
        return null;
    }

    @Override
    public TcpConnection getConnection(String endpoint) {
        // ConcurrentHashMap refuses null keys, so a null endpoint returns null instead of
        // throwing.
        if (endpoint == null) {
            return null;
        }
        return connectionPool.get(endpoint);
    }

    /**
     * The connection with this endpoint among all of them, pooled or not, or null.
     */
    public TcpConnection getConnectionForHeartBeart(String endpoint) {
        // Searches the full list, so it finds connections that have left the pool.
        for (TcpConnection connection : tcpConnectionList) {
            if (connection.getEndpoint() != null && connection.getEndpoint().equals(endpoint)) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Puts a connection back in the pool under its endpoint; with a null connection the one with
     * that endpoint is taken from all connections.
     */
    public void saveConnection(String endpoint, BtnTcpConnection connection, Map<String, Boolean> nodeAndNodeGroupStatus) {
        BtnTcpConnection btnTcpConnection =
            connection != null ? connection : (BtnTcpConnection)getConnectionForHeartBeart(endpoint);
        if (btnTcpConnection == null) {
            logger.error("【BtnConnectionPoolManager】endpoint:{}, no connection to save", endpoint);
            return;
        }
        // Replaces any connection already pooled under this endpoint.
        connectionPool.put(endpoint, btnTcpConnection);
    }

    public boolean removeConnection(String endpoint) {
        // True only when a connection was actually removed.
        return endpoint != null && connectionPool.remove(endpoint) != null;
    }

    /**
     * Closes every connection and stops its sender pool and the message processor.
     */
    public void shutDown() {
        // Goes over the full list, so connections out of the pool are closed too.
        for (TcpConnection connection : tcpConnectionList) {
            connection.disConnect();
            connection.shutDown();
        }
        connectionPool.clear();
    }
}
