/*
 * Wraps the bytes of an account or contract id, built from raw bytes or a hex string and rendered
 * back as hex; ZERO holds 32 zero bytes.
 */
package com.alipay.mychain.sdk.domain.account;

import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * The 32-byte id of an account or contract.
 */
public class Identity {

    public static final Identity ZERO = new Identity(new byte[32]);

    private final byte[] value;

    public Identity(byte[] value) {
        this.value = value;
    }

    public Identity(String hexValue) {
        this(ByteUtils.hexStringToBytes(hexValue));
    }

    public byte[] getValue() {
        return value;
    }

    public String hexStrValue() {
        return ByteUtils.toHexString(value);
    }
}
