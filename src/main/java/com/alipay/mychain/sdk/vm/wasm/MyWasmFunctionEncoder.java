/*
 * Builds WASM call data in hex. encodeParameters encodes each parameter through MyWasmTypeEncoder
 * and joins the results, then encodes that whole hex once more as a single Bytes value appended to
 * the given builder. encodeConstructor runs this on an empty builder, and buildMethodId encodes a
 * signature as a Utf8String.
 */
package com.alipay.mychain.sdk.vm.wasm;

import com.alipay.mychain.sdk.utils.ByteUtils;
import com.alipay.mychain.sdk.vm.abi.datatype.Bytes;
import com.alipay.mychain.sdk.vm.abi.datatype.Type;
import com.alipay.mychain.sdk.vm.abi.datatype.Utf8String;

import java.util.List;

/**
 * WASM合约函数参数编码
 */
public final class MyWasmFunctionEncoder {

    private MyWasmFunctionEncoder() {
    }

    public static String encodeConstructor(List<Type> parameters) {
        return encodeParameters(parameters, new StringBuilder());
    }

    /**
     * 参数编码
     */
    public static String encodeParameters(List<Type> parameters, StringBuilder result) {
        StringBuilder parameterStringBuilder = new StringBuilder();
        for (Type parameter : parameters) {
            String encodedValue = MyWasmTypeEncoder.encode(parameter);
            parameterStringBuilder.append(encodedValue);
        }

        // The joined hex goes back to raw bytes so the full parameter block is wrapped as one
        // Bytes value.
        result.append(MyWasmTypeEncoder.encode(new Bytes(ByteUtils.hexStringToBytes(parameterStringBuilder.toString()))));
        return result.toString();
    }

    public static String buildMethodId(String methodSignature) {
        return MyWasmTypeEncoder.encode(new Utf8String(methodSignature));
    }

}
