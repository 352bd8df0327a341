/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * string helpers.
 */
package com.adyen.jni.clib;

public final class AdyenUtil {

    private AdyenUtil() {
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /** text (null as empty) padded with pad, or cut, to width characters; alignRight pads on the left. */
    public static String fixedLength(String text, int width, char pad, boolean alignRight) {
        String s = text == null ? "" : text;
        if (s.length() >= width) {
            return s.substring(0, width);
        }
        StringBuilder padding = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            padding.append(pad);
        }
        return alignRight ? padding + s : s + padding;
    }
}
