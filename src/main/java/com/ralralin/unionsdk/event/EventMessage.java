/*
 * Carries a received message and the endpoint it came from to callbacks. Both fields are null
 * until they are set.
 */
package com.ralralin.unionsdk.event;

/**
 * What is delivered to event and connection callbacks.
 */
public class EventMessage {

    private Object message;
    private String endpoint;

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
