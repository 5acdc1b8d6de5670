/*
 * Holds an unsigned 8-bit contract integer as a BigInteger, which the encoder writes
 * little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Unsigned 8-bit integer.
 */
public class Uint8 extends AbstractNumericType {

    public Uint8(BigInteger value) {
        super(value);
    }
}
