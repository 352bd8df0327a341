/*
 * Builds gift-card SpecialTender messages for redeem, load and balance inquiry through a provider
 * class chosen from properties. Each public build method first runs AdyenGiftInit, which sets the
 * static provider class name, provider name and default currency. It then loads the provider class
 * by name, invokes the named builder method on it by reflection to get SpecialOptions, and layers
 * keyed-only and e-voucher options on top as needed. The result goes into a SpecialTender whose
 * payment method type is the provider name. All of this state is static and shared across
 * instances, so one call's settings carry over to later calls.
 */
package valrorel.eft.adyen.gift;

import com.adyen.jni.clib.SpecialOptions;
import com.adyen.jni.clib.SpecialTender;
import com.adyen.jni.clib.Tender;
import com.adyen.jni.clib.Transaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

public class AdyenGift extends AdyenGiftCard {
    protected final static EPSLogger logger = EPSLogger.getEPSLogger(AdyenGift.class);

    //types of possible gift card loading
    public enum GiftLoadType {
        /**
         * Each value selects a different provider builder method in buildGiftCardLoadMsg.
         */
        LOADTYPE_LOAD,
        LOADTYPE_ACTIVATE,
        LOADTYPE_ISSUE,
        LOADTYPE_RELOAD
    }

    //types of possible gift card redemption
    public enum GiftRedemptionType {
        /**
         * Each value selects a different provider builder method in buildGiftCardRedeemMsg.
         */
        REDEMPTIONTYPE_REDEEM,
        REDEMPTIONTYPE_ADD_REVERSAL,
        REDEMPTIONTYPE_ACTIVATE_REVERSAL
    }

    /**
     * Static and mutable: AdyenGiftInit may overwrite these, and the new values persist for every
     * instance until changed again.
     */
    static String providerName = "svs";
    static String providerClassName = "valrorel.eft.adyen.gift.AdyenGiftSVS";
    static String default_currency = "USD";
    /**
     * Property key read for the default currency, not a currency value.
     */
    static String CURRENCY_DEFAULT = "currency.default";
    /**
     * Reassigned with a fresh provider instance on every reflective call.
     */
    static AdyenGiftInterface providerClass = null;

    /**
     * Reads the provider and currency overrides from props and updates the shared static fields.
     * It returns nothing; callers read the static fields afterwards.
     */
    public void AdyenGiftInit(EPSProperties props) {
        String provider = props.getProperty("svc.cardtype", "");


        logger.info("provider read from properties as  " + provider);
        // An empty value or "svs" skips the switch and keeps whatever the static fields already
        // hold, which is the SVS default only until another provider has been set.
        if (provider == null || provider.length() <= 0
                || providerName.equals(provider)) {
            //We don't have an override property, so use the default
        } else {
            //initialize  special tender interface class name
            {
                logger.info("Initializing Special Tender Interface");

                // Locale.ENGLISH makes the match case-insensitive regardless of the default
                // locale, so "GiveX" selects the GiveX class with providerName "givex".
                // "goldsmiths" uses the same class but sends "goldsmiths" as the payment method
                // type, and any unrecognised value falls back to SVS.
                switch (provider.toLowerCase(Locale.ENGLISH)) {
                    case "goldsmiths":
                        providerClassName = "valrorel.eft.adyen.gift.AdyenGiftGiveX";
                        providerName = "goldsmiths";
                        break;
                    case "givex":
                        providerClassName = "valrorel.eft.adyen.gift.AdyenGiftGiveX";
                        providerName = "givex";
                        break;
                    case "svs":
                        providerClassName = "valrorel.eft.adyen.gift.AdyenGiftSVS";
                        providerName = "svs";
                        break;


                    default:
                        providerClassName = "valrorel.eft.adyen.gift.AdyenGiftSVS";
                        providerName = "svs";

                }
            }
        }

        //allow different currency to be used as default
        {
            // The property is only adopted when it is non-empty and differs, ignoring case, from
            // the current value. For example, "eur" replaces "USD", and every later tender uses
            // "eur" until another value is configured.
            String propertyCurrency = props.getProperty(CURRENCY_DEFAULT, default_currency);
            if (propertyCurrency != null)
                if (propertyCurrency.length() > 0
                        & !propertyCurrency.equalsIgnoreCase(default_currency)) {
                    logger.info("Using currency " + propertyCurrency);
                    default_currency = propertyCurrency;
                }
        }

        logger.info("Using provider Class Name " + providerClassName);
        logger.info("Using Special Tender Interface " + providerName);
    }

