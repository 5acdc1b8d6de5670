/*
 * Grayscale action kinds, each paired with an integer code, starting at 0 for unknown.
 */
package com.alipay.mychain.sdk.common;

public enum  GrayscaleAction {
    UNKNOWN_ACTION(0),
    DEPLOY_CODE_ACTION(1),
    UPDATE_CODE_ACTION(2);

    private int code;

    GrayscaleAction(int code) {

        this.code = code;
    }

    public int getCode() {

        return code;
    }
}
