/*
 * Holds an unsigned 128-bit contract integer as a BigInteger, which MyWasmTypeEncoder writes
 * little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Unsigned 128-bit integer.
 */
public class Uint128 extends AbstractNumericType {

    public Uint128(BigInteger value) {
        super(value);
    }
}
