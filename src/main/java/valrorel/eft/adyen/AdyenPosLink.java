/*
 * Drives a payment terminal (PED) through the Adyen JNI C library. The constructor initialises the
 * library, registers this POS and then registers a PED. The public do* methods then run card
 * payments, refunds, reversals, gift-card operations and cancels through that PED. Every
 * asynchronous library call follows one pattern: set the shared wait flag, issue the call, then
 * poll in sleepForCallbackResult until a callback method clears the flag or a configured timeout
 * passes. Callback methods store their result in fields such as resultRegisterPed or
 * resultCancelOrRefund, which the waiting method reads afterwards. The wait flag, result fields,
 * exceptionMessage and skipCancelTender are shared instance state, so overlapping operations would
 * see each other's results; sleepForCallbackResult only logs a warning when entered twice.
 */
package valrorel.eft.adyen;

import com.adyen.jni.clib.AdditionalData;
import com.adyen.jni.clib.AdyenPos;
import com.adyen.jni.clib.AdyenResult;
import com.adyen.jni.clib.CancelOrRefundAtPspRequest;
import com.adyen.jni.clib.CancelOrRefundAtPspResult;
import com.adyen.jni.clib.Environment;
import com.adyen.jni.clib.ExceptionInfo;
import com.adyen.jni.clib.InitLibraryRequest;
import com.adyen.jni.clib.LibraryResult;
import com.adyen.jni.clib.LogConfig;
import com.adyen.jni.clib.PedInfo;
import com.adyen.jni.clib.PosInfo;
import com.adyen.jni.clib.RefundAtPspRequest;
import com.adyen.jni.clib.RefundAtPspResult;
import com.adyen.jni.clib.RegisterPosRequest;
import com.adyen.jni.clib.SpecialTender;
import com.adyen.jni.clib.Tender;
import com.adyen.jni.clib.Transaction;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

import valrorel.eft.adyen.gift.AdyenGift;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

/**
 * Extends the library's AdyenPos so the callback methods near the end receive the library's
 * results; adyenPed is the PED link that this POS registers and drives.
 */
public class AdyenPosLink extends AdyenPos {
	
	/**
	 * adyenPed is only assigned when the constructor runs the INIT_PED stage; when construction
	 * starts at a later stage this returns null.
	 */
	public AdyenPedLink getAdyenPed() {
		return adyenPed;
	}

	private static final EPSLogger logger = EPSLogger.getEPSLogger( AdyenPosLink.class );

    /**
     * Integrator name passed to every InitLibraryRequest builder, both in the constructor and in
     * the initLibrary override.
     */
    protected static final String INTEGRATOR = "Oracle";
    /**
     * Wait limit in milliseconds for a whole tender, refund or reversal callback; it is configured
     * in seconds, see the constructor.
     */
    protected final int overallTransactionTimeout;
    protected final int stateRefreshTimeout;
    protected final int registerPosTimeout;
    protected final int registerPedTimeout;
    protected final int exitLibraryTimeout;
    protected final int initLibraryTimeout;
    protected final int createTenderCancelTimeout;
    protected final int createSpecialTenderCancelTimeout;
    protected final int posMessageTimeout;
    /**
     * When false, refreshState returns true at once without asking the PED, so tender operations
     * rely on the last known state.
     */
    protected final boolean refreshPedStatus;
    /**
     * When true, a failed or timed-out refreshState does not stop an operation; the readiness
     * check that follows still applies.
     */
    protected final boolean continueOnRefreshFail;
    /**
     * When true, the readiness checks ignore PedInfo's state and accept only the state-change
     * callback's state (or, in the refund and reversal checks, its ready-for-tender flag).
     */
    protected final boolean continueOnCallbackOnly;
    protected final String svcReference;
    protected final String svcCardType;

	
	/**
	 * Passed to the library as the proxy URL; null when proxy.url is not configured.
	 */
	protected final String proxyUrlParam;
	/**
	 * Decides whether the constructor's store ID, or an empty string, goes to the AdyenPedLink.
	 */
	private final boolean includeStoreIDAtRegistration;
    
	/**
	 * Shared wait flag, polled by sleepForCallbackResult. It is set true before an asynchronous
	 * library call. It is cleared by each callback, by both exception handlers and by
	 * sleepForCallbackResult on exit.
	 */
	private boolean waitForCallbackVal=true;
	
    /**
     * To store reconnect status. 
     */
    private boolean reconnect = false;
    public void setReconnect(boolean value){
    	reconnect=value;
    }
	public boolean getReconnect(){
		return reconnect;
	}

     /**
     * Getter to control callback
     * @return boolean, whether we should be listening for waitForCallbackVal
     */
    public boolean isWaitForCallback() {
    	// Called on every 100 ms poll of sleepForCallbackResult, so with trace logging on this
    	// writes one line per poll.
    	logger.trace("test for waitForCallBack " + waitForCallbackVal);
        return waitForCallbackVal;
    }

    /**
     * Setter to control callback
     * @param waitForCallbackLocal whether we should be listening for waitForCallbackVal
     */
    public void setWaitForCallback(boolean waitForCallbackLocal, String functionSettingValue) {
    	// not all false setting are for a function, hence two parameter
    	if ( waitForCallbackVal != waitForCallbackLocal )
    		logger.debug("waitForCallBack changing state to " + waitForCallbackLocal + " " + functionSettingValue);
    	// The flag is assigned even when unchanged; only a change of state is logged, tagged with
    	// the caller's label.
    	this.waitForCallbackVal = waitForCallbackLocal;
    }    
	
	/**
	 * Its constants carry the same names as the result fields that the callbacks fill.
	 */
	public enum PosCallbackResult{
		resultInitLibrary,
		resultRegisterPos,
		resultRegisterPed,
		resultCancelOrRefund,
		resultRefund,
		resultExitLibrary,
		resultException
	}
	
	/**
	 * The cancel-or-refund and refund tender fields are filled by cancelOrRefundAtPspCallback and
	 * refundAtPspCallback from the PED's current tenders at callback time; these accessors let
	 * other code read or replace them.
	 */
	public Tender getCancelOrRefundAtPspTender() {
		return cancelOrRefundAtPspTender;
	}

	public void setCancelOrRefundAtPspTender(Tender cancelOrRefundAtPspTender) {
		this.cancelOrRefundAtPspTender = cancelOrRefundAtPspTender;
	}

	public SpecialTender getCancelOrRefundAtPspSpecialTender() {
		return cancelOrRefundAtPspSpecialTender;
	}

	public void setCancelOrRefundAtPspSpecialTender(
			SpecialTender cancelOrRefundAtPspSpecialTender) {
		this.cancelOrRefundAtPspSpecialTender = cancelOrRefundAtPspSpecialTender;
	}

	public Tender getRefundAtPspTender() {
		return refundAtPspTender;
	}

	public void setRefundAtPspTender(Tender refundAtPspTender) {
		this.refundAtPspTender = refundAtPspTender;
	}

	public SpecialTender getRefundAtPspSpecialTender() {
		return refundAtPspSpecialTender;
	}

	public void setRefundAtPspSpecialTender(
			SpecialTender refundAtPspSpecialTender) {
		this.refundAtPspSpecialTender = refundAtPspSpecialTender;
	}


	/**
	 * Merchant account used for POS registration and put on every tender and PSP request built
	 * here.
	 */
	private final String merchantAccountCode;
	
	/**
	 * Receives every terminal display message; message keys such as TXT_PED_NOT_READY, library
	 * result names or exception text are passed to it.
	 */
	private final EPSHost epsHost;
	private final EPSProperties props;
	
	/**
	 * Callback results. Each is written by its callback before that callback clears the wait flag,
	 * and is read by the method that was waiting. Each keeps its last value until the next
	 * callback or a setter replaces it.
	 */
	private LibraryResult resultInitLibrary;
	private PosInfo resultRegisterPos;
	private PedInfo resultRegisterPed;
	private CancelOrRefundAtPspResult resultCancelOrRefund;
	private RefundAtPspResult resultRefund;
	private LibraryResult resultExitLibrary;
	private AdyenResult resultException;
	private Tender cancelOrRefundAtPspTender;
	private SpecialTender cancelOrRefundAtPspSpecialTender;
	private Tender refundAtPspTender;
	private SpecialTender refundAtPspSpecialTender;
	
	
	
	/**
	 * Only used to log a warning when sleepForScreenCallbackResult is entered or left out of turn.
	 */
	boolean sleepingForScreenCallbackResult = false;
	/**
	 * Boolean if we are sleeping
	 */
	boolean sleepingForCallbackResult = false;	
	/**
	 * Created and registered in the INIT_PED stage of the constructor; every tender, refund,
	 * reversal and cancel reads PedInfo, state and terminal ID through it.
	 */
	private AdyenPedLink adyenPed;
	/**
	 * Held for callers only; nothing in this class reads it.
	 */
	private String[] combineReceipt;
	
	/**
	 * createTender and the gift methods clear it before each tender, skip the callback wait when
	 * it is set, show it on the terminal display and then reset it to null.
	 */
	private String exceptionMessage = null; // Set by exception callback handlers.
	/**
	 * Set by exception callback handler
	 */
	private boolean skipCancelTender = false; // Set by exception callback handler.

	/**
	 * Writes both to the log and to standard output, so initialisation progress is visible on the
	 * console as well.
	 */
	private void logAndDisplay( final String msg )
	{
		logger.info(msg);
		System.out.println(msg);
	}

