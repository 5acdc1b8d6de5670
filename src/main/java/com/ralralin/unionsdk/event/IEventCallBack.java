package com.ralralin.unionsdk.event;

/**
 * Receives pushed events.
 */
public interface IEventCallBack {

    /**
     * BtnMessageProcessor calls this directly from processMsg, so a slow callback holds up the
     * thread processing frames.
     */
    void onEvent(EventMessage message);
}
