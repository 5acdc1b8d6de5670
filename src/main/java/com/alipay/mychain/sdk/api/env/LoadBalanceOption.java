package com.alipay.mychain.sdk.api.env;

/**
 * Whether requests are spread over nodes; off by default.
 */
public class LoadBalanceOption {

    /**
     * Defaults to false, so requests are not spread until it is enabled.
     */
    private boolean enable = false;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
