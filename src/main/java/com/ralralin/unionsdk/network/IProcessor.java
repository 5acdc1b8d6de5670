/*
 * Declares a handler that takes a received message with its endpoint and returns any result.
 */
package com.ralralin.unionsdk.network;

/**
 * Handles received messages.
 */
public interface IProcessor {

    Object processMessage(Object message, String endpoint);
}
