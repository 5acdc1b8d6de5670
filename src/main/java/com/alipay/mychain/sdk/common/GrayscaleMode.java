/*
 * Grayscale modes with integer codes; unlike the sibling enums, unknown is code 2 here, not 0.
 */
package com.alipay.mychain.sdk.common;

public enum GrayscaleMode {
    PRE_RELEASE(0),
    GRAYSCALE(1),
    GRAYSCALE_MODE_UNKNOWN(2);

    private int code;

    GrayscaleMode(int code) {

        this.code = code;
    }

    public int getCode() {

        return code;
    }
}
