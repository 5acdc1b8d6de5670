package com.ralralin.unionsdk.domain;

import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.exception.errorCode.IErrorCode;

/**
 * Result of a request; a new one is a success.
 */
public class Response {

    /**
     * Defaults to SUCCESS, so a response whose code is never set reads as a success.
     */
    private IErrorCode errorCode = ChainErrorCode.SUCCESS;

    public IErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(IErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
