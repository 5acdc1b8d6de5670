/*
 * Holds a signed 16-bit contract integer as a BigInteger, which the encoder writes little-endian.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * Signed 16-bit integer.
 */
public class Int16 extends AbstractNumericType {

    public Int16(BigInteger value) {
        super(value);
    }
}
