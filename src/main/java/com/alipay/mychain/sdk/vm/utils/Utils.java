package com.alipay.mychain.sdk.vm.utils;

/**
 * Names of contract value types.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The type name of a value class: its simple class name, as Uint32 or Utf8String.
     */
    public static String getSimpleTypeName(Class<?> type) {
        // A nested class gives only its own name, without the enclosing class.
        return type.getSimpleName();
    }
}
