package com.alipay.mychain.sdk.crypto.hash;

import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;

/**
 * A 32-byte hash value, such as the one that keys a request or names a block. new Hash() is the
 * zero hash.
 */
public class Hash extends BaseFixedSizeByteArray {

    public Hash() {
        this(new byte[32]);
    }

    public Hash(byte[] value) {
        // 32 is passed to the base class as the fixed size every hash has.
        super(value, 32);
    }
}