    /**
     * Re-reads the properties on every build call, so each message reflects the props passed to
     * it.
     */
    private void checkInit(EPSProperties props) {
        this.AdyenGiftInit(props);
    }

    //SpecialOptions builder according to basic functions
    private SpecialOptions getSpecialOptions(String functionName, EPSRequest request, EPSProperties props) {
        SpecialOptions specialOptions = null;
        try {
            //create an instance of the provider class which implements the special tender interface
            providerClass = (AdyenGiftInterface) Class.forName(providerClassName).getConstructor().newInstance();
            Method method = providerClass.getClass().getMethod(functionName, EPSRequest.class, EPSProperties.class);
            specialOptions = (SpecialOptions) method.invoke(providerClass, request, props);
        } catch (InstantiationException ex) {
            logger.error("InstantiationException creating tender");
            return null;
        } catch (ClassNotFoundException ex) {
            logger.error("ClassNotFoundException creating tender");
            return null;
        } catch (NoSuchMethodException ex) {
            logger.error("NoSuchMethodException creating tender");
            return null;
        } catch (SecurityException ex) {
            logger.error("SecurityException creating tender");
            return null;
        } catch (IllegalAccessException ex) {
            logger.error("IllegalAccessException creating tender");
            return null;
        } catch (IllegalArgumentException ex) {
            logger.error("IllegalArgumentException creating tender");
            return null;
        } catch (InvocationTargetException ex) {
            logger.error("InvocationTargetException creating tender");
            return null;
        }
        return specialOptions;
    }

    //SpecialOptions builder according to additional functions
    private SpecialOptions addSpecialOptions(String functionName, SpecialOptions specialOptions, EPSProperties props) {
        try {
            //create an instance of the provider class which implements the special tender interface
            providerClass = (AdyenGiftInterface) Class.forName(providerClassName).getConstructor().newInstance();
            Method method = providerClass.getClass().getMethod(functionName, SpecialOptions.class, EPSProperties.class);
            specialOptions = (SpecialOptions) method.invoke(providerClass, specialOptions, props);
        } catch (InstantiationException ex) {
            logger.error("InstantiationException creating tender");
            return null;
        } catch (ClassNotFoundException ex) {
            logger.error("ClassNotFoundException creating tender");
            return null;
        } catch (NoSuchMethodException ex) {
            logger.error("NoSuchMethodException creating tender");
            return null;
        } catch (SecurityException ex) {
            logger.error("SecurityException creating tender");
            return null;
        } catch (IllegalAccessException ex) {
            logger.error("IllegalAccessException creating tender");
            return null;
        } catch (IllegalArgumentException ex) {
            logger.error("IllegalArgumentException creating tender");
            return null;
        } catch (InvocationTargetException ex) {
            logger.error("InvocationTargetException creating tender");
            return null;
        }
        return specialOptions;
    }

    //sets special options specifically for e-vouchers
    private SpecialOptions addSpecialOptionsEVoucher(String functionName, SpecialOptions specialOptions,
                                                     EPSProperties props, String serialNumber) {
        try {
            //create an instance of the provider class which implements the special tender interface
            providerClass = (AdyenGiftInterface) Class.forName(providerClassName).getConstructor().newInstance();
            Method method = providerClass.getClass().getMethod(functionName, SpecialOptions.class, EPSProperties.class, String.class);
            specialOptions = (SpecialOptions) method.invoke(providerClass, specialOptions, props, serialNumber);
        } catch (InstantiationException ex) {
            logger.error("InstantiationException creating tender");
            return null;
        } catch (ClassNotFoundException ex) {
            logger.error("ClassNotFoundException creating tender");
            return null;
        } catch (NoSuchMethodException ex) {
            logger.error("NoSuchMethodException creating tender");
            return null;
        } catch (SecurityException ex) {
            logger.error("SecurityException creating tender");
            return null;
        } catch (IllegalAccessException ex) {
            logger.error("IllegalAccessException creating tender");
            return null;
        } catch (IllegalArgumentException ex) {
            logger.error("IllegalArgumentException creating tender");
            return null;
        } catch (InvocationTargetException ex) {
            logger.error("InvocationTargetException creating tender");
            return null;
        }
        return specialOptions;
    }

