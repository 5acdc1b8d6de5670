/*
 * Pairs an error code with optional data of any type. The data stays null until setData is called,
 * for example on failure.
 */
package com.ralralin.unionsdk.btn.api.response;

import com.ralralin.unionsdk.exception.errorCode.IErrorCode;

/**
 * An error code with the data it came with.
 */
public class Result<T> {

    private IErrorCode errorCode;
    private T data;

    public Result(IErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public IErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(IErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