	/**
	 * Runs the initialisation stages in order, starting at initType. Each successful stage moves
	 * initType to the next one, so INIT_LIBRARY runs all three stages, INIT_POS skips the library
	 * stage, and INIT_PED only registers the PED. Any stage failure throws AdyenException, and the
	 * catch at the end calls exitLibrary before rethrowing it.
	 */
	public AdyenPosLink( AdyenCore.InitStage initType, 
			Environment env, 
			EPSHost epsHost,
			String posName,
            String posID,
            String appName, 
            String merchantAccountCode, 
            String adyenUsername, 
            byte[] adyenPassword, 
            String pedAddress,
            String pedName,
            EPSProperties props,
            String storeID ) throws AdyenException{
		
		this.merchantAccountCode = merchantAccountCode;
        this.epsHost = epsHost;
        this.props = props;
		
        // timeouts may be altered by configuration
        overallTransactionTimeout = ( this.props.getInteger("card.inserted.response.timeout", 1200 ) * 1000 + 18 * 1000 ) ;
        // The remaining timeouts are read directly in milliseconds; for example
        // state.refresh.timeout defaults to 5000 ms, which refreshState turns into 25 polls of 200
        // ms.
        stateRefreshTimeout = this.props.getInteger("state.refresh.timeout", 5 * 1000 );
    	registerPosTimeout = this.props.getInteger("register.pos.timeout", 120 * 1000);
    	registerPedTimeout =  this.props.getInteger("register.ped.timeout", 180 * 1000);
    	exitLibraryTimeout = this.props.getInteger("exit.library.timeout", 5 * 1000);
    	initLibraryTimeout = this.props.getInteger("init.library.timeout", 5 * 1000);
    	createTenderCancelTimeout = this.props.getInteger("create.tender.cancel.timeout", 10 * 1000);
    	createSpecialTenderCancelTimeout = this.props.getInteger("create.specialtender.cancel.timeout", 10 * 1000);
    	posMessageTimeout = this.props.getInteger("pos.message.timeout",  3000);
    	refreshPedStatus = this.props.getBoolean("refresh.ped.status", true); // every call to createTender refreshes the PED state first
    	includeStoreIDAtRegistration = this.props.getBoolean("register.ped.include.storeid", true );
    	continueOnRefreshFail = this.props.getBoolean("refresh.ped.failcontinue", false);
    	continueOnCallbackOnly = this.props.getBoolean("refresh.ped.callbackonly",  true);
    	// svcCardType becomes the card type of the SpecialTender that doGiftReversal builds on
    	// success.
    	svcReference = this.props.getProperty("svc.reference", "");
    	svcCardType = this.props.getProperty("svc.cardtype", ""); 
    	proxyUrlParam = this.props.getProperty("proxy.url", null);
    	
    	// With the default of 1 attempt per stage, each do-while below runs once, and a failure
    	// throws right after one 2-second pause.
    	final int MAX_ATTEMPTS_INIT_LIBRARY_DEFAULT = 1;
    	final int MAX_ATTEMPTS_INIT_POS_DEFAULT = 1; 
    	final int MAX_ATTEMPTS_INIT_PED_DEFAULT = 1; 
    	
    	int maxAttemptsInitLibrary = this.props.getInteger("max.attempts.init.library", MAX_ATTEMPTS_INIT_LIBRARY_DEFAULT );
    	int maxAttemptsInitPos = this.props.getInteger("max.attempts.init.pos", MAX_ATTEMPTS_INIT_POS_DEFAULT );
    	int maxAttemptsInitPed = this.props.getInteger("max.attempts.init.ped", MAX_ATTEMPTS_INIT_PED_DEFAULT );
    	int attemptsInitLibrary = 0;
    	int attemptsInitPos = 0;
    	int attemptsInitPed = 0;
    	
    	LibraryResult libraryResult = null;
    	
    	try{
    		
    		// Stage 1: initialise the JNI library. The LogConfig built here is changed by the
    		// initLibrary override, which sets its bit mask and rebuilds the request.
    		if (initType==(AdyenCore.InitStage.INIT_LIBRARY)){
    			logAndDisplay("Initializing JNI Library.");

                LogConfig logConfig = new LogConfig();
    		    /**
    		     * Creates an InitLibraryRequest object for use in calls to initializeAdyenCLibrary(). 
    		     * @param \p libraryEnvironment whether to use test, live or mock POI library logic.
    		     * @param \p sdkName Adyen's Name to identify the shopping till software.
    		     * @param \p logConfig The (optional) logging configuration.
    		     */
                InitLibraryRequest modLibRequest = new InitLibraryRequest.InitLibraryRequestBuilder(env, posID, INTEGRATOR, logConfig)
                    .posName(posName)
                    .appName(appName)
                    .urlCA( null ) // null lets the library use its default site
                    .urlPAL( null ) // null lets the library use its default site
                    .proxyUrl( proxyUrlParam ) // null unless configured
                    .build();        
                
               // Each attempt goes through the initLibrary override, which itself waits up to
               // initLibraryTimeout for initLibraryCallback. A non-OK result, including null,
               // sleeps 2 seconds before the loop condition is tested again.
               do {
                    attemptsInitLibrary++;
                    logAndDisplay("Init attempt " + attemptsInitLibrary + " of " + maxAttemptsInitLibrary);
                    libraryResult = initLibrary(modLibRequest);
                    if ((libraryResult != LibraryResult.OK)) {
                        //wait a bit.
                        if (libraryResult!=null)
                        	logAndDisplay("Init attempt " + attemptsInitLibrary + " failed - " +     libraryResult.name() );
                        else
                        	logAndDisplay("Init attempt " + attemptsInitLibrary + " failed - libraryResult is null");
                        
                        try{
                               // An interruption only cuts the pause short and is logged; the
                               // retry loop still proceeds.
                               Thread.sleep(2000L);
                        }catch(InterruptedException e){
                        	logger.error("sleep error");
                        }
                    }
               } while ((libraryResult != LibraryResult.OK) && (attemptsInitLibrary < maxAttemptsInitLibrary));

               // After the last attempt, a non-OK result ends construction; the catch block then
               // exits the library.
               if (libraryResult != LibraryResult.OK ){
            	   logAndDisplay("Init Library ERROR" );
            	   if (libraryResult!=null) {
            	        logAndDisplay(libraryResult.name());
                    throw new AdyenException("An error[" + libraryResult.name() + "] occurred during the intialization of the JNI Library", initType);
            	   } else
            		   throw new AdyenException("An error occurred during the intialization of the JNI Library", initType);   
               }
			
               logAndDisplay("Init Library success" );
               // Falling through to the next stage is what makes INIT_LIBRARY run the POS and PED
               // stages as well.
               initType = AdyenCore.InitStage.INIT_POS;
		}
    	
    	// Stage 2: register this POS with the merchant account and credentials; the registerPos
    	// override waits up to registerPosTimeout for registerPosCallback.
    	if (initType==(AdyenCore.InitStage.INIT_POS)){
    		
    		logAndDisplay("Registering POS." );

    		/* attempts here are just a bit of retry */
    		
            do {
            	// Each attempt builds a fresh RegisterPosRequest; new String(adyenPassword)
            	// decodes the password bytes with the platform default charset.
            	attemptsInitPos++;
            	logAndDisplay("Init attempt " + attemptsInitPos + " of " + maxAttemptsInitPos);
            
            	/**
                 * Creates a RegisterPosRequest data structure, for use in a call to registerPos().
                 * @param \p merchantAccountCode The merchant account code to claim requests against.
                 * @param \p username The Adyen username used to authenticate requests.
                 * @param \p password The Adyen password used to authenticate requests.
                 * @param \p posIdentifier Your POS identifier.
                 */
                libraryResult = registerPos( new RegisterPosRequest(
                        this.merchantAccountCode, 
                        adyenUsername, 
                        new String( adyenPassword),
                        posID 
                ) );
                    
                if ((libraryResult != LibraryResult.OK)) {
                	//wait a bit.
                	logAndDisplay("Init attempt " + attemptsInitPos + " failed - " +     libraryResult.name() );
                	try{
                		Thread.sleep(2000L);
                	}catch(InterruptedException e){
                		logger.error("sleep error");
                	}
            	}
            } while ((libraryResult != LibraryResult.OK) && (attemptsInitPos < maxAttemptsInitPos));

            // The error names the result of the last attempt only.
            if ((libraryResult != LibraryResult.OK) ){
        	    logAndDisplay("Register Pos ERROR" );
                logAndDisplay(libraryResult.name());
                throw new AdyenException("An error[" + libraryResult.name() + "] occurred during POS registration.", initType);
            }
            
            logAndDisplay("Register Pos success" );
            // The stage advances only after an OK result.
            initType = AdyenCore.InitStage.INIT_PED;
    	}
    		
    	if (initType==(AdyenCore.InitStage.INIT_PED)){
    		
    		/* attempts here are just a bit of retry */
    		
    		logAndDisplay("Registering PED." );
    		
            // The AdyenPedLink is built once, before the retry loop, so every attempt registers
            // the same PED object; with register.ped.include.storeid false it gets an empty store
            // ID.
            if (includeStoreIDAtRegistration ){
            	logAndDisplay("Including StoreId " + storeID); 
            	adyenPed = new AdyenPedLink( epsHost, this, pedAddress, pedName, this.props, storeID );
            }else{
            	logAndDisplay("Omitting StoreId " + storeID);
            	adyenPed = new AdyenPedLink( epsHost, this, pedAddress, pedName, this.props, "" );
            }

            do {
            	attemptsInitPed++;
            	logAndDisplay("Init attempt " + attemptsInitPed + " of " + maxAttemptsInitPed );
            	// This succeeds only when the immediate library result is OK and
            	// registerPedCallback then delivers an OK result within registerPedTimeout.
            	libraryResult = registerPed( adyenPed );        
            	if ((libraryResult != LibraryResult.OK)) {
            		//wait a bit.
            		logAndDisplay("Init attempt " + attemptsInitPed + " failed - " +     libraryResult.name() );
            		try{
            			Thread.sleep(2000L);
            		}catch(InterruptedException e){
            			logger.error("sleep error");
            		}
            	}
            } while ((libraryResult != LibraryResult.OK) && (attemptsInitPed < maxAttemptsInitPed ));
                
            if ((libraryResult != LibraryResult.OK))
            {
        	    logAndDisplay("Register Ped ERROR" );
        	    // Uses the library's error message from the PedInfo stored by registerPedCallback;
        	    // if none was stored, it falls back to the name of the returned result.
        	    String errorMessage = (resultRegisterPed != null) ? resultRegisterPed.getAdyenResult().getErrorMessage() : libraryResult.name();
                logAndDisplay(errorMessage);
                throw new AdyenException("An error[" + errorMessage + "] occurred during PED registration.", initType );
            }
            
            logAndDisplay("Register Ped success" );
            // No stage handles INIT_COMPLETED, so passing it to the constructor performs no
            // registration at all.
            initType = AdyenCore.InitStage.INIT_COMPLETED;
    		
    	}
    	
         
        }catch(AdyenException ae){
            // Every stage failure lands here. exitLibrary shuts the library down, waiting up to
            // exitLibraryTimeout, and then the same exception is rethrown to the caller.
            logAndDisplay("Error during registration " + ae.getMessage());
            initType = AdyenCore.InitStage.INIT_LIBRARY;
            exitLibrary();
            throw ae;
        }  
}

