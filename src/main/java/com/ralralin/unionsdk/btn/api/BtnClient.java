package com.ralralin.unionsdk.btn.api;

import com.ralralin.unionsdk.btn.api.env.DownloadFileOption;
import com.ralralin.unionsdk.btn.api.env.NodeGroupRegisterConfig;
import com.ralralin.unionsdk.btn.api.env.NodeRegisterConfig;
import com.ralralin.unionsdk.btn.api.network.BtnClientNetwork;
import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.env.RequestOption;

/**
 * Entry class of the BTN client: startup connects to the BTN server and registers the node (and
 * the node group when one is given); requests are sent and events listened to through
 * getBtnClientNetwork().
 */
public class BtnClient {

    private BtnClientNetwork btnClientNetwork;

    /**
     * @param networkOption a BtnNetworkOption with the server addresses
     * @param sslOption TLS settings, whose context is null for plain TCP; must not be null
     * @param nodeGroupRegisterConfig null, or one without a node prefix URL, for no node group
     * @return false when the client could not start
     */
    public boolean startup(NetworkOption networkOption, RequestOption requestOption, ISslOption sslOption,
        NodeRegisterConfig nodeRegisterConfig, NodeGroupRegisterConfig nodeGroupRegisterConfig,
        DownloadFileOption downloadFileOption) {
        // The field is set only after startup succeeds, so a failed start leaves it unchanged.
        BtnClientNetwork network = new BtnClientNetwork();
        if (!network.startup(networkOption, requestOption, sslOption, nodeRegisterConfig, nodeGroupRegisterConfig,
            this, downloadFileOption)) {
            return false;
        }
        this.btnClientNetwork = network;
        return true;
    }

    /**
     * Closes the connections and stops the client's tasks and threads; false when it was not
     * started.
     */
    public boolean shutDown() {
        // A second shutDown also returns false here.
        if (btnClientNetwork == null) {
            return false;
        }
        boolean result = btnClientNetwork.shutDown();
        // Cleared whatever the result, so later calls see the client as stopped.
        btnClientNetwork = null;
        return result;
    }

    /**
     * The network to send requests and listen to events through; null before a successful startup.
     */
    public BtnClientNetwork getBtnClientNetwork() {
        return btnClientNetwork;
    }
}
