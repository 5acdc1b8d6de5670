package com.ralralin.unionsdk.btn.api.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers of the BTN client.
 */
public class BtnCommUtil {

    private static final AtomicLong SEQ = new AtomicLong();

    /**
     * The next sequence number of this process; each call gives a greater one.
     */
    public static long getSeq() {
        // The first value is 1. After Long.MAX_VALUE it wraps to negative numbers.
        return SEQ.incrementAndGet();
    }
}
