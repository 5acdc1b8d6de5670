package com.alipay.mychain.sdk.crypto.hash;

/**
 * Gives the default hash type and the algorithm of a type.
 */
public class HashFactory {

    /**
     * The default hash type: SHA-256.
     */
    public static HashTypeEnum getHashTypeEnum() {
        return HashTypeEnum.SHA256;
    }

    public static HashAlgorithm getHash(HashTypeEnum hashTypeEnum) {
        // A new instance each call; it holds no digest state, so one can be reused.
        return new HashAlgorithm(hashTypeEnum);
    }
}
