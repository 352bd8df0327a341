/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the library's result of a request.
 */
package com.adyen.jni.clib;

public enum LibraryResult {
    OK(0),
    RESULT_UNKNOWN(1),
    TIMEOUT(2),
    NOT_AUTHORISED(3),
    HTTP_ERROR_500(4),
    INTERNAL_FAIL_GENERIC(5),
    REFUSED(6),
    /** The PED cannot show the screen yet. */
    PED_BUSY(34);

    private final int ordinalInClib;

    LibraryResult(int ordinalInClib) {
        this.ordinalInClib = ordinalInClib;
    }

    public int getOrdinalInClib() {
        return ordinalInClib;
    }

    public String getNameInClib() {
        return "LIBRARY_RESULT_" + name();
    }

    static LibraryResult fromClib(int ordinal) {
        for (LibraryResult result : values()) {
            if (result.ordinalInClib == ordinal) {
                return result;
            }
        }
        return RESULT_UNKNOWN;
    }
}
