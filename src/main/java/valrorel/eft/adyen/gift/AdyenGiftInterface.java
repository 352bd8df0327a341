/*
 * Defines the contract each gift card type implements to turn an EPSRequest and EPSProperties into
 * the SpecialOptions for one operation. It also holds the shared option keys, the log prefixes and
 * the pieces of the override property keys. Each key is PREFIX_OVERRIDE plus a card type plus one
 * of the POSTFIX constants, and both implementations shown build the same strings from literals.
 */
package valrorel.eft.adyen.gift;

import com.adyen.jni.clib.SpecialOptions;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

public interface AdyenGiftInterface {

    /**
     * Joined with a card type and a postfix, for example "override." + "svs" + POSTFIX_RELOAD_TYPE
     * gives override.svs.reload.loadType.
     */
    public static final String PREFIX_OVERRIDE = "override.";
    public static final String POSTFIX_LOAD_TYPE = ".loadType";
    /**
     * The activate, issue and reload postfixes let those operations set loadType separately from
     * the generic POSTFIX_LOAD_TYPE key.
     */
    public static final String POSTFIX_ACTIVATE_TYPE = ".activate.loadType";
    public static final String POSTFIX_ISSUE_TYPE = ".issue.loadType";
    public static final String POSTFIX_RELOAD_TYPE = ".reload.loadType";
    public static final String POSTFIX_REDEEM_TYPE = ".redeem.redemptionType";
    public static final String POSTFIX_REDEEMUNLOAD_TYPE = ".redeemunload.redemptionType";
    public static final String POSTFIX_ADDREVERSAL_TYPE = ".addreversal.redemptionType";
    public static final String POSTFIX_ACTIVATEREVERSAL_TYPE = ".activatereversal.redemptionType";
    /**
     * Each log prefix ends with a space because the implementations append the chosen value
     * directly after it.
     */
    public static final String LOG_USE_REDEEM_OVERRIDE = "redemptionType overridden to ";
    public static final String LOG_USE_REDEEM_DEFAULT = "using default redemptionType ";
    /**
     * Option keys put into SpecialOptions; the entry-mode builders set FORCE_ENTRY_MODE to either
     * Keyed or Magstripe.
     */
    public static final String REDEMPTION_TYPE = "redemptionType";
    public static final String FORCE_ENTRY_MODE = "forceEntryMode";
    public static final String LOG_USE_LOAD_OVERRIDE = "loadType overridden to ";
    public static final String LOG_USE_LOAD_DEFAULT = "using default loadType ";
    public static final String LOAD_TYPE = "loadType";
    /**
     * Interface fields are implicitly static and final, and implementations that declare their own
     * logger hide this one.
     */
    static final EPSLogger logger = EPSLogger.getEPSLogger(AdyenGiftInterface.class);

    /**
     * In both implementations each of these build methods returns a new SpecialOptions, whereas
     * the three entry-mode methods below modify and return the set passed in.
     */
    public abstract SpecialOptions buildGiftCardRedeemSpecialOptions(EPSRequest request, EPSProperties props);

    public abstract SpecialOptions buildGiftCardAddReversalSpecialOptions(EPSRequest request, EPSProperties props);

    public abstract SpecialOptions buildGiftCardActivateReversalSpecialOptions(EPSRequest request, EPSProperties props);

    public abstract SpecialOptions buildGiftCardLoadSpecialOptions(EPSRequest request, EPSProperties props);

    public abstract SpecialOptions buildGiftCardActivateSpecialOptions(EPSRequest request, EPSProperties props);

    public abstract SpecialOptions buildGiftCardIssueSpecialOptions(EPSRequest request, EPSProperties props);

    public abstract SpecialOptions buildGiftCardReloadSpecialOptions(EPSRequest request, EPSProperties props);

    public abstract SpecialOptions buildGiftCardBalanceInquirySpecialOptions(EPSRequest request, EPSProperties props);

    /*
     * This would be used in case where we only want to allow manual entered gift card
     */
    public abstract SpecialOptions buildKeyedOnlySpecialOptions(SpecialOptions options, EPSProperties props);

    /*
     * This would be used in case you'd like to disable manually entered gift card, only allowing
     * the entry via swiped POS Entry Mode.
     */
    public abstract SpecialOptions buildSwipedOnlySpecialOptions(SpecialOptions options, EPSProperties props);

    /*
     * Enforces manual entry and passes the e-voucher number as the card number.
     */
    public abstract SpecialOptions buildEVoucherSpecialOptions(SpecialOptions options, EPSProperties props, String eVoucherNo);
    
    /**
     * Both implementations return true when the matching reversal redemptionType override contains
     * &VOID.
     */
    public abstract boolean isActivateReversalByVoid(EPSProperties props);
    public abstract boolean isAddReversalByVoid(EPSProperties props);
    
}
