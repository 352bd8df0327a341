/*
 * Offers the operator a menu of installment counts for the request amount and records the chosen
 * count. The menu size is the configured maximum, lowered so that each payment reaches the minimum
 * payment, and each label pairs a count with its per-payment amount. The chosen count is kept in a
 * static field shared by both getInstallments methods. The no-argument getter therefore holds a
 * count only after the dialog method returned INSTALLMENTS_SELECTED; otherwise it reads -1.
 */
package valrorel.eft.adyen;

import java.math.BigDecimal;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSRequest;

public enum AdyenInstallments {
    INSTALLMENTS_UNKNOWN,
    INSTALLMENTS_SELECTED,
    INSTALLMENTS_FAILED,
    INSTALLMENTS_CANCELLED,
    INSTALLMENTS_TIMEOUT;

    private static final EPSLogger log = EPSLogger.getEPSLogger(AdyenInstallments.class);
    private static int installments = -1;

    public static int getInstallments(){
        return installments;
    }

    public static AdyenInstallments getInstallments(EPSHost localHost, EPSRequest request, int maxInstallments, int minPayments, int installmentsTimeout, int dp){
        log.debug("getInstallments - generating menu");
        installments = -1;
        // 4 = menu dialog
        DeviceRequest menu = new DeviceRequest(4);
        menu.setText("TXT_SELECT_INSTALLMENTS");
        int maxOptions = maxInstallments;
        // Amounts are scaled by 10^dp into minor units so that integral division works on whole
        // currency units.
        BigDecimal requestVal = request.getValue().multiply(BigDecimal.TEN.pow(dp));
        BigDecimal minPaymentVal = BigDecimal.valueOf(minPayments).multiply(BigDecimal.TEN.pow(dp));
        if (maxOptions > 1 && minPayments > 0 && request.getValue() != null){
            // Example: value 95.00, dp 2, minPayments 20 and maxInstallments 6 give 9500 divided
            // by 2000, integral part 4, so the menu offers 4 options.
            BigDecimal bdMaxOptions = requestVal.divideToIntegralValue(minPaymentVal);
            int intMaxOptions = bdMaxOptions.intValue();
            if (intMaxOptions < maxOptions) {
                //we can afford less payments than the max
                maxOptions = intMaxOptions;
            }
        }
        // A cap of 0, as with value 10.00 against minPayments 20, returns INSTALLMENTS_UNKNOWN
        // without showing a dialog.
        if (maxOptions < 1){
            log.warn("invalid value for installments detected");
            return INSTALLMENTS_UNKNOWN;
        }
        String[] labels = new String[maxOptions];
        for (int cnt = 1; cnt <= maxOptions; cnt++){
            // Each per-payment amount is rounded down in minor units. With 9500 and cnt 3, the
            // integral quotient is 3166, shown as 31.66.
            labels[cnt - 1] = cnt + ".  " + cnt + " * " + requestVal.divideToIntegralValue(BigDecimal.valueOf(cnt)).divide(BigDecimal.TEN.pow(dp));
        }
        menu.setLabels(labels);
        menu.setTimeout(installmentsTimeout);
        DeviceResponse menuResponse = localHost.deviceAccess(menu);
        AdyenInstallments returnVal;
        if (menuResponse.isSuccessful()) {
            int selection = menuResponse.getOperatorInputInt();
            // Any positive input is stored as the count; it is not compared with the number of
            // options shown.
            if (selection > 0){
                log.debug("getInstallments - selected installments - " + selection);
                returnVal = INSTALLMENTS_SELECTED;
                installments = selection;
            } else {
                log.warn("dialog failed - CANCELLED");
                returnVal = INSTALLMENTS_FAILED;
            }
        }
        else if (menuResponse.isCancelled()) {
            log.info("dialog failed - CANCELLED");
            returnVal = INSTALLMENTS_CANCELLED;
        } else if (menuResponse.isTimeout()) {
            log.info("dialog failed - TIMEOUT");
            returnVal = INSTALLMENTS_TIMEOUT;
        } else {
            log.error("dialog failed - fallback to FAILED");
            returnVal = INSTALLMENTS_FAILED;
        }
        log.debug("getInstallments - selection complete");
        return returnVal;
    }
}
