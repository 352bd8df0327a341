/*
 * Logs and checks results returned by the Adyen terminal library. The logging methods only write
 * to the log, at levels chosen by the outcome. The checkResult and checkFinalResult overloads turn
 * a failed outcome into a TransactionException. The checks are layered: the Transaction overload
 * validates the transaction and delegates to the AdyenResult overload, which checks the terminal
 * result and then delegates to the LibraryResult overload, which also looks for an exception
 * stored on the link object. The pos overloads follow the same shape but never look at a terminal
 * result.
 */
package valrorel.eft.adyen;

import com.adyen.jni.clib.AdyenResult;
import com.adyen.jni.clib.LibraryResult;
import com.adyen.jni.clib.PedResult;
import com.adyen.jni.clib.Receipts;
import com.adyen.jni.clib.Tender;
import com.adyen.jni.clib.Transaction;
import com.adyen.jni.clib.TransactionException;

import valrorel.eft.common.log.EPSLogger;

public class AdyenResultHandler {
    private static final EPSLogger log = EPSLogger.getEPSLogger(AdyenResultHandler.class);

    /**
     * Walks the tender's receipt sets and logs, at debug level, whether each one is null. Nothing
     * is printed or returned.
     */
    public void tenderPrintReceipts(Tender tender){
        for (Receipts.ReceiptSet rcpt : tender.getReceiptSets()) {
            if (rcpt != null) {
                if (log.isDebugEnabled()) {
                    log.debug("receipt provided");
                }
            } else {
                if (log.isDebugEnabled()){
                    log.debug("we have an NULL receipt!!!!!");
                }
            }
        }
    }

    /**
     * Logs the library part first and then the terminal part, each through its own method below,
     * under the same operation name.
     */
    public void logAdyenResult(AdyenResult result, String operationName) {
        logLibraryResult(result.getLibraryResult(), operationName);
        logPedResult(result.getPedResult(), operationName);
    }

    public void logLibraryResult(LibraryResult libraryResult, String operationName){
        // Only LibraryResult.OK counts as success; any other value, including null, is logged as a
        // warning.
        if (LibraryResult.OK == libraryResult) {
            if (log.isDebugEnabled()) {
                log.debug(operationName + " has returned OK libraryResult");
            }
        }else{
            log.warn(operationName + " failed with libraryResult " + libraryResult);
        }
    }

    public void logPedResult(PedResult pedResult, String operationName) {
        // UnfinishedTender is logged at info. Apart from OK, it is the only result not logged as a
        // warning; null falls through to the warning.
        if (PedResult.OK == pedResult) {
            if (log.isDebugEnabled()) {
                log.debug(operationName + " has returned OK pedResult");
            }
        } else if (PedResult.UnfinishedTender == pedResult) {
            log.info(operationName + " has returned " + PedResult.UnfinishedTender.name() + " pedResult");
        } else {
            log.warn(operationName + " has returned " + pedResult + " pedResult");
        }
    }

    public void logTransactionResult(Transaction tx, String transactionName){
        if (log.isDebugEnabled()) {
            log.info(transactionName + " tenderReference " + tx.getTenderReference() + " state " + tx.getTenderState() + " ped state " + tx.getTenderPed().getPedInfo().getPedState());
        }
    }

    public void logTenderState(Transaction transaction){
        // Every branch reads the same "status.info" entry from the transaction's additional data,
        // and each tender state gives that entry its own meaning.
        String STATUS_INFO_KEY = "status.info";
        switch (transaction.getTenderState()) {
            case APPLICATION_SELECTED:
                String applicationSelectedByShopper = transaction.getAdditionalData().get(STATUS_INFO_KEY);
                if (log.isDebugEnabled()) {
                    log.debug(transaction.getTenderState().name() + " by shopper: " + applicationSelectedByShopper);
                }
                break;
            case CARD_SWIPED:
                // The fallback flag is true only when the entry equals "fallback" exactly. A
                // missing entry gives false, because the literal is the object being compared.
                boolean fallbackIndicator = "fallback".equals(transaction.getAdditionalData().get(STATUS_INFO_KEY));
                if (log.isDebugEnabled()) {
                    log.debug(transaction.getTenderState().name() + " fallback indicator: " + fallbackIndicator);
                }
                break;
            case PIN_DIGIT_ENTERED:
                String numberOfPinDigitsEntered = transaction.getAdditionalData().get(STATUS_INFO_KEY);
                if (log.isDebugEnabled()) {
                    log.debug(transaction.getTenderState().name() + " number of digits " + numberOfPinDigitsEntered);
                }
                break;
            case ERROR:
                // ERROR is the only state logged whether or not debug logging is on.
                log.info(transaction.getTenderState().name() + " " + transaction.getAdditionalData().get(STATUS_INFO_KEY));
                break;
            case ASK_GRATUITY:
            case APPROVED:
            case DECLINED:
            case ASK_SIGNATURE:
            case ASK_DCC:
            case CHECK_SIGNATURE:
            case WAIT_FOR_APP_SELECTION:
            case ADDITIONAL_DATA_AVAILABLE:
            case REFERRAL:
            case PRINT_RECEIPT:
            case TENDER_CREATED:
            case CARD_INSERTED:
            case PROVIDE_CARD_DETAILS:
            case PROCESSING_TENDER:
            case CARD_DETAILS_PROVIDED:
            case CARD_MKE:
            case CARD_REMOVED:
            case WAIT_FOR_PIN:
            case PIN_ENTERED:
            case CANCELLED:
            case SIGNATURE_CHECKED:
            case SPECIAL_TENDER_STARTED:
            case GRATUITY_ENTERED:
            case REFERRAL_CHECKED:
            case WAIT_FOR_AMOUNT_ADJUSTMENT:
            case DCC_ACCEPTED:
            case WAIT_FOR_MKE:
            case DCC_REJECTED:
            case BALANCE_QUERY_STARTED:
            case BALANCE_QUERY_COMPLETED:
            case LOAD_STARTED:
            case BALANCE_QUERY_ACQUIRED:
            case LOAD_COMPLETED:
            case RECEIPT_PRINTED:
            case ACKNOWLEDGED:
            case INITIAL:
            case UNDEFINED:
                if (log.isDebugEnabled()) {
                    log.debug(transaction.getTenderState().name() + " " + transaction.getAdditionalData().get(STATUS_INFO_KEY));
                }
                break;
            // Any tender state not listed above produces no log line.
            default:
                break;
        }
    }

