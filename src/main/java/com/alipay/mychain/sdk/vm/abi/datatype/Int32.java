/*
 * Holds a signed 32-bit contract integer as a BigInteger, which the encoder writes little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Signed 32-bit integer.
 */
public class Int32 extends AbstractNumericType {

    public Int32(BigInteger value) {
        super(value);
    }
}