	/**
	 * Could do this direct and save the extra few steps, but a great reminder here was left might not
	 * want all LOGLEVEL masks
	 */
	@Override
    public LibraryResult initLibrary(final InitLibraryRequest initLibRequest ) {
        // Copies every field of the request into a new InitLibraryRequest that uses the same
        // LogConfig after its bit mask is set, then calls the library. A null result becomes
        // RESULT_UNKNOWN and a non-OK result is returned at once. On OK the method waits up to
        // initLibraryTimeout and returns resultInitLibrary as last stored by initLibraryCallback.
        logger.trace("start initLibrary");
        final Environment environment = initLibRequest.getLibraryEnvironment();
        final String posName = initLibRequest.getPosName();
        final String appName = initLibRequest.getAppName();
        final String posId = initLibRequest.getPosId();
        final String urlCA = initLibRequest.getUrlCA();
        final String urlPAL = initLibRequest.getUrlPAL();
        final String proxyUrlParam = initLibRequest.getProxyUrl();
        LogConfig logConfig = initLibRequest.getLogConfig();
        // The caller's LogConfig object changes as well, since this same instance is passed on to
        // the new request.
        logConfig.setBitMask(0x7FFF);

        InitLibraryRequest modLibRequest = new InitLibraryRequest.InitLibraryRequestBuilder(environment, posId, INTEGRATOR, logConfig)
            .posName(posName)
            .appName(appName)
            .urlCA( urlCA ) // library shall default to the site known by the library (e.g. test site)
            .urlPAL( urlPAL ) // library shall default to the site known by the library (e.g. test site)
            .proxyUrl( proxyUrlParam )
            .build();
        
        logger.trace("super.initLibrary");
        LibraryResult libraryResult = super.initLibrary( modLibRequest );
        
        logger.trace("check result");
        // Null is mapped to RESULT_UNKNOWN, so the constructor's retry loop and error text get a
        // named result.
        if (libraryResult == null) {
        	logger.trace("no result initLibrary");
        	libraryResult = LibraryResult.RESULT_UNKNOWN;
        	return libraryResult;
        }
        if ( libraryResult != LibraryResult.OK ) {
        	logger.trace("not ok initLibrary");
        	return libraryResult;
        }
        
        // The wait flag is armed only after the library accepted the request; a rejected request
        // never waits.
        setWaitForCallback(true, "initLibrary");
    	boolean sleepSuccess = sleepForCallbackResult( initLibraryTimeout );
    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");
        logger.trace("end initLibrary");
        return resultInitLibrary;
    }
	
	@Override
	public LibraryResult registerPos(final RegisterPosRequest regPosRequest ) {
		// A non-OK immediate result is returned without waiting. On OK the result is the library
		// result inside the PosInfo from registerPosCallback, or RESULT_UNKNOWN if none was
		// stored.
		final LibraryResult libraryResult = super.registerPos(regPosRequest);
		if (libraryResult != LibraryResult.OK) {
			return libraryResult;
		}
		setWaitForCallback(true, "registerPos");
		boolean sleepSuccess = sleepForCallbackResult( registerPosTimeout );
		if (!sleepSuccess ) logger.warn("sleep unsuccessful");
    	return (resultRegisterPos != null) ? resultRegisterPos.getAdyenResult().getLibraryResult() : LibraryResult.RESULT_UNKNOWN;
	}

	@Override
	public LibraryResult registerPed(final com.adyen.jni.clib.AdyenPed adyenPed ) {
		// Same pattern as registerPos, with registerPedTimeout and the PedInfo stored by
		// registerPedCallback.
		final LibraryResult libraryResult = super.registerPed(adyenPed);
		if (libraryResult != LibraryResult.OK) {
			return libraryResult;
		}
		setWaitForCallback(true, "registerPed");
    	boolean sleepSuccess = sleepForCallbackResult(registerPedTimeout);
    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");
    	return (resultRegisterPed != null) ? resultRegisterPed.getAdyenResult().getLibraryResult() : LibraryResult.RESULT_UNKNOWN;
	}
	
