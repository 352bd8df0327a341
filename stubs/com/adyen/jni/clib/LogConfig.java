/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the library's logging configuration (which categories it logs).
 */
package com.adyen.jni.clib;

public class LogConfig {

    private int bitMask;

    public void setBitMask(int bitMask) {
        this.bitMask = bitMask;
    }

    @Override
    public String toString() {
        return "LogConfig[bitMask=0x" + Integer.toHexString(bitMask) + "]";
    }
}
