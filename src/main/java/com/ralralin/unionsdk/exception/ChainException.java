package com.ralralin.unionsdk.exception;

/**
 * Runtime error of the SDK with its error code.
 */
public class ChainException extends RuntimeException {

    private final int errorCode;

    /**
     * errorCode is the int code, for example 10007 for SDK_TIMED_OUT.
     */
    public ChainException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
