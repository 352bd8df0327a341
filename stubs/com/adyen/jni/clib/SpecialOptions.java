/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the options of a special (gift card) tender, such as redemptionType, loadType, cardNumber,
 * forceEntryMode and allowPartialAuthorisation.
 */
package com.adyen.jni.clib;

import java.util.HashMap;

public class SpecialOptions extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
