/*
 * Mutable holder for request-level timing settings: timeouts for synchronous and asynchronous
 * requests, a recovery wait and a heartbeat timeout, each with a default and a getter/setter pair.
 */
package com.ralralin.unionsdk.env;

public class RequestOption {

    /** 业务请求超时时间 默认60秒 */
    private Integer sendRequestTimeoutMs = 60000;

    /**
     * Defaults to 60000, the same as the synchronous timeout, but is set independently.
     */
    private Integer sendAsyncRequestTimeoutMs = 60000;

    /** btn server恢复时间 */
    private int btnServerRecoveryTime = 1000 * 15;

    /**
     * Defaults to 1000 * 6 = 6000 milliseconds.
     */
    private int heartBeatTimeoutMs = 1000 * 6;

    public Integer getSendRequestTimeoutMs() {
        return sendRequestTimeoutMs;
    }

    public void setSendRequestTimeoutMs(Integer sendRequestTimeoutMs) {
        this.sendRequestTimeoutMs = sendRequestTimeoutMs;
    }

    public Integer getSendAsyncRequestTimeoutMs() {
        return sendAsyncRequestTimeoutMs;
    }

    public void setSendAsyncRequestTimeoutMs(Integer sendAsyncRequestTimeoutMs) {
        this.sendAsyncRequestTimeoutMs = sendAsyncRequestTimeoutMs;
    }

    /**
     * Defaults to 1000 * 15 = 15000; it is an int, so unlike the Integer options it can't be null.
     */
    public int getBtnServerRecoveryTime() {
        return btnServerRecoveryTime;
    }

    public void setBtnServerRecoveryTime(int btnServerRecoveryTime) {
        this.btnServerRecoveryTime = btnServerRecoveryTime;
    }

    public int getHeartBeatTimeoutMs() {
        return heartBeatTimeoutMs;
    }

    public void setHeartBeatTimeoutMs(int heartBeatTimeoutMs) {
        this.heartBeatTimeoutMs = heartBeatTimeoutMs;
    }
}
