package com.ralralin.unionsdk.btn.api.enums;

import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;

/**
 * Error codes of the BTN client; each value is the code of a ChainErrorCode.
 */
public enum ErrorCodeEnums {
    /**
     * Shares the numeric code of NODE_NOT_REGISTER_ERROR, so the two compare equal by value.
     */
    BTN_SDK_NODE_NOT_REGISTER(ChainErrorCode.NODE_NOT_REGISTER_ERROR.getErrorCode());

    private final int value;

    ErrorCodeEnums(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