	@Override
	public LibraryResult exitLibrary() {
		// On a non-OK immediate result the error is logged and returned without waiting; otherwise
		// the result is whatever exitLibraryCallback stored within exitLibraryTimeout.
		final LibraryResult libraryResult = super.exitLibrary();
		if (libraryResult != LibraryResult.OK) {
    		logger.error("Initialisation of the C Library failed: " + ((libraryResult != null) ? libraryResult.name() : "null"));
			return libraryResult;
		}
		setWaitForCallback(true, "exitLibrary");
    	boolean sleepSuccess = sleepForCallbackResult( exitLibraryTimeout );
    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");
    	// LibraryResult.OK.equals accepts a null resultExitLibrary, which is then logged as
    	// "null".
    	if (!LibraryResult.OK.equals(resultExitLibrary)) {
    		logger.error("An error[" + ((resultExitLibrary != null) ? resultExitLibrary.name() : "null") + "] occurred during the exit of the C Library");
    	}
		return resultExitLibrary;
	}
	
	
	/**
	 * Both return the raw registration callback results, null until the matching callback has run.
	 */
	public PedInfo getPedInfo(){ return resultRegisterPed; }
	public PosInfo getPosInfo(){ return resultRegisterPos; }

	
	/**
	 * Shared path for card payments, cashback and refunds. It refreshes and checks the PED, builds
	 * a Tender in minor units and starts it on the PED, then waits for completion. Unless a
	 * completed tender is returned, it cancels the tender and shows a message. The return value is
	 * the completed Tender, and null in every other case.
	 */
	private Tender createTender( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Tender.TenderType tenderType,
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final AdyenCardType cardType
			) {
		// Currency.getInstance throws IllegalArgumentException for a code it does not know, before
		// the PED is contacted. The refresh that follows stops the tender only when it fails and
		// refresh.ped.failcontinue is false.
		Currency currency = Currency.getInstance( epsRequest.getCurrency() );

		// only continue if ped ready for tender, / update or timeout etc.
		// would be good to use one status check for both passive and non-passive mode
		// and would be good to do a callback only when refreshing or sending transactions
		if ( ! refreshState() && !continueOnRefreshFail ) {
			logger.warn("createTender cannot continue as refresh failed");
			epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
			return null;
		}
			
		
		logger.info("createTender(), pedInfo: " + adyenPed.getPedInfo());
		// Java binds && tighter than ||. The PED therefore counts as ready when the state-change
		// callback reports StateReadyForTransaction. It also counts as ready when
		// refresh.ped.callbackonly is false and PedInfo reports that state.
		if (!continueOnCallbackOnly && com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getPedInfo().getPedState())
		       || com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getResultPedStateChange().getPedState())
		    ){
			// Amounts go to the library in minor units: with 2 default fraction digits, 12.34
			// becomes 1234. A value with more decimals than the currency allows keeps a fraction
			// after scaling, and Long.parseLong then throws NumberFormatException.
			final int dp = currency.getDefaultFractionDigits();
			logger.debug("creating tender object");
			// Both exception markers are reset, so only exception callbacks raised during this
			// tender affect the cancel and display steps below.
			skipCancelTender=false;
			exceptionMessage = null;
			
			Tender tender = new Tender(
						merchantAccountCode,
						merchantReference,
						tenderType,
						currency.getCurrencyCode(),
						Long.parseLong( epsRequest.getValue().scaleByPowerOfTen( dp ).toPlainString() ),
						tenderOptions
			);
					
			logger.debug("setting additional data");
			// Only the map form of additional data goes onto the Tender; additionalDataInput is
			// passed separately to the PED's createTender.
			tender.setAdditionalData(additionalData);
			
			logger.debug("setting credit/debit");
			// The card type only changes what is logged; the tender is built the same way for
			// credit, debit and unknown.
			if ( cardType == AdyenCardType.CARD_TYPE_CREDIT ) {
		    	logger.debug("setting Credit");
			}
			if ( cardType == AdyenCardType.CARD_TYPE_DEBIT ){
				logger.debug("setting Debit" );
			}
			
		    logger.debug("calling library createTender");
			LibraryResult libraryResult = adyenPed.createTender(tender, additionalDataInput);
			if (libraryResult == LibraryResult.OK){
		    	logger.debug("createTender OK");
				
				// A customer-not-present tender prompts for card details instead of card
				// insertion.
				if (epsRequest.isCustomerNotPresent()) {
					epsHost.display( "TXT_ENTER_DETAILS_CARD" ); // receipt attribute
				} else {
					epsHost.display( "TXT_INSERT_CARD" );
				}
				 		
				logger.debug("Check for Exception");
				// An exception callback that arrived while the PED's createTender ran has already
				// cleared the wait flag, so the wait is skipped and control goes straight to the
				// cancel step.
				if (exceptionMessage != null) { // set by the exception callbacks if a C-side exception takes place.
					logger.error("Exception detected whilst creating tender");
				} else {
					logger.debug("sleepForCallbackResult");
					// Re-arming matters here, since an earlier wait or callback may have cleared
					// the flag.
					setWaitForCallback(true, "createTender"); // wait for result.. may already be set.

			    	boolean sleepSuccess = sleepForCallbackResult( overallTransactionTimeout );
			    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");
			    	
			    	logger.debug("getCurrentTender");
					Tender newTender = adyenPed.getCurrentTender();
					// Only a tender that the PED marks as completed is returned; a timeout or an
					// incomplete tender falls through to cancellation.
					if (newTender != null && newTender.isCompleted()){
						logger.debug("tender is completed");
						return newTender;
					}
				}

				logger.debug("tender is not completed");
				
				// skipCancelTender is set by the exception handlers; when it is set, no cancel is
				// attempted and the flag is reset for the next operation.
				if (!skipCancelTender) { // cancel routine

					logger.debug("cancelling tender");
					// The PED link's own wait flag is armed before the device cancel, and this
					// object's flag after it; the method then waits up to
					// createTenderCancelTimeout.
					adyenPed.waitForCallback = true;
					libraryResult = adyenPed.cancelTender(adyenPed.getPedInfo().getTerminalId(), tender.getTenderReference());
					setWaitForCallback(true, "createTender");
					boolean sleepSuccess = sleepForCallbackResult( createTenderCancelTimeout );
					logger.debug("check cancelled Txn");
					boolean failCancel = false;
					if ((libraryResult == LibraryResult.OK) && (sleepSuccess == true)) {
						// todo need to check cancelled Txn
					}
					logger.warn("detected failed cancelTender");
					failCancel=true;
					//-- secondary attempt at cancel using the cancelOrRefundAtPsp
					if (failCancel) {
						// After the device cancel and its wait, a cancelOrRefundAtPsp request with
						// the same merchant and tender references is sent through
						// AttemptSecondaryCancel.
						AttemptSecondaryCancel("createTender", merchantReference, tender.getTenderReference() );
					} else
						logger.info("cancel tender detected as successful");
					
				} else {
					logger.info("no cancel tender due to exception - createTender");
					skipCancelTender=false;
				}
				
				// Whatever the cancel outcome, a tender that was started but not completed is
				// reported as TIMEOUT.
				libraryResult = LibraryResult.TIMEOUT;
				logger.error("Timeout waiting for PED");
			}
			
			// The display shows either the exception text set by a handler, which is then cleared,
			// or the library result name. That name is either the PED's refusal of the tender or
			// TIMEOUT.
			if ( exceptionMessage == null)
				epsHost.display( libraryResult.name(), true , posMessageTimeout);
			else {
				epsHost.display( exceptionMessage , true , posMessageTimeout);
				exceptionMessage = null;
			}
			
			return null;
		}
		// Reached when neither readiness test above holds.
		logger.error("createTender Ped not ready for tender.");
		epsHost.display( "TXT_PED_NOT_READY", true , posMessageTimeout);
		logger.error("Ped not ready for tender.");
		return null; // PED is not ready for tender
	}
	

	/**
	 * Refreshes the PED state before a tender and waits, in 200 ms intervals up to the configured
	 * state refresh timeout, for the state change callback.
	 * Returns false when the refresh timed out or the state is undetected.
	 */
	private boolean refreshState(){
		boolean timedout = false;
		logger.info("PedInfo state " + adyenPed.getPedInfo().getPedState().toString());
		logger.info("callback state " + adyenPed.getResultPedStateChange().getPedState().toString());
		logger.info("readyfortender " + adyenPed.getResultPedStateChange().isReadyForTender());
		// With refresh disabled the PED is not asked and the method succeeds straight after the
		// state logging above.
		if (!refreshPedStatus){
			logger.info( "ped refresh disabled" );
			return true;
		}
		// The initial states are captured as strings so that changes made by the refresh callback
		// can be logged afterwards.
		String initialPedInfoState = adyenPed.getPedInfo().getPedState().toString();
		String initialCallbackState = adyenPed.getResultPedStateChange().getPedState().toString();
		boolean initialIsReadyForTender = adyenPed.getResultPedStateChange().isReadyForTender();
        if (!adyenPed.getPedInfo().getPedState().equals(adyenPed.getResultPedStateChange().getPedState())) {
        	logger.warn("PedInfo state does not match callback state - Refreshing");
        }
		// The refreshed marker is cleared before requesting the refresh, so the loop below waits
		// for a new state-change callback rather than finding an old one.
		adyenPed.clearResultPedStateChangeRefreshed();
	    adyenPed.refreshPEDstate( 2 );
	    //wait for update	    
	    int timeoutInMilliSeconds = stateRefreshTimeout;
	    int waitInMilliSeconds = 200;
	    // With the default 5000 ms this gives 25 intervals. The loop times out when the counter
	    // reaches 26, after 25 sleeps of 200 ms.
	    int numberOfWaitIntervals = timeoutInMilliSeconds / waitInMilliSeconds;
	    int intervalCounter = 0;
	    try {
			while ( adyenPed.getResultPedStateChangeRefreshed() == false ){
				intervalCounter = intervalCounter + 1;
				if ( intervalCounter > numberOfWaitIntervals ){
					logger.error("refreshState timed out");
					timedout = true;
					break;
				};
				logger.debug("waiting for refresh");
				Thread.sleep(waitInMilliSeconds);
			}
	    } catch ( java.lang.InterruptedException e ) {
	    	// An interruption ends the wait without marking a timeout, so the result then rests
	    	// only on the state checks below.
	    	logger.error("wait for refresh state callback error: " + e.getMessage() );
	    }
        if ( adyenPed.getResultPedStateChange()!= null ){
	        logger.info("Refreshed PedInfo state " + adyenPed.getPedInfo().getPedState().toString());
	        logger.info("Refreshed callback state " + adyenPed.getResultPedStateChange().getPedState().toString());
	        logger.info("Refreshed readyfortender " + adyenPed.getResultPedStateChange().isReadyForTender());
            if (!adyenPed.getPedInfo().getPedState().equals(adyenPed.getResultPedStateChange().getPedState())) {
            	logger.warn("PedInfo state AFTER REFRESH does not match callback state");
            }
            if (!initialPedInfoState.equals(adyenPed.getPedInfo().getPedState().toString()))
	        	logger.info("PedInfoState is now updated to " + adyenPed.getPedInfo().getPedState().toString() );
            if (!initialCallbackState.equals(adyenPed.getResultPedStateChange().getPedState().toString()))
	        	logger.info("callback is now updated to " + adyenPed.getResultPedStateChange().getPedState().toString() );
	        if (initialIsReadyForTender != adyenPed.getResultPedStateChange().isReadyForTender())
	        	logger.info("readyfortender is now updated to " + adyenPed.getResultPedStateChange().isReadyForTender() );
	        // A refresh that answered in time but reported StateUndetected is treated like a
	        // timeout, so the method returns false.
	        if ( !timedout && com.adyen.jni.clib.AdyenPed.PedState.StateUndetected.equals( adyenPed.getResultPedStateChange().getPedState())) {
	        	logger.warn("Stateundetected - treating as timedout");
	        	timedout = true;
	        }
	        if ( timedout )
	        	return false;
	        return true;
	    }
	    // Reached only when the PED link holds no state-change result.
	    logger.warn("UNABLE to refresh ped state");
		return false;
	}
	
	/**
	 * Gift-card counterpart of createTender for the redeem and reversal types. AdyenGift builds
	 * the SpecialTender from the request, eVoucher and redemption type, and the PED runs it with
	 * createSpecialTender. Completion, cancellation and display follow createTender's steps, with
	 * createSpecialTenderCancelTimeout for the cancel wait.
	 */
	private SpecialTender createGiftTender( final EPSRequest epsRequest, 
										final Transaction.TenderOption[] tenderOptions,
										final String merchantReference, 
										final Tender.TenderType tenderType,
										final Map<String, String> additionalData,
										final AdditionalData additionalDataInput,
										final String eVoucher,
										final AdyenGift.GiftRedemptionType giftRedemptionType
												       ) {
		
		// only continue if ped ready for tender, / update or timeout etc.
		// would be good to use one status check for both passive and non-passive mode
		// and would be good to do a callback only when refreshing or sending transactions
		if ( ! refreshState() && !continueOnRefreshFail ) {
			logger.warn("createGiftTender cannot continue as refresh failed");
			epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
			return null;
		}
		
		
		logger.info("createGiftTender(), pedInfo: " + adyenPed.getPedInfo());
		Currency currency = Currency.getInstance( epsRequest.getCurrency() );
		// Same readiness rule as createTender: callback state ready, or PedInfo ready when
		// callback-only mode is off.
		if (!continueOnCallbackOnly && com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getPedInfo().getPedState())
		       || com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getResultPedStateChange().getPedState())
		    ){
			final int dp = currency.getDefaultFractionDigits();
			// A new AdyenGift is configured from the properties on every call; a null
			// SpecialTender from it ends the operation without contacting the PED.
			AdyenGift tenderFactory = new AdyenGift();
			tenderFactory.AdyenGiftInit( props );
			SpecialTender tender = tenderFactory.buildGiftCardRedeemMsg( 
					merchantAccountCode,
					merchantReference,
					epsRequest,
					tenderType,
					currency.getCurrencyCode(),
					Long.parseLong( epsRequest.getValue().scaleByPowerOfTen( dp ).toPlainString() ),
					tenderOptions,
					props,
					eVoucher,
					giftRedemptionType
				);

			if ( tender == null ) {
				logger.warn( "Could not create SpecialTender" );
				return null;
			}
			
			// The exception markers are cleared only once a tender exists, just before it is sent.
			skipCancelTender=false;
			exceptionMessage = null;
			LibraryResult libraryResult = adyenPed.createSpecialTender( tender, additionalDataInput );
			if ( libraryResult == LibraryResult.OK ) {
				// With a non-empty e-voucher number no card is swiped, so the display shows
				// processing instead.
				if (epsRequest.isCustomerNotPresent()) {
					epsHost.display( "TXT_ENTER_DETAILS_CARD" );
				} else if (eVoucher != null && eVoucher.length() > 0) {
					epsHost.display( "TXT_PROCESSING" );
				} else {
					epsHost.display( "TXT_SWIPE_CARD" );
				}
				
				// As in createTender, an exception raised while the special tender was being
				// created skips the wait.
				if ( exceptionMessage != null ) { // present if a cside error takes place.
					logger.error("Exception detected whilst creating special tender");
				} else {
					setWaitForCallback(true, "createGiftTender"); // may already be set

			    	boolean sleepSuccess = sleepForCallbackResult( overallTransactionTimeout );
			    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");
			    	
					// Completion is read from the PED's current special tender, not from the
					// Tender that createTender checks.
					SpecialTender newTender = adyenPed.getCurrentSpecialTender();
					if ( newTender != null && newTender.isCompleted()){
						logger.info("gift tender is completed");
						return newTender;
					}
				}
				
				logger.info("gift tender is not completed");
				// cancel Txn as it didn't complete
				if (!skipCancelTender) {
				    adyenPed.waitForCallback = true;
					logger.info("cancelling gift tender (via device)");
					libraryResult = adyenPed.cancelTender( adyenPed.getPedInfo().getTerminalId(), tender.getTenderReference() );
					setWaitForCallback(true, "createGiftTender");
					boolean sleepSuccess = sleepForCallbackResult( createSpecialTenderCancelTimeout );
					boolean failCancel = false;
					if ((libraryResult == LibraryResult.OK) && (sleepSuccess == true)) {
						// todo need to check cancelled Txn
					}
					logger.warn("detected failed cancelTender");
					failCancel=true;
					//-- secondary attempt at cancel using the cancelOrRefundAtPsp
					if (failCancel) {
						// The secondary cancel uses the tender reference of the SpecialTender just
						// created.
						AttemptSecondaryCancel("gift tender", merchantReference, tender.getTenderReference() );
					} else
						logger.info("cancel tender detected as successful");
					
				} else {
					logger.info("no cancel tender due to exception - gift tender"); 
					skipCancelTender=false;
				}
				// A started gift tender that did not complete is reported as TIMEOUT unless
				// exception text replaces it on the display.
				libraryResult = LibraryResult.TIMEOUT;
				logger.error("Timeout waiting for PED");
			}

			if ( exceptionMessage == null)
				epsHost.display( libraryResult.name(), true , posMessageTimeout); 
			else {
				epsHost.display( exceptionMessage , true , posMessageTimeout);
				exceptionMessage = null;
			}
			return null;
		}
		logger.error("createGiftTender Ped not ready for tender.");
		epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
		logger.error("Ped not ready for tender.");
		return null; // PED is not ready for tender
	}

	
	/**
	 * Goods-and-services card payment through createTender; returns null unless the tender
	 * completed.
	 */
	public Tender doPayment( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final AdyenCardType cardType) {
		
		return createTender(
			epsRequest,
			tenderOptions,
			merchantReference,
			Tender.TenderType.GOODS_SERVICES,
			additionalData,
			additionalDataInput,
			cardType		);
	}

	/**
	 * Gift-card redemption: createGiftTender with the redeem type.
	 */
	public SpecialTender doGiftPayment( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final String eVoucher) {

		return createGiftTender(
			epsRequest,
			tenderOptions,
			merchantReference,
			Tender.TenderType.GOODS_SERVICES,
			additionalData,
			additionalDataInput,
			eVoucher,
			AdyenGift.GiftRedemptionType.REDEMPTIONTYPE_REDEEM
		);
	}

	/**
	 * Reverses a gift-card add by sending a SpecialTender of the add-reversal type through the PED
	 * rather than a PSP cancel.
	 */
	public SpecialTender doGiftAddReversal( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final String eVoucher) {

		return createGiftTender(
				epsRequest,
				tenderOptions,
				merchantReference,
				Tender.TenderType.GOODS_SERVICES,
				additionalData,
				additionalDataInput,
				eVoucher,
				AdyenGift.GiftRedemptionType.REDEMPTIONTYPE_ADD_REVERSAL
			);
	}

	/**
	 * Reverses a gift-card activation by sending a SpecialTender of the activate-reversal type
	 * through the PED.
	 */
	public SpecialTender doGiftActivateReversal( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final String eVoucher) {

		return createGiftTender(
				epsRequest,
				tenderOptions,
				merchantReference,
				Tender.TenderType.GOODS_SERVICES,
				additionalData,
				additionalDataInput,
				eVoucher,
				AdyenGift.GiftRedemptionType.REDEMPTIONTYPE_ACTIVATE_REVERSAL
			);
	}
	
	
	/**
	 * Card payment with cashback: the same createTender path with the cashback tender type.
	 */
	public Tender doPaymentWithCashback( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final AdyenCardType cardType) {
		
		return createTender(
			epsRequest,
			tenderOptions,
			merchantReference,
			Tender.TenderType.GOODS_SERVICES_WITH_CASHBACK,
			additionalData,
			additionalDataInput,
			cardType
		);

	}


	/**
	 * Card refund as a REFUND tender on the PED; the card type is fixed to unknown, which only
	 * affects logging.
	 */
	public Tender doRefund( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput) {
		
		return createTender(
			epsRequest,
			tenderOptions,
			merchantReference,
			Tender.TenderType.REFUND,
			additionalData,
			additionalDataInput,
			AdyenCardType.CARD_TYPE_UNKNOWN
		);
	}

	/**
	 * Cancel-or-refund request that identifies the transaction by tender reference and terminal
	 * ID.
	 */
	public CancelOrRefundAtPspRequest buildCancelTenderRequest(
			final String merchantAccountCode, 
			final String merchantReference,
			final String tenderReference, 
			final String terminalId ){
		return new CancelOrRefundAtPspRequest(
				merchantAccountCode,
				merchantReference,
				tenderReference,
				terminalId
			);
	}

	/**
	 * Cancel-or-refund request that identifies the transaction by its PSP reference alone.
	 */
	public CancelOrRefundAtPspRequest buildCancelTenderRequest(
			final String merchantAccountCode, 
			final String merchantReference,
			final String pspReference ) {
		return new CancelOrRefundAtPspRequest( 
			merchantAccountCode,
			merchantReference,
			pspReference
		);
	}

	/**
	 * Refund request against a PSP reference, with amount in minor units of the given currency.
	 */
	public RefundAtPspRequest buildRefundTenderRequest( 
			final String merchantAccountCode, 
			final String currency, 
			final long amount, 
			final String merchantReference, 
			final String pspReference ){
		return new RefundAtPspRequest( 
				merchantAccountCode,
				currency,
				amount,
				merchantReference,
				pspReference
		);
	}

	/**
	 * Refunds the request amount against the PSP reference passed as token, without a card on the
	 * PED. After the refresh and readiness checks it calls refundAtPsp and waits for
	 * refundAtPspCallback. On an OK result it returns a bare APPROVED Tender carrying the PSP
	 * reference and result. Any other outcome shows a message and returns null.
	 */
	public Tender doTokenizedRefund(final EPSRequest epsRequest, final String merchantReference, final String token
			) {
		
		// only continue if ped ready for tender, / update or timeout etc.
		// would be good to use one status check for both passive and non-passive mode
		// and would be good to do a callback only when refreshing or sending transactions
		if ( ! refreshState() && !continueOnRefreshFail ) {
			logger.warn("doTokenizedRefund cannot continue as refresh failed");
			epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
			return null;
		}
		
		// The wait flag is armed before refundAtPsp is called, so a callback arriving right after
		// the call still ends the wait.
		setWaitForCallback(true, "doTokenizedRefund");
		logger.info("doTokenizedRefund(), pedInfo: " + adyenPed.getPedInfo());
		Currency currency = Currency.getInstance( epsRequest.getCurrency() );
		// Not ready only when all three hold: the callback does not report ready-for-tender;
		// PedInfo's state is ignored (callback-only mode) or is not ready; and the callback state
		// is not StateReadyForTransaction.
		if (! adyenPed.getResultPedStateChange().isReadyForTender() && ( continueOnCallbackOnly || !com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getPedInfo().getPedState()) )
		       && !com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getResultPedStateChange().getPedState())
		    ) {
			logger.error("doTokenizedRefund Ped not ready for tender.");
			epsHost.display( "TXT_PED_NOT_READY", true , posMessageTimeout);
			logger.error("Ped not ready for tender.");
			return null; // PED is not ready for tender
		}
		
