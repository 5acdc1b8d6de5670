/*
 * Holds a signed 128-bit contract integer as a BigInteger, which MyWasmTypeEncoder writes
 * little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Signed 128-bit integer.
 */
public class Int128 extends AbstractNumericType {

    public Int128(BigInteger value) {
        super(value);
    }
}
