/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * a gift card operation. The stand-in PED runs gift cards as special tenders, so it starts none of these.
 */
package com.adyen.jni.clib;

public class GiftCard extends Transaction {

    GiftCard() {
        super(null, null, null, 0L);
    }
}
