package com.ralralin.unionsdk.btn.domain.tndefine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared values of the frame layer.
 */
public class TnCommon {

    private static final AtomicInteger HOST_INCREMENT = new AtomicInteger();

    /**
     * The next track id of this process; each call gives a greater one.
     */
    public static Integer getHostIncrementInt() {
        // The first value is 1. After Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
        return HOST_INCREMENT.incrementAndGet();
    }
}
