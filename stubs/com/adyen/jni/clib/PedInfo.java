/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * a PED's terminal id and state.
 */
package com.adyen.jni.clib;

public class PedInfo {

    private final String terminalId;
    private final AdyenPed.PedState pedState;
    private final AdyenResult adyenResult;

    PedInfo(String terminalId, AdyenPed.PedState pedState, AdyenResult adyenResult) {
        this.terminalId = terminalId;
        this.pedState = pedState;
        this.adyenResult = adyenResult;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public AdyenPed.PedState getPedState() {
        return pedState;
    }

    public boolean isReadyForTender() {
        return pedState == AdyenPed.PedState.StateReadyForTransaction;
    }

    public AdyenResult getAdyenResult() {
        return adyenResult;
    }

    @Override
    public String toString() {
        return "PedInfo[terminalId=" + terminalId + ", state=" + pedState + ", " + adyenResult + "]";
    }
}