    //build SpecialTender and SpecialOptions for redemption
    public SpecialTender buildGiftCardRedeemMsg(String merchantAccountCode, String merchantReference, EPSRequest request,
                                                Tender.TenderType tenderType, String currency, Long amount,
                                                Transaction.TenderOption[] tenderOptions, EPSProperties props, String eVoucher,
                                                GiftRedemptionType redemptionType) {
        // Enum value to provider method name; the name must match a public provider method with
        // this exact signature for getSpecialOptions to find it.
        String functionName;
        SpecialTender returnSpecialTender = null;
        SpecialOptions requestSpecialOptions = null;

        // Must run before the switch so the reflective calls use the provider configured in props.
        checkInit(props);
        switch (redemptionType) {
            case REDEMPTIONTYPE_REDEEM:
                functionName = "buildGiftCardRedeemSpecialOptions";
                break;
            case REDEMPTIONTYPE_ADD_REVERSAL:
                functionName = "buildGiftCardAddReversalSpecialOptions";
                break;
            case REDEMPTIONTYPE_ACTIVATE_REVERSAL:
                functionName = "buildGiftCardActivateReversalSpecialOptions";
                break;
            default:
                functionName = "buildGiftCardRedeemSpecialOptions";
        }
        requestSpecialOptions = getSpecialOptions(functionName, request, props);
        // A null from the provider stops the build, and the caller gets null instead of a tender.
        if (requestSpecialOptions == null) return null;

        // Keyed-only options are added on top of the base options when the customer is not
        // present.
        if (request.isCustomerNotPresent()) {
            requestSpecialOptions =
                    addSpecialOptions("buildKeyedOnlySpecialOptions", requestSpecialOptions, props);
        }

        // Null and empty e-voucher strings both skip the e-voucher options.
        if (eVoucher != null && eVoucher.length() > 0) {
            requestSpecialOptions =
                    addSpecialOptionsEVoucher("buildEVoucherSpecialOptions", requestSpecialOptions, props, eVoucher);
        }

        String transactionType = "redeem";
        String paymentMethodType = providerName;

        // The amount uses default_currency from AdyenGiftInit; the currency argument is not read.
        SpecialTender.SpecialTenderBuilder specialTB = new SpecialTender.SpecialTenderBuilder(merchantAccountCode, merchantReference,
                transactionType, paymentMethodType, default_currency, amount)
                .handleReceipt(true)
                .specialOptions(requestSpecialOptions);

        returnSpecialTender = specialTB.build();
        return returnSpecialTender;
    }

    //building SpecialOptions and SpecialTender for loading
    public SpecialTender buildGiftCardLoadMsg(String merchantAccountCode, String merchantReference, EPSRequest request,
                                              Tender.TenderType tenderType, String currency, Long amount,
                                              Transaction.TenderOption[] tenderOptions, EPSProperties props,
                                              GiftLoadType loadType) {
        String functionName;
        SpecialTender returnSpecialTender = null;
        SpecialOptions requestSpecialOptions = null;

        checkInit(props);
        switch (loadType) {
            case LOADTYPE_LOAD:
                functionName = "buildGiftCardLoadSpecialOptions";
                break;
            case LOADTYPE_ISSUE:
                functionName = "buildGiftCardIssueSpecialOptions";
                break;
            case LOADTYPE_ACTIVATE:
                functionName = "buildGiftCardActivateSpecialOptions";
                break;
            case LOADTYPE_RELOAD:
                functionName = "buildGiftCardReloadSpecialOptions";
                break;
            default:
                functionName = "buildGiftCardLoadSpecialOptions";
        }
        // Same flow as redemption except that loads never add e-voucher options and use
        // transaction type "load".
        requestSpecialOptions = getSpecialOptions(functionName, request, props);
        if (requestSpecialOptions == null) return null;

        if (request.isCustomerNotPresent()) {
            requestSpecialOptions =
                    addSpecialOptions("buildKeyedOnlySpecialOptions", requestSpecialOptions, props);
        }
        String transactionType = "load";
        String paymentMethodType = providerName;

        SpecialTender.SpecialTenderBuilder specialTB = new SpecialTender.SpecialTenderBuilder(merchantAccountCode, merchantReference,
                transactionType, paymentMethodType, default_currency, amount)
                .handleReceipt(true)
                .specialOptions(requestSpecialOptions);

        returnSpecialTender = specialTB.build();
        return returnSpecialTender;
    }

