package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.exception.errorCode.IErrorCode;

/**
 * Response of a BTN request, with the reply frame when one came.
 */
public class BtnResponse extends Response {

    private TnMessage tnMessage;

    /**
     * tnMessage stays null until a reply frame is set, as in a timed-out response.
     */
    public BtnResponse(IErrorCode errorCode) {
        setErrorCode(errorCode);
    }

    public TnMessage getTnMessage() {
        return tnMessage;
    }

    public void setTnMessage(TnMessage tnMessage) {
        this.tnMessage = tnMessage;
    }
}
