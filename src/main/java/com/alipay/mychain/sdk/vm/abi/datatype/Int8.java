/*
 * Holds a signed 8-bit contract integer as a BigInteger, which the encoder writes little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Signed 8-bit integer.
 */
public class Int8 extends AbstractNumericType {

    public Int8(BigInteger value) {
        super(value);
    }
}
