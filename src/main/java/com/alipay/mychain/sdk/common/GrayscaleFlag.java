/*
 * Grayscale verification flags with integer codes: 0 unknown, 1 pre-verification, 2 grayscale
 * verification.
 */
package com.alipay.mychain.sdk.common;

public enum  GrayscaleFlag {
    GRAYSCALE_UNKNOWN_FLAG(0),
    PRE_VERIFICATION_FLAG(1),
    GRAYSCALE_VERIFICATION_FLAG(2);

    private int code;

    GrayscaleFlag(int code) {

        this.code = code;
    }

    public int getCode() {

        return code;
    }
}
