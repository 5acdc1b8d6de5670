/*
 * Holds an unsigned 16-bit contract integer as a BigInteger, which MyWasmTypeEncoder writes
 * little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Unsigned 16-bit integer.
 */
public class Uint16 extends AbstractNumericType {

    public Uint16(BigInteger value) {
        super(value);
    }
}
