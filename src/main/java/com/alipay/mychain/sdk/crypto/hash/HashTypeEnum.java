package com.alipay.mychain.sdk.crypto.hash;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * The hash algorithms the SDK offers, each backed by a Bouncy Castle digest.
 */
public enum HashTypeEnum {
    SHA256 {
        @Override
        Digest newDigest() {
            return new SHA256Digest();
        }
    },
    /**
     * SM3 also gives a 32-byte digest, the same size as SHA-256.
     */
    SM3 {
        @Override
        Digest newDigest() {
            return new SM3Digest();
        }
    };

    /**
     * A fresh digest of this algorithm; digests keep state, so each hash takes its own.
     */
    abstract Digest newDigest();
}
