/*
 * Keeps the payment terminal type as process-wide static state and reports, per type, whether
 * line-item display is supported. SetType compares a configuration string case-insensitively with
 * each PedType constant's string in a fixed order and stores the match in currentPedType, which
 * any code can read afterwards. Input that matches no string leaves PED_UNKNOWN, whose line-item
 * flag is false.
 */
package valrorel.eft.adyen;

import java.util.Locale;

import valrorel.eft.common.log.EPSLogger;

public class AdyenPed {
    /**
     * Each constant pairs the exact model string that SetType matches with a line-item flag. Only
     * three constants have that flag set to true.
     */
    public enum PedType {
        PED_VX680 ("VX680", false),
        PED_VX820 ("VX820", false),
        PED_MX900 ("MX900", true),
        PED_MX925 ("MX925", true),
        PED_E355 ("E355", false),
        PED_P400 ("P400", false),
        PED_V400M ("V400M", false),
        PED_V400CPLUS ("V400CPLUS", false),
        PED_VX690 ("VX690", false),
        PED_P400PLUS ("P400PLUS", false),
        PED_M400 ("M400", true),
        PED_E285 ("E285", false),
        PED_UNKNOWN ("", false);

        private String pedStr;
        private boolean pedLineItemSupported;

        PedType(String pedStringIn, boolean pedLineItemSupportedIn)
        {
            pedStr = pedStringIn;
            pedLineItemSupported = pedLineItemSupportedIn;
        }

        public boolean pedLineItemSupported()
        {
            return pedLineItemSupported;
        }

        public String pedString()
        {
            return pedStr;
        }
    }

    /**
     * Starts as PED_UNKNOWN and is replaced on every SetType call, including one with an
     * unrecognised string, so a later bad value discards an earlier good one.
     */
    public static PedType currentPedType = PedType.PED_UNKNOWN;

    private final static EPSLogger logger = EPSLogger.getEPSLogger(AdyenPed.class);
    public static void SetType(String property)
    {
        // The property is upper-cased with Locale.ENGLISH before the case-insensitive compare, so
        // input such as p400plus still reaches PED_P400PLUS. A null property throws
        // NullPointerException here. A new constant also needs its own branch in this chain,
        // because the chain does not loop over values().
        if (PedType.PED_VX680.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_VX680;
        } else if (PedType.PED_VX820.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_VX820;
        } else if (PedType.PED_MX900.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_MX900;
        } else if (PedType.PED_MX925.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_MX925;
        } else if (PedType.PED_E355.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_E355;
        } else if (PedType.PED_P400.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_P400;
        } else if (PedType.PED_V400M.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_V400M;
        } else if (PedType.PED_V400CPLUS.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_V400CPLUS;
        } else if (PedType.PED_VX690.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_VX690;
        } else if (PedType.PED_P400PLUS.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_P400PLUS;
        } else if (PedType.PED_M400.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_M400;
        } else if (PedType.PED_E285.pedString().equalsIgnoreCase(property.toUpperCase(Locale.ENGLISH))) {
            currentPedType = PedType.PED_E285;
        } else {
            currentPedType = PedType.PED_UNKNOWN;
        }

        logger.info("Ped type set to " + currentPedType.pedString());
        logger.info("Line display supported "+ currentPedType.pedLineItemSupported());

    }
}
