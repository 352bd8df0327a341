/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: the POS side of the library.
 * Each request returns a LibraryResult at once and delivers its outcome later through the callback that the
 * subclass overrides, from a background (daemon) thread, as the library does.
 */
package com.adyen.jni.clib;

/**
 * Answers each request from local state in this stub: registerPos compares the merchant account,
 * user name and password with standin.properties or system properties, and refunds and cancels are
 * checked against transactions kept in memory, unlike Adyen's library, which sends these requests
 * to Adyen's payment server.
 */
public abstract class AdyenPos {

    private volatile boolean initialised;
    private volatile boolean posRegistered;

    public LibraryResult initLibrary(InitLibraryRequest request) {
        if (request == null || request.getLibraryEnvironment() == null || AdyenUtil.isEmptyOrNull(request.getPosId())) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        initialised = true;
        StandIn.later(() -> initLibraryCallback(LibraryResult.OK));
        return LibraryResult.OK;
    }

    public LibraryResult registerPos(RegisterPosRequest request) {
        if (!initialised) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        StandIn.later(() -> {
            posRegistered = StandIn.posAuthorised(request);
            registerPosCallback(new PosInfo(request.posId, posRegistered ? AdyenResult.ok()
                    : AdyenResult.failed(LibraryResult.NOT_AUTHORISED, "merchant account, user name or password refused")));
        });
        return LibraryResult.OK;
    }

    public LibraryResult registerPed(AdyenPed ped) {
        if (!posRegistered) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        StandIn.later(() -> registerPedCallback(ped.register()));
        return LibraryResult.OK;
    }

    public LibraryResult exitLibrary() {
        if (!initialised) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        initialised = false;
        posRegistered = false;
        StandIn.later(() -> exitLibraryCallback(LibraryResult.OK));
        return LibraryResult.OK;
    }

    public LibraryResult cancelOrRefundAtPsp(CancelOrRefundAtPspRequest request) {
        if (!posRegistered) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        StandIn.later(() -> cancelOrRefundAtPspCallback(StandIn.cancelOrRefund(request)));
        return LibraryResult.OK;
    }

    public LibraryResult refundAtPsp(RefundAtPspRequest request) {
        if (!posRegistered) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        StandIn.later(() -> refundAtPspCallback(StandIn.refund(request)));
        return LibraryResult.OK;
    }

    public abstract void initLibraryCallback(LibraryResult libraryResult);

    public abstract void registerPosCallback(PosInfo posInfo);

    public abstract void registerPedCallback(PedInfo pedInfo);

    public abstract void cancelOrRefundAtPspCallback(CancelOrRefundAtPspResult result);

    public abstract void refundAtPspCallback(RefundAtPspResult result);

    public abstract void exitLibraryCallback(LibraryResult libraryResult);
}