{
			// For example, 25.00 in a currency with 2 fraction digits is sent as 2500.
			final int dp = currency.getDefaultFractionDigits();
			
			RefundAtPspRequest canRefRequest = buildRefundTenderRequest(
						merchantAccountCode,
						currency.getCurrencyCode(),
						Long.parseLong( epsRequest.getValue().scaleByPowerOfTen( dp ).toPlainString() ),
						merchantReference,
						token );
			// The library call only starts the refund; its outcome arrives through
			// refundAtPspCallback, which this method waits for up to overallTransactionTimeout.
			LibraryResult libraryResult = super.refundAtPsp(canRefRequest);
			if (libraryResult == LibraryResult.OK) {
		    	boolean sleepSuccess = sleepForCallbackResult( overallTransactionTimeout );
		    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");

				// Each level is null-checked, since the callback may store a null result, or none
				// may arrive before the timeout.
				if ( resultRefund != null 
					&& resultRefund.getAdyenResult() != null
					&& resultRefund.getAdyenResult().getLibraryResult() != null ) {

							
					if (resultRefund.getAdyenResult().getLibraryResult() == LibraryResult.OK) {
						
						Tender returnVal = new Tender();
						returnVal.setPspReference( resultRefund.getPspReference() );
						returnVal.setAdyenResult( resultRefund.getAdyenResult() );
						returnVal.setTenderState( Transaction.TenderState.APPROVED );
						return returnVal;
					}
					
					// A non-OK PSP result shows its name, and then the generic declined message is
					// shown as well.
					epsHost.display( resultRefund.getAdyenResult().getLibraryResult().name(), true , posMessageTimeout);
				}
				epsHost.display( "TXT_TRN_DECLINED", true , posMessageTimeout);
			} else {
				// The library refused the request outright, so its result name is shown and no
				// callback is awaited.
				epsHost.display( libraryResult.name(), true , posMessageTimeout);
			}
			return null;
		}
	}
	
	/**
	 * Cancels or refunds an earlier card transaction at the PSP. A non-empty token is used as the
	 * PSP reference; otherwise the tender reference is sent with the current PED terminal ID. The
	 * result handling matches doTokenizedRefund but reads the result stored by
	 * cancelOrRefundAtPspCallback.
	 */
	public Tender doReversal( final EPSRequest epsRequest, final String merchantReference, 
			final String tenderReference, final Currency currency,
			final BigDecimal amount, final String token, final String terminalId
			) {
		
		// only continue if ped ready for tender, / update or timeout etc.
		// would be good to use one status check for both passive and non-passive mode
		// and would be good to do a callback only when refreshing or sending transactions
		if ( ! refreshState() && !continueOnRefreshFail ) {
			logger.warn("doReversal cannot continue as refresh failed");
			epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
			return null;
		}
		
		setWaitForCallback(true, "doReversal");
		logger.info("doReversal(), pedInfo: " + adyenPed.getPedInfo());

		if (! adyenPed.getResultPedStateChange().isReadyForTender() && ( continueOnCallbackOnly || !com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getPedInfo().getPedState()) )
		       && !com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getResultPedStateChange().getPedState())
		    ) {
			logger.error("doReversal Ped not ready for tender.");
			epsHost.display( "TXT_PED_NOT_READY", true , posMessageTimeout);
			logger.error("Ped not ready for tender.");
			return null; // PED is not ready for tender
		}
		
