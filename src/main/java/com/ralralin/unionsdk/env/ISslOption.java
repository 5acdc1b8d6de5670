package com.ralralin.unionsdk.env;

import io.netty.handler.ssl.SslContext;

/**
 * TLS settings handed in by the SDK's caller.
 */
public interface ISslOption {

    /**
     * The client TLS context, or null for a plain TCP connection.
     */
    SslContext getSslContext();
}
