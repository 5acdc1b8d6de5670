/*
 * Grayscale status codes 0 to 4, extending the action codes with grayscale verification and
 * version switchback steps.
 */
package com.alipay.mychain.sdk.common;

public enum  GrayscaleStatus {
    UNKNOWN_ACTION(0),
    DEPLOY_CODE_ACTION(1),
    UPDATE_CODE_ACTION(2),
    GRAYSCALE_VERIFICATION_ACTION(3),
    VERSION_SWITCHBACK_ACTION(4);

    private int code;

    GrayscaleStatus(int code) {

        this.code = code;
    }

    public int getCode() {

        return code;
    }
}
