package com.alipay.mychain.sdk.api.env;

/**
 * How long a request waits for the node's answer, in milliseconds; 10000 by default.
 */
public class RequestOption {

    /**
     * Also how long EventService.listenEvent blocks waiting for the listen answer.
     */
    private int sendRequestTimeoutMs = 10000;

    public int getSendRequestTimeoutMs() {
        return sendRequestTimeoutMs;
    }

    public void setSendRequestTimeoutMs(int sendRequestTimeoutMs) {
        this.sendRequestTimeoutMs = sendRequestTimeoutMs;
    }
}
