/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the Adyen platform the library talks to.
 */
package com.adyen.jni.clib;

public enum Environment {
    TEST,
    LIVE
}
