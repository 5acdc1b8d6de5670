/*
 * Each constant pairs a numeric code with a description. Only SUCCESS reports isSuccess, and
 * forNumber maps a numeric code back to its constant.
 */
package com.ralralin.unionsdk.exception.errorCode;

/**
 * Error codes of the SDK.
 */
public enum ChainErrorCode implements IErrorCode {
    SUCCESS(0, "success"),
    SYSTEM_ERROR(1, "system error"),
    CONNECTION_IS_NULL(10001, "connection is null"),
    CONNECTION_IS_DISCONNECTED(10002, "connection is disconnected"),
    NODE_NOT_REGISTER_ERROR(10003, "node is not registered"),
    NODE_GROUP_NOT_REGISTER_ERROR(10004, "node group is not registered"),
    MESSAGEPROCESSOR_SAVECONTEXT_ERROR(10005, "message processor save context error"),
    SDK_SENDREQUEST_INTERNAL_ERROR(10006, "send request internal error"),
    SDK_TIMED_OUT(10007, "sdk timed out"),
    SDK_MESSAGE_REACHED_MAX_QUEUE_SIZE(10008, "message reached max queue size");

    private final int errorCode;
    private final String errorDesc;

    ChainErrorCode(int errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorDesc() {
        return errorDesc;
    }

    @Override
    public boolean isSuccess() {
        // Success is decided by identity with SUCCESS, not by the numeric value alone.
        return this == SUCCESS;
    }

    /**
     * The constant with that code, or null when none has it.
     */
    public static ChainErrorCode forNumber(int errorCode) {
        // This is a linear scan over every constant. For example, forNumber(10007) returns
        // SDK_TIMED_OUT, while forNumber(2) matches nothing and returns null.
        for (ChainErrorCode value : values()) {
            if (value.errorCode == errorCode) {
                return value;
            }
        }
        return null;
    }
}
