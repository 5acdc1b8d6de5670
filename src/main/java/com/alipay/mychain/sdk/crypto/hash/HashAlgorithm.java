package com.alipay.mychain.sdk.crypto.hash;

import org.bouncycastle.crypto.Digest;

/**
 * One hash algorithm; safe to share, as each call takes a fresh digest.
 */
public class HashAlgorithm {

    private final HashTypeEnum hashTypeEnum;

    /**
     * Package-private; instances come only from HashFactory.getHash.
     */
    HashAlgorithm(HashTypeEnum hashTypeEnum) {
        this.hashTypeEnum = hashTypeEnum;
    }

    /**
     * The digest of the whole input.
     */
    public byte[] hash(byte[] data) {
        // A fresh digest on each call, so concurrent calls on one instance share no state.
        Digest digest = hashTypeEnum.newDigest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
