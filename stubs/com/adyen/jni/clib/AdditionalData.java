/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * extra key/value data sent with a request.
 */
package com.adyen.jni.clib;

import java.util.HashMap;

public class AdditionalData extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
