package com.ralralin.unionsdk.btn.api.env;

import com.ralralin.unionsdk.env.NetworkOption;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Network option of the BTN client: the server addresses with their roles.
 */
public class BtnNetworkOption extends NetworkOption {

    /**
     * Starts empty while the base list is filled only by the setter; adding to this list directly
     * leaves the base list behind.
     */
    private List<BtnNetSocketAddress> btnSocketAddressList = new ArrayList<BtnNetSocketAddress>();

    public List<BtnNetSocketAddress> getBtnSocketAddressList() {
        return btnSocketAddressList;
    }

    /**
     * Also replaces the base socket address list with the same addresses in the same order, so an
     * index means the same server in both lists.
     */
    public void setBtnSocketAddressList(List<BtnNetSocketAddress> btnSocketAddressList) {
        // The list is kept as given; later changes to it do not reach the base list.
        this.btnSocketAddressList = btnSocketAddressList;
        List<InetSocketAddress> socketAddressList = new ArrayList<InetSocketAddress>();
        for (BtnNetSocketAddress btnNetSocketAddress : btnSocketAddressList) {
            socketAddressList.add(btnNetSocketAddress.getNetSocketAddress());
        }
        setSocketAddressList(socketAddressList);
    }
}
