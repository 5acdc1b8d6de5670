/*
 * Holds an unsigned 64-bit contract integer as a BigInteger, which MyWasmTypeEncoder writes
 * little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Unsigned 64-bit integer.
 */
public class Uint64 extends AbstractNumericType {

    public Uint64(BigInteger value) {
        super(value);
    }
}