{
			CancelOrRefundAtPspRequest canRefRequest = null;
			// An empty token counts as absent, the same as null.
			if (token != null && token.length() > 0) {
				logger.info("using token");
				canRefRequest = buildCancelTenderRequest(
						merchantAccountCode,
						merchantReference,
						token
					);
			} else {
				logger.info("using tender reference");
				canRefRequest = buildCancelTenderRequest(
						merchantAccountCode,
						merchantReference,
						tenderReference,
						adyenPed.getPedInfo().getTerminalId()
					);
			}
			// Waits up to overallTransactionTimeout for cancelOrRefundAtPspCallback, which also
			// records the PED's current tender and special tender.
			LibraryResult libraryResult = super.cancelOrRefundAtPsp(canRefRequest);
			if (libraryResult == LibraryResult.OK) {
		    	boolean sleepSuccess = sleepForCallbackResult( overallTransactionTimeout );
		    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");

				if ( resultCancelOrRefund != null 
					&& resultCancelOrRefund.getAdyenResult() != null
					&& resultCancelOrRefund.getAdyenResult().getLibraryResult() != null ) {

					if (resultCancelOrRefund.getAdyenResult().getLibraryResult() == LibraryResult.OK) {
						
						Tender returnVal = new Tender();
						returnVal.setPspReference( resultCancelOrRefund.getPspReference() );
						returnVal.setAdyenResult( resultCancelOrRefund.getAdyenResult() );
						returnVal.setTenderState( Transaction.TenderState.APPROVED );
						return returnVal;
					}
					
					epsHost.display( resultCancelOrRefund.getAdyenResult().getLibraryResult().name(), true , posMessageTimeout);
				}
				epsHost.display( "TXT_TRN_DECLINED", true , posMessageTimeout);
			} else {
				epsHost.display( libraryResult.name(), true , posMessageTimeout);
			}
			return null;
		}
	}

	/**
	 * Gift-card reversal through the PSP, choosing token or tender reference as doReversal does.
	 * On success it returns a SpecialTender built here rather than read from the PED. That tender
	 * is built from the merchant account, reference, "refund", svc.cardtype, currency code and
	 * amount, and it carries the PSP reference and result.
	 */
	public SpecialTender doGiftReversal( final EPSRequest epsRequest, final String merchantReference, 
			final Currency currency,
			final BigDecimal amount, final String tenderReference, final String token, final String terminalId
			) {

		// only continue if ped ready for tender, / update or timeout etc.
		// would be good to use one status check for both passive and non-passive mode
		// and would be good to do a callback only when refreshing or sending transactions
		if ( ! refreshState() && !continueOnRefreshFail ) {
			logger.warn("doGiftReversal cannot continue as refresh failed");
			epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
			return null;
		}
		
		// The label only tags the debug log line, so it reads doReversal here too.
		setWaitForCallback(true, "doReversal");
		logger.info("doGiftReversal(), pedInfo: " + adyenPed.getPedInfo());

		if (! adyenPed.getResultPedStateChange().isReadyForTender() && ( continueOnCallbackOnly || !com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getPedInfo().getPedState()) )
		       && !com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getResultPedStateChange().getPedState())
		    ) {
			logger.error("doGiftReversal Ped not ready for tender.");
			epsHost.display( "TXT_PED_NOT_READY", true , posMessageTimeout);
			logger.error("Ped not ready for tender.");
			return null; // PED is not ready for tender
		}

