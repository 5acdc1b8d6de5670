package com.alipay.mychain.sdk.api.env;

/**
 * Whether requests go over the best link to a node; off by default.
 */
public class OptimalNetworkLinkOption {

    private boolean enable = false;

    /**
     * Read through getEnable, not isEnable as in LoadBalanceOption.
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
