/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the POS's registration with the PSP.
 */
package com.adyen.jni.clib;

public class RegisterPosRequest {

    final String merchantAccount;
    final String username;
    final String password;
    final String posId;

    public RegisterPosRequest(String merchantAccount, String username, String password, String posId) {
        this.merchantAccount = merchantAccount;
        this.username = username;
        this.password = password;
        this.posId = posId;
    }
}