    //building SpecialOptions and SpecialTender for inquiry
    public SpecialTender buildGiftCardBalanceInquiryMsg(String merchantAccountCode, String merchantReference,
                                                        EPSRequest request, Tender.TenderType tenderType,
                                                        String currency, Long amount,
                                                        Transaction.TenderOption[] tenderOptions, EPSProperties props,
                                                        String eVoucher) {
        // Always sends an amount of 0, whatever amount is passed in.
        SpecialTender returnSpecialTender = null;
        SpecialOptions requestSpecialOptions = null;

        checkInit(props);

        requestSpecialOptions = getSpecialOptions("buildGiftCardBalanceInquirySpecialOptions", request, props);
        if (requestSpecialOptions == null) return null;

        if (request.isCustomerNotPresent()) {
            requestSpecialOptions =
                    addSpecialOptions("buildKeyedOnlySpecialOptions", requestSpecialOptions, props);
        }

        if (eVoucher != null && eVoucher.length() > 0) {
            requestSpecialOptions =
                    addSpecialOptionsEVoucher("buildEVoucherSpecialOptions", requestSpecialOptions, props, eVoucher);
        }
        String transactionType = "balanceInquiry";
        String paymentMethodType = providerName;

        SpecialTender.SpecialTenderBuilder specialTB = new SpecialTender.SpecialTenderBuilder(merchantAccountCode, merchantReference,
                transactionType, paymentMethodType, default_currency, 0L)
                .handleReceipt(true)
                .specialOptions(requestSpecialOptions);

        returnSpecialTender = specialTB.build();
        return returnSpecialTender;
    }

    /**
     * Asks the provider whether an activate reversal is done as a void. It does not run
     * AdyenGiftInit, so it uses whichever provider class name the static field holds from the last
     * init. It returns false on any reflection failure.
     */
    public boolean isActivateReversalByVoid(EPSProperties props) {
        boolean result = false;
        String functionName = "isActivateReversalByVoid";
        try {
            //create an instance of the provider class which implements the special tender interface
            providerClass = (AdyenGiftInterface) Class.forName(providerClassName).getConstructor().newInstance();
            Method method = providerClass.getClass().getMethod(functionName, EPSProperties.class);
            result = (Boolean) method.invoke(providerClass, props);
        } catch (InstantiationException ex) {
            logger.error("InstantiationException checking isActivateReversalByVoid");
            return false;
        } catch (ClassNotFoundException ex) {
            logger.error("ClassNotFoundException checking isActivateReversalByVoid");
            return false;
        } catch (NoSuchMethodException ex) {
            logger.error("NoSuchMethodException checking isActivateReversalByVoid");
            return false;
        } catch (SecurityException ex) {
            logger.error("SecurityException checking isActivateReversalByVoid");
            return false;
        } catch (IllegalAccessException ex) {
            logger.error("IllegalAccessException checking isActivateReversalByVoid");
            return false;
        } catch (IllegalArgumentException ex) {
            logger.error("IllegalArgumentException checking isActivateReversalByVoid");
            return false;
        } catch (InvocationTargetException ex) {
            logger.error("InvocationTargetException checking isActivateReversalByVoid");
            return false;
        }
        return result;
    }

    /**
     * Same as isActivateReversalByVoid, but calls the provider's isAddReversalByVoid method.
     */
    public boolean isAddReversalByVoid(EPSProperties props) {
        boolean result = false;
        String functionName = "isAddReversalByVoid";
        try {
            //create an instance of the provider class which implements the special tender interface
            providerClass = (AdyenGiftInterface) Class.forName(providerClassName).getConstructor().newInstance();
            Method method = providerClass.getClass().getMethod(functionName, EPSProperties.class);
            result = (Boolean) method.invoke(providerClass, props);
        } catch (InstantiationException ex) {
            logger.error("InstantiationException checking isAddReversalByVoid");
            return false;
        } catch (ClassNotFoundException ex) {
            logger.error("ClassNotFoundException checking isAddReversalByVoid");
            return false;
        } catch (NoSuchMethodException ex) {
            logger.error("NoSuchMethodException checking isAddReversalByVoid");
            return false;
        } catch (SecurityException ex) {
            logger.error("SecurityException checking isAddReversalByVoid");
            return false;
        } catch (IllegalAccessException ex) {
            logger.error("IllegalAccessException checking isAddReversalByVoid");
            return false;
        } catch (IllegalArgumentException ex) {
            logger.error("IllegalArgumentException checking isAddReversalByVoid");
            return false;
        } catch (InvocationTargetException ex) {
            logger.error("InvocationTargetException checking isAddReversalByVoid");
            return false;
        }
        return result;
    }
}
