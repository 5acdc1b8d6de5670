/*
 * Holds an unsigned 32-bit contract integer as a BigInteger, which MyWasmTypeEncoder writes
 * little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Unsigned 32-bit integer.
 */
public class Uint32 extends AbstractNumericType {

    public Uint32(BigInteger value) {
        super(value);
    }
}
