/*
 * Message categories for load balancing with integer codes: transaction request, receipt query,
 * other.
 */
package com.alipay.mychain.sdk.common;

public enum  LoadBalanceMsgType {
    REQ_TX(0),
    QUERY_RECEIPT(1),
    OTHER(2);

    private int code;

    LoadBalanceMsgType(int code) {

        this.code = code;
    }

    public int getCode() {

        return code;
    }
}
