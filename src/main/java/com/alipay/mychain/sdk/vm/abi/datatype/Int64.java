/*
 * Holds a signed 64-bit contract integer as a BigInteger, which the encoder writes little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Signed 64-bit integer.
 */
public class Int64 extends AbstractNumericType {

    public Int64(BigInteger value) {
        super(value);
    }
}
