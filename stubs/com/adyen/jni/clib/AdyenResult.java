/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the library's, the PED's and the PSP's results of a request, with an error message.
 */
package com.adyen.jni.clib;

public class AdyenResult {

    private LibraryResult libraryResult;
    private final PedResult pedResult;
    private final PspResult pspResult;
    private final String errorMessage;

    public AdyenResult() {
        this(LibraryResult.RESULT_UNKNOWN, PedResult.Unknown, PspResult.Failed, "");
    }

    public AdyenResult(LibraryResult libraryResult, String errorMessage) {
        this(libraryResult, PedResult.Unknown, libraryResult == LibraryResult.OK ? PspResult.OK : PspResult.Failed, errorMessage);
    }

    public AdyenResult(int libraryResult, int pedResult, int pspResult, String errorMessage) {
        this(LibraryResult.fromClib(libraryResult), PedResult.values()[pedResult], PspResult.values()[pspResult], errorMessage);
    }

    AdyenResult(LibraryResult libraryResult, PedResult pedResult, PspResult pspResult, String errorMessage) {
        this.libraryResult = libraryResult;
        this.pedResult = pedResult;
        this.pspResult = pspResult;
        this.errorMessage = errorMessage;
    }

    static AdyenResult ok() {
        return new AdyenResult(LibraryResult.OK, PedResult.OK, PspResult.OK, "");
    }

    static AdyenResult failed(LibraryResult libraryResult, String errorMessage) {
        return new AdyenResult(libraryResult, PedResult.OK, PspResult.Failed, errorMessage);
    }

    public LibraryResult getLibraryResult() {
        return libraryResult;
    }

    public void setLibraryResult(LibraryResult libraryResult) {
        this.libraryResult = libraryResult;
    }

    public PedResult getPedResult() {
        return pedResult;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "AdyenResult[library=" + libraryResult + ", ped=" + pedResult + ", psp=" + pspResult
                + (errorMessage == null || errorMessage.isEmpty() ? "" : ", " + errorMessage) + "]";
    }
}
