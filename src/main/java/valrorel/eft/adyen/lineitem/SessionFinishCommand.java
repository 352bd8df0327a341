/*
 * Ends a session on the PED by showing a two-blank-line screen, waiting for its screen callbacks
 * and returning the show-screen call's own library result; the callback results are only logged.
 */
package valrorel.eft.adyen.lineitem;

import com.adyen.jni.clib.AdyenResult;
import com.adyen.jni.clib.LibraryResult;
import com.adyen.jni.clib.ScreenResult;

import valrorel.eft.adyen.AdyenPosLink;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;

public class SessionFinishCommand extends SessionCommand {

    @Override
    public void buildRequest() {
        super.initialiseXML();
    }

	public LibraryResult sendRequestGetResponse(AdyenPosLink adyenPosLink, EPSProperties props, EPSHost epsHost) {

        LibraryResult libraryResult = null;
        String firstLine = "";
        String secondLine = "";

        log.debug("Session Finish Command - sending");

        try {
            // Both stored callback results are cleared before sending, so anything read after the
            // wait comes from this request and not from an earlier screen call.
            adyenPosLink.getAdyenPed().setResultScreenResult(null);
            adyenPosLink.getAdyenPed().setResultShowScreen(null);
            libraryResult = adyenPosLink.getAdyenPed().showScreen(firstLine, secondLine);
        } catch (Exception e) {
            log.error(e.getMessage());
            libraryResult = LibraryResult.RESULT_UNKNOWN;
            return libraryResult;
        }
        log.debug("checking result");

        if (libraryResult == LibraryResult.OK) { 
                
            log.debug("result ok - waiting for screen callbacks");
                
            // The wait is bounded by screen.update.timeout, 5000 when unset; a failed wait is only
            // logged and the results are read anyway, so either may still be null.
            boolean sleepSuccess = adyenPosLink.sleepForScreenCallbackResult(props.getInteger("screen.update.timeout", 5000));
            if(!sleepSuccess){
                log.warn("sleep unsuccessful");
            }

            log.debug( "screen callbacks complete");
            ScreenResult sr = adyenPosLink.getAdyenPed().getResultScreenResult();
            AdyenResult ar = adyenPosLink.getAdyenPed().getResultShowScreen();
            if(sr!=null){
                log.debug("screenupdate sr "+sr.getOrdinalInClib());
            }
            if((ar != null) && (ar.getLibraryResult()!= null)){
                log.debug("screenupdate ar "+ ar.getLibraryResult().getOrdinalInClib());    
            }
        } else {
            log.debug("SessionFinishCommand - ped not ready for session end");
        }

        return libraryResult;
	}
}
