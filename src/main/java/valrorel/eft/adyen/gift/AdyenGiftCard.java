/*
 * Holds only a protected static logger; AdyenGift extends it and hides it.
 */
package valrorel.eft.adyen.gift;

import valrorel.eft.common.log.EPSLogger;

public class AdyenGiftCard {

    protected final static EPSLogger logger = EPSLogger.getEPSLogger(AdyenGiftCard.class);
}
