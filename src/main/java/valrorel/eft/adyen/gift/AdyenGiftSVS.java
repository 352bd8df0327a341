/*
 * Builds the SpecialOptions for each SVS gift card operation from override.svs.* properties. It
 * follows the same flow as the GiveX class but with its own defaults: redeem-unload falls back to
 * cashback, and load, activate and issue fall back to activate|load. The per-operation builders
 * create a new set each time, while the keyed, swiped and e-voucher builders modify and return the
 * caller's set. The void checks read the same reversal properties that the reversal builders copy
 * into redemptionType.
 */
package valrorel.eft.adyen.gift;

import com.adyen.jni.clib.SpecialOptions;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

/**
 * Holds no instance fields; every value comes from the arguments and the static key pieces.
 */
public class AdyenGiftSVS implements AdyenGiftInterface {

    /**
     * Hides the interface's logger of the same name, so the log lines below are recorded under
     * this class.
     */
    static final EPSLogger logger = EPSLogger.getEPSLogger(AdyenGiftSVS.class);
    /**
     * Middle segment of each key read here, for example override.svs.redeem.redemptionType.
     */
    static final String GIFT_CARD_TYPE = "svs";

    /**
     * Returns true when the add reversal redemption type override contains the &VOID option.
     */
    @Override
    public boolean isAddReversalByVoid(EPSProperties props) {

        // The test is a case-sensitive substring match: "x&VOID" gives true, while "&void" or an
        // unset property (default "") gives false.
        String voidType = props.getProperty("override." + GIFT_CARD_TYPE + ".addreversal.redemptionType", "");
        if (voidType.contains("&VOID")) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true when the activate reversal redemption type override contains the &VOID option.
     */
    @Override
    public boolean isActivateReversalByVoid(EPSProperties props) {

        // Reads the key that buildGiftCardActivateReversalSpecialOptions also copies into
        // redemptionType, so a value containing &VOID both makes this return true and is sent
        // whole.
        String voidType = props.getProperty("override." + GIFT_CARD_TYPE + ".activatereversal.redemptionType", "");
        if (voidType.contains("&VOID")) {
            return true;
        }
        return false;
    }    

    @Override
    public SpecialOptions buildGiftCardRedeemSpecialOptions(EPSRequest request, EPSProperties props) {
        SpecialOptions returnVal = new SpecialOptions();
        // Unlike GiveX, the unload type defaults to cashback, so action qualifier 3 puts
        // redemptionType=cashback unless this property is set to an empty value.
        String redemptionUnloadType = props.getProperty("override." + GIFT_CARD_TYPE + ".redeemunload.redemptionType", "cashback");
        String redemptionType = props.getProperty("override." + GIFT_CARD_TYPE + ".redeem.redemptionType", "");

        // Set the redemption type; action qualifier 3 uses the redeem-unload override
        // Set the SpecialOptions specific to GiftCard
        if (request.getActionQualifier() == 3
                && redemptionUnloadType != null
                && redemptionUnloadType.length() > 0) {
            // With qualifier 3 and a non-empty unload value, any configured redeem override is
            // ignored.
            logger.info(AdyenGiftInterface.LOG_USE_REDEEM_OVERRIDE + redemptionUnloadType);
            returnVal.put(AdyenGiftInterface.REDEMPTION_TYPE, redemptionUnloadType);

        } else if (redemptionType != null && redemptionType.length() > 0) {
            logger.info(AdyenGiftInterface.LOG_USE_REDEEM_OVERRIDE + redemptionType);
            returnVal.put(AdyenGiftInterface.REDEMPTION_TYPE, redemptionType);

        } else {
            // Reached only when no redeem override is set, and either the qualifier is not 3 or
            // the unload value is empty; redemptionType is then absent from the set.
            logger.info(AdyenGiftInterface.LOG_USE_REDEEM_DEFAULT);
            // no override so do not set
        }
         // An absent property counts as true, so allowPartialAuthorisation is put unless the flag
         // is explicitly false. When it is false the key is omitted rather than set to "false".
         boolean allowPartialTender = props.getBoolean("allow.gift.partial.tender", 
                                                               true);
        
        if (allowPartialTender){
            returnVal.put("allowPartialAuthorisation", "true");
        }
        

        return returnVal;
    }

    
    @Override
    public SpecialOptions buildGiftCardLoadSpecialOptions(EPSRequest request, EPSProperties props) {
        SpecialOptions returnVal = new SpecialOptions();
        // The default is the single string activate|load and is compared as a whole, so an
        // override of just "activate" is logged as an override.
        String defaultLoadType = "activate|load";
        String loadType = props.getProperty("override." + GIFT_CARD_TYPE + ".loadType", defaultLoadType);

        // Set the SpecialOptions specific to GiftCard
        if (!loadType.equalsIgnoreCase(defaultLoadType)) {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_OVERRIDE + loadType);
        } else {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_DEFAULT + loadType);
        }
        // Put on every call that reaches here, holding either the override or activate|load; only
        // the log message depends on the branch.
        returnVal.put(AdyenGiftInterface.LOAD_TYPE, loadType);