    /**
     * Helper method that checks LibraryResult and the ped result exception
     *
     * @param merchantPed
     * @param libraryResult
     * @throws TransactionException
     */
    public void checkResult(AdyenPedLink merchantPed,
                            LibraryResult libraryResult)
            throws TransactionException {
        // The library result is checked before the link's stored exception, so when both are bad
        // the message reports the library failure.
        if (LibraryResult.OK != libraryResult) {
            throw new TransactionException("Ped operation failed: "
                    + libraryResult);
        }
        // Even with LibraryResult.OK, an exception recorded on the ped link still fails the
        // operation.
        if (merchantPed.getResultPedException() != null) {
            throw new TransactionException("Ped operation error: "
                    + merchantPed.getResultPedException().getAdyenResult());
        }
    }

    /**
     * Helper method that checks LibraryResult and PedResult
     *
     * @param merchantPed
     * @param adyenResult
     * @throws TransactionException
     */
    public void checkResult(AdyenPedLink merchantPed, AdyenResult adyenResult) throws TransactionException {
        // A null result, or one with no library result, fails at once with "Empty adyenResult
        // object".
        if (adyenResult != null && adyenResult.getLibraryResult() != null) {
            // Pending and Unknown terminal results are accepted alongside OK. For example, Pending
            // with LibraryResult.OK and no stored exception passes, while UnfinishedTender throws.
            if (adyenResult.getPedResult() != PedResult.OK &&
                    adyenResult.getPedResult() != PedResult.Unknown &&
                    adyenResult.getPedResult() != PedResult.Pending) {
                throw new TransactionException(
                        "Ped operation error, ped result "
                                + adyenResult.getPedResult());
            }
            checkResult(merchantPed, adyenResult.getLibraryResult());
        } else {
            throw new TransactionException("Empty adyenResult object");
        }
    }

    /**
     * Helper method that checks Transaction and AdyenResult and Libraryresult
     *
     * @param merchantPed
     * @param transaction
     * @throws TransactionException
     */
    public void checkResult(AdyenPedLink merchantPed, Transaction transaction)
            throws TransactionException {
        // The transaction and its nested results are null-checked here, so the caller gets the
        // transaction-level message rather than the one from the AdyenResult overload.
        if (transaction == null || transaction.getAdyenResult() == null
                || transaction.getAdyenResult().getLibraryResult() == null) {
            throw new TransactionException("Empty transaction object");
        }
        checkResult(merchantPed, transaction.getAdyenResult());
    }

    /**
     * Helper method that checks transaction state, adyen result and library
     * result
     *
     * @param merchantPed
     * @param transaction
     * @throws TransactionException
     */
    public void checkFinalResult(AdyenPedLink merchantPed,
                                 Transaction transaction) throws TransactionException {
        if (transaction == null) {
            throw new TransactionException("Empty transaction object");
        }
        // Only an APPROVED tender passes. DECLINED, CANCELLED or any other state throws before the
        // results are examined.
        if (transaction.getTenderState() != Transaction.TenderState.APPROVED) {
            throw new TransactionException("Transaction failed with state "
                    + transaction.getTenderState());
        }
        // Unlike the Transaction overload, a null AdyenResult on an approved transaction is
        // reported by the AdyenResult overload as "Empty adyenResult object".
        checkResult(merchantPed, transaction.getAdyenResult());
    }

    /**
     * Helper method that checks LibraryResult and the result exception for pos
     *
     * @param merchantPos
     * @param libraryResult
     * @throws TransactionException
     */
    public void checkResult(AdyenPosLink merchantPos,
                            LibraryResult libraryResult)
            throws TransactionException {
        if (LibraryResult.OK != libraryResult) {
            throw new TransactionException("Pos operation failed: "
                    + libraryResult);
        }
        // Mirrors the ped check, but reads the stored exception with getResultException and puts
        // its error message into the text.
        if (merchantPos.getResultException() != null) {
            throw new TransactionException("Pos operation exception: "
                    + merchantPos.getResultException().getErrorMessage());
        }
    }

    /**
     * Helper method that checks AdyenResult for pos
     *
     * @param merchantPos
     * @param adyenResult
     * @throws TransactionException
     */
    public void checkResult(AdyenPosLink merchantPos, AdyenResult adyenResult)
            throws TransactionException {
        // No terminal result is checked on the pos side; a non-null library result is enough to
        // pass on to the library check.
        if (adyenResult != null && adyenResult.getLibraryResult() != null) {
            checkResult(merchantPos, adyenResult.getLibraryResult());
        } else {
            throw new TransactionException("Empty adyenResult object");
        }
    }
}