{
			// The minor-unit conversion uses the currency and amount parameters, not those of
			// epsRequest.
			final int dp = currency.getDefaultFractionDigits();
			
			CancelOrRefundAtPspRequest canRefRequest = null; 
			if (token != null && token.length() > 0) {
				logger.info("using token");
				canRefRequest = buildCancelTenderRequest(
						merchantAccountCode,
						merchantReference,
						token
					);
			} else {
				logger.info("using tender reference");
				canRefRequest = buildCancelTenderRequest(
						merchantAccountCode,
						merchantReference,
						tenderReference,
						adyenPed.getPedInfo().getTerminalId()
					);
			}
			LibraryResult libraryResult = super.cancelOrRefundAtPsp(canRefRequest);
			if (libraryResult == LibraryResult.OK) {
		    	boolean sleepSuccess = sleepForCallbackResult( overallTransactionTimeout );
		    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");

				if ( resultCancelOrRefund != null 
					&& resultCancelOrRefund.getAdyenResult() != null
					&& resultCancelOrRefund.getAdyenResult().getLibraryResult() != null ) {

					if (resultCancelOrRefund.getAdyenResult().getLibraryResult() == LibraryResult.OK) {
						
						SpecialTender returnVal = new SpecialTender.SpecialTenderBuilder( 
								merchantAccountCode,
								merchantReference, 
								"refund",
								svcCardType,
								currency.getCurrencyCode(),
								Long.parseLong( amount.scaleByPowerOfTen( dp ).toPlainString() )
							).build();
						returnVal.setPspReference( resultCancelOrRefund.getPspReference() );
						returnVal.setAdyenResult( resultCancelOrRefund.getAdyenResult() );
						return returnVal;
					}
					
					epsHost.display( resultCancelOrRefund.getAdyenResult().getLibraryResult().name(), true , posMessageTimeout);
				}
				epsHost.display( "TXT_TRN_DECLINED", true , posMessageTimeout);
			} else {
				epsHost.display( libraryResult.name(), true , posMessageTimeout);
			}
			return null;
		}
	}
	
	
	/**
	 * Cancels the PED's current tender when it has a reference; otherwise the tender reference
	 * passed on is null. The terminal ID comes from the registered PedInfo.
	 */
	public LibraryResult doCancel() {
		String tenderRef = null;
		Tender myTender = adyenPed.getCurrentTender(); // first try
		if ( myTender != null && myTender.getTenderReference() != null )
			tenderRef = myTender.getTenderReference();
		
		return doCancel( adyenPed.getPedInfo().getTerminalId(), tenderRef );  // need the terminal id
	}
	
	/**
	 * Sends only the device cancel and returns the library's immediate result; it neither waits
	 * for a callback nor falls back to a PSP cancel.
	 */
	public LibraryResult doCancel( String terminalId, String tenderReference ) {
		
		logger.info("doCancel");
		logger.debug("doCancel(): teminalId=" + terminalId+ " tenderReference=" + tenderReference);

		logger.info("cancelling tender (via device) - doCancel ");
		LibraryResult libraryResult = adyenPed.cancelTender( terminalId, tenderReference );
		if (libraryResult != LibraryResult.OK) {
			logger.error("doCancel result " + ((libraryResult != null) ? libraryResult.name() : "null"));
			return libraryResult;
		}
		logger.error("doCancel result " + libraryResult.getNameInClib() );
		return libraryResult;
	}
	
	/**
	 * Balance inquiry as a SpecialTender with no tender type, no currency and a zero amount.
	 * Otherwise it follows createGiftTender's run, wait, cancel and display steps, returning the
	 * completed SpecialTender or null.
	 */
	public SpecialTender doGiftBalanceInquiry( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final String eVoucher) {
		
	// only continue if ped ready for tender, / update or timeout etc.
	// would be good to use one status check for both passive and non-passive mode
	// and would be good to do a callback only when refreshing or sending transactions
	if ( ! refreshState() && !continueOnRefreshFail ) {
		logger.warn("doGiftBalanceInquiry cannot continue as refresh failed");
		epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
		return null;
	}
		
		
		setWaitForCallback(true, "doGiftBalanceInquiry");
		logger.info("doGiftBalanceInquiry(), pedInfo: " + adyenPed.getPedInfo());
		if (!continueOnCallbackOnly && com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getPedInfo().getPedState())
		       || com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getResultPedStateChange().getPedState())
		    ){
			AdyenGift tenderFactory = new AdyenGift();
			tenderFactory.AdyenGiftInit( props );
			SpecialTender tender = tenderFactory.buildGiftCardBalanceInquiryMsg( 
					merchantAccountCode,
					merchantReference,
					epsRequest,
					null,
					null, // watchout for null in constructor
					0L, // not required for balance inquiry
					tenderOptions,
					props,
					eVoucher
				);

			if ( tender == null ) {
				logger.warn( "Could not create SpecialTender" );
				return null;
			}
			
			skipCancelTender=false;
			exceptionMessage = null;
			LibraryResult libraryResult = adyenPed.createSpecialTender( tender, additionalDataInput );
			if ( libraryResult == LibraryResult.OK) { 
				// The prompt depends on the e-voucher first: when one is present the display shows
				// processing, whether or not the customer is present.
				if (epsRequest.isCustomerNotPresent()) {
					if ( eVoucher != null && eVoucher.length() > 0 ) {
						epsHost.display( "TXT_PROCESSING" );
					} else {
						epsHost.display( "TXT_ENTER_DETAILS_CARD" );
					}
				} else {
					if ( eVoucher != null && eVoucher.length() > 0 ) {
						epsHost.display( "TXT_PROCESSING" );
					} else {
						epsHost.display( "TXT_SWIPE_CARD" );
					}
				}
				// Exceptions raised while createSpecialTender ran skip the wait, as in
				// createTender.
				if ( exceptionMessage != null ) {
					logger.error("Exception detected whilst creating special tender");
				} else {
			    	boolean sleepSuccess = sleepForCallbackResult( overallTransactionTimeout );
			    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");
					SpecialTender newTender = adyenPed.getCurrentSpecialTender();
					if ( newTender != null && newTender.isCompleted()){
						logger.info("gift balance tender is completed");
						return newTender;
					}
				}
				
				logger.info("gift balance tender is not completed");
				// cancel Txn as it didn't complete
				if (!skipCancelTender) {
					// The flag is armed both before and after the device cancel; the wait below
					// then uses createSpecialTenderCancelTimeout.
					setWaitForCallback(true, "doGiftBalanceInquiry");
					libraryResult = adyenPed.cancelTender( adyenPed.getPedInfo().getTerminalId(), tender.getTenderReference() );
					setWaitForCallback(true,"createTender");
					boolean sleepSuccess= sleepForCallbackResult(createSpecialTenderCancelTimeout);
					boolean failCancel = false;
					if ((libraryResult == LibraryResult.OK) && (sleepSuccess == true)) {
						// todo need to check cancelled Txn
					}
					logger.warn("detected failed cancelTender");
					failCancel = true;
					//-- secondary attempt at cancel using the cancelOrRefundAtPsp
					if (failCancel) {
						AttemptSecondaryCancel("giftinquiry", merchantReference, tender.getTenderReference() );
					} else
						logger.info("cancel tender detected as successful");
					
				} else {
					logger.info("no cancel tender due to exception - gift Inquiry");
					skipCancelTender=false;
				}
				
				// An inquiry that was started but not completed is reported as TIMEOUT unless
				// exception text replaces it.
				libraryResult = LibraryResult.TIMEOUT;
				logger.error("Timeout waiting for PED");
			}

			if ( exceptionMessage == null)
				epsHost.display( libraryResult.name(), true , posMessageTimeout);
			else {
				epsHost.display( exceptionMessage , true , posMessageTimeout);
				exceptionMessage = null;
			}
			
			return null;	
		}
		logger.error("doGiftBalance Ped not ready for tender.");
		epsHost.display( "TXT_PED_NOT_READY", true , posMessageTimeout);
		logger.error("Ped not ready for tender.");
		return null; // PED is not ready for tender
	}
	
	/**
	 * Loads value onto a gift card with a SpecialTender from AdyenGift.buildGiftCardLoadMsg, using
	 * loadType. Unlike the other tender paths, readiness here rests only on the state-change
	 * callback, so refresh.ped.callbackonly has no effect.
	 */
	public SpecialTender doGiftLoad( final EPSRequest epsRequest, 
			final Transaction.TenderOption[] tenderOptions,
			final String merchantReference, 
			final Map<String, String> additionalData,
			final AdditionalData additionalDataInput,
			final AdyenGift.GiftLoadType loadType) {

		// only continue if ped ready for tender, / update or timeout etc.
		// would be good to use one status check for both passive and non-passive mode
		// and would be good to do a callback only when refreshing or sending transactions
		if ( ! refreshState() && !continueOnRefreshFail ) {
		logger.warn("doGiftLoad cannot continue as refresh failed");
		epsHost.display( "TXT_PED_NOT_READY", true, posMessageTimeout );
		return null;
		}
		
		
		setWaitForCallback(true, "doLoad");
		logger.info("doGiftLoad(), pedInfo: " + adyenPed.getPedInfo());
		Currency currency = Currency.getInstance( epsRequest.getCurrency() );
		if ( com.adyen.jni.clib.AdyenPed.PedState.StateReadyForTransaction.equals( adyenPed.getResultPedStateChange().getPedState())
		   ){
	
			final int dp = currency.getDefaultFractionDigits();
			AdyenGift tenderFactory = new AdyenGift();
			tenderFactory.AdyenGiftInit( props );
			// The tender type argument is null; the amount is the request value in minor units.
			SpecialTender tender = tenderFactory.buildGiftCardLoadMsg( 
					merchantAccountCode,
					merchantReference,
					epsRequest,
					null,
					currency.getCurrencyCode(),
					Long.parseLong( epsRequest.getValue().scaleByPowerOfTen( dp ).toPlainString() ),
					tenderOptions,
					props,
					loadType
				);
	
			if ( tender == null ) {
				logger.warn( "Could not create SpecialTender" );
				return null;
			}
			
			skipCancelTender=false;
			exceptionMessage = null;
			LibraryResult libraryResult = adyenPed.createSpecialTender( tender, additionalDataInput );
			if ( libraryResult == LibraryResult.OK ) {
				if (epsRequest.isCustomerNotPresent()) {
					epsHost.display( "TXT_ENTER_DETAILS_CARD" );
				} else {
					epsHost.display( "TXT_SWIPE_CARD" );
				} 
				
				if ( exceptionMessage != null ) {
					logger.error("Exception detected whilst creating special tender");
				} else {
			    	boolean sleepSuccess = sleepForCallbackResult( overallTransactionTimeout );
			    	if (!sleepSuccess ) logger.warn("sleep unsuccessful");
					SpecialTender newTender = adyenPed.getCurrentSpecialTender();
					if ( newTender != null && newTender.isCompleted()){
						logger.info("gift load tender is completed");
						return newTender;
					}
				}
				
				logger.info("gift load tender is not completed");
				// cancel Txn as it didn't complete
				if (!skipCancelTender) {
					logger.info("cancelling tender (via device) - doLoad");
					setWaitForCallback(true, "doLoad");
					libraryResult = adyenPed.cancelTender( adyenPed.getPedInfo().getTerminalId(), tender.getTenderReference() );
					setWaitForCallback(true,"createTender");
					boolean sleepSuccess= sleepForCallbackResult(createSpecialTenderCancelTimeout);
					boolean failCancel= false;
					if ((libraryResult == LibraryResult.OK) && (sleepSuccess == true)) {
						// todo need to check cancelled Txn
					}
					logger.warn("detected failed cancelTender");
					failCancel=true;
					//-- secondary attempt at cancel using the cancelOrRefundAtPsp
					if (failCancel) {
						AttemptSecondaryCancel("doLoad", merchantReference, tender.getTenderReference() );
					} else
						logger.info("cancel tender detected as successful");
							
				} else {
					logger.info("no cancel tender due to exception - doLoad");
					skipCancelTender=false;
				}
				// A load that was started but not completed is reported as TIMEOUT, after the
				// cancel steps above.
				libraryResult = LibraryResult.TIMEOUT;
				logger.error("Timeout waiting for PED");
			}
			if ( exceptionMessage == null)
				epsHost.display( libraryResult.name(), true , posMessageTimeout);
			else {
				epsHost.display( exceptionMessage , true , posMessageTimeout);
				exceptionMessage = null;
			}
			return null;
		}
		logger.error("doGiftLoad Ped not ready for tender.");
		epsHost.display( "TXT_PED_NOT_READY", true , posMessageTimeout);
		logger.error("Ped not ready for tender.");
		return null; // PED is not ready for tender
	}
	
	// -- sleep
	// calling code should deal with timed out waits
	protected boolean sleepForCallbackResult( int timeoutInMilliSeconds ){
	    // Polls the shared wait flag every 100 ms until a callback clears it or the timeout
	    // passes, then clears the flag itself. For 5000 ms that is 50 intervals: the loop gives up
	    // when the counter reaches 51, after 50 sleeps. A timeout under 100 ms gives 0 intervals
	    // and times out at the first check unless the flag is already clear. Returns false on
	    // timeout or interruption, true otherwise.
	    int waitInMilliSeconds = 100;
	    int numberOfWaitIntervals = timeoutInMilliSeconds / waitInMilliSeconds;
	    boolean success = true;
	    logger.debug("start sleepForCallbackResult timeout ms " + timeoutInMilliSeconds );
	    
		// sleepingForCallbackResult only drives these warnings; a second concurrent wait is not
		// blocked.
		if ( sleepingForCallbackResult ){
			logger.warn("Called sleepForCallbackResult for a second time");
		}
	    sleepingForCallbackResult = true;

	    int intervalCounter = 0;
	    try {
			while ( isWaitForCallback() == true ){ // cleared by the callbacks
				intervalCounter = intervalCounter + 1;
				if ( intervalCounter > numberOfWaitIntervals ) {
					logger.error("sleepForCallbackResult timed out");
					success = false;
					break;
				};
				// A progress line every 100 intervals, that is every 10 seconds; the default
				// overall timeout of 1,218,000 ms gives about 121 such lines.
				if ((intervalCounter % 100 ) == 0 ) {
					logger.info("sleepForCallbackResult continuing sleeping " + (intervalCounter * waitInMilliSeconds ) / 1000 + "s" );
				}
				Thread.sleep( waitInMilliSeconds );
			}
	    } catch ( java.lang.InterruptedException e ) {
	    	logger.error("wait for callback error: " + e.getMessage() );
	        success = false;
	    }
	    // Clearing the flag even after a timeout means a late callback finds nothing waiting, and
	    // the next operation must arm the flag again before its wait.
	    setWaitForCallback(false, "sleepForCallbackResult");
	    
		if ( sleepingForCallbackResult==false ){
			logger.warn("Exiting sleepForCallbackResult for a second time");
		}
	    // Reset on every exit path, including timeout and interruption.
	    sleepingForCallbackResult = false;
	    logger.debug("exit sleepForCallbackResult");
	    return success;
	}

	
	/**
	 * Waits in 100 ms steps, up to the given timeout, until the PED link holds a screen result or
	 * a show-screen result. It returns true at once if either is already set, since nothing here
	 * clears them. Progress is logged every 20 intervals, that is every 2 seconds.
	 */
	public boolean sleepForScreenCallbackResult( int timeoutInMilliSeconds )
	{
	    int waitInMilliSeconds = 100;
	    int numberOfWaitIntervals = timeoutInMilliSeconds / waitInMilliSeconds;
	    boolean success = true;
	    logger.debug("start sleepForScreenCallbackResult timeout ms " + timeoutInMilliSeconds );

		if ( sleepingForScreenCallbackResult )
		{
			logger.warn("Called sleepForScreenCallbackResult for a second time");
		}
	    sleepingForScreenCallbackResult = true;

	    int intervalCounter = 0;
	    try 
	    {
	    	logger.debug("sleepForScreenCallbackResult Start");
			while (    adyenPed.getResultScreenResult() == null 
					&& adyenPed.getResultShowScreen() == null) 
			{
				intervalCounter = intervalCounter + 1;
				if ( intervalCounter > numberOfWaitIntervals ) 
				{
					logger.error("sleepForScreenCallbackResult timed out");
					success = false;
					break;
				};
				if ((intervalCounter % 20 ) == 0 ) {
					logger.info("sleepForScreenCallbackResult continuing sleeping " + (intervalCounter * waitInMilliSeconds ) / 1000 + "s" );
				}
				Thread.sleep( waitInMilliSeconds );
			}
	    	logger.debug("sleepForScreenCallbackResult End");
	    } 
	    catch ( java.lang.InterruptedException e ) 
	    {
	    	logger.error("wait for screen callback error: " + e.getMessage() );
	        success = false;
	    }
	    
		if ( sleepingForScreenCallbackResult==false )
		{
			logger.warn("Exiting sleepForScreenCallbackResult for a second time");
		}
	    sleepingForScreenCallbackResult = false;
	    logger.debug("exit sleepForScreenCallbackResult");
	    return success;
	}

	/**
	 * Stores the caller's array reference as given.
	 */
	public void setCombineReceipt(String[] receipt)
	{
		combineReceipt = receipt;
	}

	public String[] getCombineReceipt()
	{
		return combineReceipt;
	}

	// --  implementations for setters enforced at adyen code layer 
	
	/**
	 * Method called during an execution of the initLibraryRequest().
	 * @param[out] \p resultInitLibrary Indicates the success/failure of the library initialization.
	 */
	public void initLibraryCallback(final LibraryResult libraryResult ) {
		
		// The result is stored before the wait flag is cleared, so initLibrary reads it as soon as
		// sleepForCallbackResult returns.
		logger.debug("initLibraryCallback");
		
		if (LibraryResult.OK.equals(libraryResult)) {
            logger.debug("The C Library has been successfully initiated");  
		} else {
            logger.error("The initialisation of the C Library has failed: " + libraryResult.name());                        
        }
		
		resultInitLibrary = libraryResult;
		setWaitForCallback(false, "initLibraryCallback");
	}
	
	/**
	 * Method called during an execution of the registerPosRequest().
	 * @param[out] \p resultRegisterPos A struct containing the POS information to be used in further communication.
	 */    
	public void registerPosCallback(final PosInfo posInfo) {
		logger.debug("registerPosCallback()");
		// The PosInfo is stored even when its result is an error, so registerPos can return that
		// error's library result.
		resultRegisterPos = posInfo;
		if (LibraryResult.OK.equals(posInfo.getAdyenResult().getLibraryResult())) {
			logger.debug(posInfo);
    	} else {
    		logger.error(posInfo.getAdyenResult());
    	}
        setWaitForCallback(false, "registerPosCallback");
    }

    /**
     * Method called during an execution of the registerPedRequest().
     * @param[out] \p pedInfo Information on the PED used for further communication.
     */
    public void registerPedCallback(final PedInfo pedInfo) {
		logger.debug("registerPedCallback invoked (Java)");
		logger.debug(pedInfo);
		AdyenResult adyenResult = pedInfo.getAdyenResult();
        // A PedInfo without an AdyenResult is not stored, so the constructor's error path falls
        // back to the returned result name; the wait still ends.
        if (adyenResult == null)
        	logger.warn("No Adyen result set in registerPED callback");
        else {
	        resultRegisterPed = pedInfo;
			if (LibraryResult.OK.equals(pedInfo.getAdyenResult().getLibraryResult())) {
				logger.debug(pedInfo);
	    	} else {
	    		logger.error(pedInfo.getAdyenResult());
        	}
        }
        setWaitForCallback(false, "registerPedCallback");
    }

    /**
     * Method called during an execution of cancelOrRefundAtPsp().
     * Result indicating, whether a tender has been (partly) refunded/cancelled succesful or not.
     */
   public void cancelOrRefundAtPspCallback(final CancelOrRefundAtPspResult result) {
		logger.debug("cancelOrRefundAtPspCallback invoked (Java)");
		logger.debug(result);
		// The result is stored even when null; doReversal, doGiftReversal and
		// AttemptSecondaryCancel null-check each level.
		resultCancelOrRefund = result;
		// set the tender or specialtender objects
		cancelOrRefundAtPspTender = adyenPed.getCurrentTender();
		cancelOrRefundAtPspSpecialTender = adyenPed.getCurrentSpecialTender();
		
		if ( result != null ) {
			logger.debug("Request[" + result.getAdyenResult() + "] received by the PSP");
		}
		else
		{
			// Null if it didnt get a reference - which means there was an issue
			logger.debug("No PSP refernece, so there was an issue with it");
		}
		setWaitForCallback(false, "cancelOrRefundAtPspCallback");
	}
    
    /**
	   * Method called during an execution of refundAtPsp().
	   * Result indicating, whether a tender has been (partly) refunded by referenced PSP pspReference.
	   */
    public void refundAtPspCallback(final RefundAtPspResult result) {
		logger.debug("refundAtPspCallback invoked (Java)");
		logger.debug(result);
		// The result is stored even when null; doTokenizedRefund null-checks each level after its
		// wait.
		resultRefund = result;
		// set the tender or specialtender objects
		refundAtPspTender = adyenPed.getCurrentTender();
		refundAtPspSpecialTender = adyenPed.getCurrentSpecialTender();
		
		if ( result != null ) {
			logger.debug("Request[" + result.getAdyenResult() + "] received by the PSP");
		}
		else
		{
			// Null if it didnt get a reference - which means there was an issue
			logger.debug("No PSP refernece, so there was an issue with it");
		}
		setWaitForCallback(false, "refundAtPspCallback");
	}

    /**
     * Method called during an execution of the exitLibraryRequest().
     * @param[out] \p resultExitLibrary Indicates the success/failure of the library shutdown.
     */
    public void exitLibraryCallback(final LibraryResult libraryResult) {
        logger.debug("exitLibraryCallback invoked (Java)");
		if (LibraryResult.OK.equals(libraryResult)) {
            logger.debug("The C Library has been successfully exiteds");  
		} else {
            logger.error("The exit of the C Library has failed: " + libraryResult.name());                        
        }
		// Stored before the flag is cleared, so exitLibrary reads this value after its wait.
		resultExitLibrary = libraryResult;
		setWaitForCallback(false, "exitLibraryCallback");
    }
	
    /**
  	 * Method called when asynchronous exceptions occur during background processing of the library. Note that the underlying procedure/request will also receive a return-value/call-back indicating an appropriate error situation.
     */
 	public void exceptionCallback(final ExceptionInfo exceptionInfo) {
 		// Ends any wait at once and marks the running tender. The tender methods then skip their
 		// cancel and show the TXT_TRN_EXCEPTION message instead of the TIMEOUT result name.
 		logger.error("C Library throws an exception (Java):\n" + exceptionInfo);
		logger.debug("no more wait");
		setWaitForCallback(false, "exceptionCallback");
		skipCancelTender = true; 
		exceptionMessage = "TXT_TRN_EXCEPTION";
	}

 	/**
   	 * Handles any and all exceptions (C & Java) before rethrowing the same to the shopping till.
   	 */
     public void coreExceptionHandler( final ExceptionInfo exceptionInfo ) {
 		// Same effect as exceptionCallback, but the text shown is the library's error message from
 		// the exception's AdyenResult rather than a fixed message key.
 		logger.error("Adyen Core throws an exception:\n" + exceptionInfo);
		logger.debug("no more wait");
		setWaitForCallback(false, "coreExceptionHandler");
		skipCancelTender = true; 
		exceptionMessage = exceptionInfo.getAdyenResult().getErrorMessage();
     }
	 
    
    /**
     * They are filled by the various callbacks and used as return value.
     */
    
    public LibraryResult getResultInitLibrary() {
		logger.debug("getResultInitLibrary");
		return resultInitLibrary;
	}

	public PosInfo getResultRegisterPos() {
		logger.debug("getResultRegisterPos");
		return resultRegisterPos;
	}

	public PedInfo getResultRegisterPed() {
		logger.debug("getResultRegisterPed");
		return resultRegisterPed;
	}

	public CancelOrRefundAtPspResult getResultCancelOrRefund() {
		logger.debug("getResultCancelOrRefund");
		return resultCancelOrRefund;
	}
	
	public RefundAtPspResult getResultRefund() {
		logger.debug("getResultRefund");
		return resultRefund;
	}

	public LibraryResult getResultExitLibrary() {
		logger.debug("getResultExitLibrary");
		return resultExitLibrary;
	}

	public AdyenResult getResultException() {
		logger.debug("getResultException");
		return resultException;
	}
	
	/**
	 * Replacing the stored result with null makes the null checks after the next wait depend only
	 * on a fresh callback.
	 */
	public void setResultCancelOrRefund(CancelOrRefundAtPspResult object) {
		logger.debug("setResultCancelOrRefund");
		resultCancelOrRefund = object;
	}
	
	public void setResultRefund(RefundAtPspResult object) {
		logger.debug("setResultRefund");
		resultRefund = object;
	} 
 	
	 /**
	  * Each call builds and configures a new AdyenGift from the properties and returns its
	  * decision for activate reversals.
	  */
	 public boolean isActivateReversalByVoid() {
			AdyenGift giftFactory = new AdyenGift();
			giftFactory.AdyenGiftInit( props );
			return giftFactory.isActivateReversalByVoid( props );
	 }

	/**
	 * Same as above for add reversals, with a new AdyenGift per call.
	 */
	public boolean isAddReversalByVoid() {
		AdyenGift giftFactory = new AdyenGift();
		giftFactory.AdyenGiftInit( props );
		return giftFactory.isAddReversalByVoid( props );
    }
    
 	
	/**
	 * Fallback cancel at the PSP after the device cancel of a tender that did not complete. It
	 * sends cancelOrRefundAtPsp with the tender reference and current terminal ID, then waits up
	 * to overallTransactionTimeout for the callback. The outcome is only logged and displayed;
	 * nothing is returned, so callers report the tender as TIMEOUT either way.
	 */
	private void AttemptSecondaryCancel(String operationName, String merchantReference, String tenderReference) {
	logger.info("AttemptSecondaryCancel start");
		CancelOrRefundAtPspRequest canRefRequest = buildCancelTenderRequest(
				merchantAccountCode,
				merchantReference,
				tenderReference,
				adyenPed.getPedInfo().getTerminalId()
			);
	logger.debug("issue command");
		LibraryResult libraryResult = super.cancelOrRefundAtPsp(canRefRequest);
		
	logger.debug("checking result");
		if (libraryResult == LibraryResult.OK) {
	logger.debug("cancelOrRefundAtPsp result ok");
			// The outcome is decided by the stored callback result after the wait, whether the
			// wait ended by callback or by timeout.
			setWaitForCallback(true, "AttemptSecondaryCancel"); // wait for result.
		   	sleepForCallbackResult( overallTransactionTimeout );
		   	
			if ( resultCancelOrRefund != null 
				&& resultCancelOrRefund.getAdyenResult() != null
				&& resultCancelOrRefund.getAdyenResult().getLibraryResult() != null ) {
				if (resultCancelOrRefund.getAdyenResult().getLibraryResult() == LibraryResult.OK) {
	logger.debug("cancelOrRefundAtPsp adyen result ok");
					logger.info("SUCCESSFULLY CANCELLED on cancelOrRefundAtPsp");
				} else {
	logger.debug("cancelOrRefundAtPsp adyen result NOT ok");
					logger.warn("***** UNSUCCESSFUL CANCEL on cancelOrRefundAtPsp ***** 1");
					// A PSP result other than OK shows its name on the terminal.
					epsHost.display( resultCancelOrRefund.getAdyenResult().getLibraryResult().name(), true , posMessageTimeout);
				}
			} else {
	logger.debug("cancelOrRefundAtPsp result empty");
				logger.warn("***** UNSUCCESSFUL CANCEL on cancelOrRefundAtPsp ***** 2");
				// Only narrows down, in the debug log, which level of the result was missing.
				if (resultCancelOrRefund == null)
					logger.debug("no resultCancelOrRefund" );
				else if (resultCancelOrRefund.getAdyenResult() == null)
					logger.debug("no adyenresult" );
				else if (resultCancelOrRefund.getAdyenResult().getLibraryResult() == null)
					logger.debug("no library result" );
				else logger.debug("unexpected reason" );
				
				epsHost.display( "TXT_REVERSAL_DECLINED", true, posMessageTimeout );
				
			}
		} else {
	logger.debug("cancelOrRefundAtPsp result NOT ok");
			logger.warn("***** UNSUCCESSFUL CANCEL on cancelOrRefundAtPsp ***** 3");
			// The library refused the request itself, so no callback is awaited.
			epsHost.display( "TXT_REVERSAL_DECLINED", true, posMessageTimeout );
		
		}
		
	logger.info("AttemptSecondaryCancel end");
	}
 	
}