        return returnVal;
    }
    
    @Override
    public SpecialOptions buildGiftCardBalanceInquirySpecialOptions(EPSRequest request, EPSProperties props) {
        // no special options for balance inquiry
        return new SpecialOptions();
    }


    @Override
    public SpecialOptions buildKeyedOnlySpecialOptions(SpecialOptions options, EPSProperties props) {
        // Replaces any earlier forceEntryMode in the caller's set and returns that same object; a
        // null options argument throws NullPointerException.
        options.put(FORCE_ENTRY_MODE, "Keyed");
        // Nineteen placeholders in groups of 4-4-4-4-3, three more than the GiveX mask.
        options.put("cardNumber.mask", "xxxx-xxxx-xxxx-xxxx-xxx");
        return options;
    }


    @Override
    public SpecialOptions buildSwipedOnlySpecialOptions(SpecialOptions options, EPSProperties props) {
        // Only forceEntryMode is replaced, so a mask put by an earlier keyed call on the same set
        // remains.
        options.put(FORCE_ENTRY_MODE, "Magstripe");
        return options;
    }

    @Override
    public SpecialOptions buildEVoucherSpecialOptions(SpecialOptions options, EPSProperties props, String eVoucherNo) {
        options.put(FORCE_ENTRY_MODE, "Keyed");
        // The voucher number is put unchanged as cardNumber, and no mask is added, unlike the
        // keyed builder.
        options.put("cardNumber", eVoucherNo);
        return options;

    }
    
     // Set the Gift Card load Type
     @Override
     public SpecialOptions buildGiftCardActivateSpecialOptions(EPSRequest request, EPSProperties props) {
        SpecialOptions returnVal = new SpecialOptions();
        String defaultLoadType = "activate|load";
        // Uses the activate-specific key, independent of override.svs.loadType, with the same
        // activate|load default.
        String loadType = props.getProperty("override." + GIFT_CARD_TYPE + ".activate.loadType", defaultLoadType);

        // Set the SpecialOptions specific to GiftCard
        if (!loadType.equalsIgnoreCase(defaultLoadType)) {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_OVERRIDE + loadType);
        } else {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_DEFAULT + loadType);
        }
        returnVal.put(AdyenGiftInterface.LOAD_TYPE, loadType);

        return returnVal;
    }
     
    @Override
    public SpecialOptions buildGiftCardIssueSpecialOptions(EPSRequest request, EPSProperties props) {
        SpecialOptions returnVal = new SpecialOptions();
        String defaultLoadType = "activate|load";
        // Issue reads its own key, so it can differ from both load and activate while sharing
        // their default.
        String loadType = props.getProperty("override." + GIFT_CARD_TYPE + ".issue.loadType", defaultLoadType);

        // Set the SpecialOptions specific to GiftCard
        if (!loadType.equalsIgnoreCase(defaultLoadType)) {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_OVERRIDE + loadType);
        } else {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_DEFAULT + loadType);
        }
        returnVal.put(AdyenGiftInterface.LOAD_TYPE, loadType);

        return returnVal;
    }
    
    @Override
    public SpecialOptions buildGiftCardReloadSpecialOptions(EPSRequest request, EPSProperties props) {
        SpecialOptions returnVal = new SpecialOptions();
        // Reload alone defaults to plain load rather than activate|load.
        String defaultLoadType = "load";
        String loadType = props.getProperty("override." + GIFT_CARD_TYPE + ".reload.loadType", defaultLoadType);

        // Set the SpecialOptions specific to GiftCard
        if (!loadType.equalsIgnoreCase(defaultLoadType)) {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_OVERRIDE + loadType);
        } else {
            logger.info(AdyenGiftInterface.LOG_USE_LOAD_DEFAULT + loadType);
        }
        returnVal.put(AdyenGiftInterface.LOAD_TYPE, loadType);

        return returnVal;
    }
    
    
    @Override
    public SpecialOptions buildGiftCardAddReversalSpecialOptions(EPSRequest request, EPSProperties props) {
        SpecialOptions returnVal = new SpecialOptions();
        // With the empty default, an unset property still puts redemptionType as an empty value.
        String defaultRedeemType = "";
        String redemptionType = props.getProperty("override." + GIFT_CARD_TYPE + ".addreversal.redemptionType", defaultRedeemType);

        // Set the SpecialOptions specific to GiftCard
        if (!redemptionType.equalsIgnoreCase(defaultRedeemType)) {
            logger.info(AdyenGiftInterface.LOG_USE_REDEEM_OVERRIDE + redemptionType);
        } else {
            logger.info(AdyenGiftInterface.LOG_USE_REDEEM_DEFAULT + redemptionType);
        }
        returnVal.put(AdyenGiftInterface.REDEMPTION_TYPE, redemptionType);

        return returnVal;
    }
    
    @Override
    public SpecialOptions buildGiftCardActivateReversalSpecialOptions(EPSRequest request, EPSProperties props) {
        SpecialOptions returnVal = new SpecialOptions();
        String defaultRedeemType = "";
        // Reads the same activate-reversal key as isActivateReversalByVoid, so the value sent here
        // may carry the &VOID marker that check looks for.
        String redemptionType = props.getProperty("override." + GIFT_CARD_TYPE + ".activatereversal.redemptionType", defaultRedeemType);

        // Set the SpecialOptions specific to GiftCard
        if (!redemptionType.equalsIgnoreCase(defaultRedeemType)) {
            logger.info(AdyenGiftInterface.LOG_USE_REDEEM_OVERRIDE + redemptionType);
        } else {
            logger.info(AdyenGiftInterface.LOG_USE_REDEEM_DEFAULT + redemptionType);
        }
        returnVal.put(AdyenGiftInterface.REDEMPTION_TYPE, redemptionType);

        return returnVal;
    }
}
