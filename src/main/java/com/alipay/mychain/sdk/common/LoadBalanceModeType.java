/*
 * Load-balancing modes with integer codes: mixed (0), consensus single (1) or nonconsensus single
 * (2).
 */
package com.alipay.mychain.sdk.common;

public enum LoadBalanceModeType {
    MIXED_MODE(0),
    CONSENSUS_SINGLE_MODE(1),
    NONCONSENSUS_SINGLE_MODE(2);

    private int code;

    LoadBalanceModeType(int code) {

        this.code = code;
    }

    public int getCode() {

        return code;
    }
}
