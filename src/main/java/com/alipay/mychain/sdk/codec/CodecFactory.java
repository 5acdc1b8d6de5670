/*
 * Maps a CodecType to a new codec instance: JSON yields JsonCodec, while RLP and any other value
 * yield RlpCodec.
 */
package com.alipay.mychain.sdk.codec;

import com.alipay.mychain.sdk.common.CodecType;

public class CodecFactory {
    public static ICodec getCodec(CodecType typeEnum) {
        switch (typeEnum) {
            case RLP:
                return new RlpCodec();
            case JSON:
                return new JsonCodec();
            default:
                return new RlpCodec();
        }
    }
}
