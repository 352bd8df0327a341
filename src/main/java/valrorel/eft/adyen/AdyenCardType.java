/*
 * Asks the operator, through one menu dialog on the local host, whether the card is credit or
 * debit, and turns the dialog outcome into an AdyenCardType. The same outcome is also written to
 * the request as its action qualifier: 1 for credit, 2 for debit, and 0 for every failed,
 * cancelled, timed-out or unrecognised answer. Only CREDIT, DEBIT, FAILED, CANCELLED and TIMEOUT
 * are ever returned; UNKNOWN and GIFT are not produced here.
 */
package valrorel.eft.adyen;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSRequest;

public enum AdyenCardType {
    CARD_TYPE_UNKNOWN,
    CARD_TYPE_FAILED,
    CARD_TYPE_CANCELLED,
    CARD_TYPE_TIMEOUT,
    CARD_TYPE_CREDIT,
    CARD_TYPE_DEBIT,
    CARD_TYPE_GIFT;

    private static final EPSLogger log = EPSLogger.getEPSLogger(AdyenCardType.class);
    /**
     * Waits on localHost.deviceAccess until the dialog ends. creditDebitTimeout is passed to the
     * dialog unchanged, and an expired dialog comes back as CARD_TYPE_TIMEOUT.
     */
    public static AdyenCardType getCardType(EPSHost localHost, EPSRequest request, int creditDebitTimeout){
        log.debug("getCardType - generating menu");
        // 4 = menu dialog
        DeviceRequest menu = new DeviceRequest(4);
        menu.setText("TXT_SELECT_CARD_TYPE");
        String[] labels = new String[2];
        labels[0] = "TXT_CREDIT";
        labels[1] = "TXT_DEBIT";
        menu.setLabels(labels);
        menu.setTimeout(creditDebitTimeout);
        DeviceResponse menuResponse = localHost.deviceAccess(menu);
        AdyenCardType returnVal;
        if (menuResponse.isSuccessful()) {
            int selection = menuResponse.getOperatorInputInt();
            // Selection 1 is handled as the first label (credit) and 2 as the second (debit). Any
            // other number, such as 0 or 3, gives CARD_TYPE_FAILED with qualifier 0.
            if (selection == 2){
                log.debug("getCardType - selected debit");
                returnVal = CARD_TYPE_DEBIT;
                request.setActionQualifier(2);
            } else if(selection == 1){
                log.debug("getCardType - selected credit");
                returnVal = CARD_TYPE_CREDIT;
                request.setActionQualifier(1);
            } else {
                log.debug("getCardType - selection invalid");
                returnVal = CARD_TYPE_FAILED;
                request.setActionQualifier(0);
            }
        }
        else if (menuResponse.isCancelled()) {
            log.info("dialog failed - CANCELLED");
            returnVal = CARD_TYPE_CANCELLED;
            request.setActionQualifier(0);
        } else if (menuResponse.isTimeout()) {
            log.info("dialog failed - TIMEOUT");
            returnVal = CARD_TYPE_TIMEOUT;
            request.setActionQualifier(0);
        } else {
            log.error("dialog failed - fallback to FAILED");
            returnVal = CARD_TYPE_FAILED;
            request.setActionQualifier(0);
        }
        log.debug("getCardType - selection complete");
        return returnVal;
    }
}
