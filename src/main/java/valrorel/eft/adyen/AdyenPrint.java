/*
 * Turns receipts from the Adyen library into plain text for a 40-column layout. The whole-receipt
 * method walks the header, content and footer in that order, skipping any null section. Each line
 * goes through the per-line overload, which pulls out its name and value and hands them to the
 * formatting method. That method chooses between one combined line and a wrapped multi-line layout
 * based on the lengths of name and value.
 */
package valrorel.eft.adyen;

import com.adyen.jni.clib.AdyenUtil;
import com.adyen.jni.clib.Receipts;

import valrorel.eft.common.log.EPSLogger;

public class AdyenPrint {
    private static final EPSLogger log = EPSLogger.getEPSLogger(AdyenPrint.class);

    public static String PrettyPrint(Receipts.Receipt receipt){
        StringBuilder sb = new StringBuilder();
        log.debug ("PrettyPrint - generating receipt");
        if (receipt.getHeader() != null) {
            log.debug ("PrettyPrint - generating receipt header");
            for (Receipts.ReceiptLine rl : receipt.getHeader()){
                sb.append(prettyPrint(rl));
            }
        }
        if (receipt.getContent() != null){
            log.debug ("PrettyPrint - generating receipt content");
            for (Receipts.ReceiptLine rl : receipt.getContent()){
                sb.append(prettyPrint(rl));
            }
        }
        if (receipt.getFooter() != null){
            log.debug ("PrettyPrint - generating receipt footer");
            for (Receipts.ReceiptLine rl : receipt.getFooter()){
                sb.append(prettyPrint(rl));
            }
        }
        log.debug("PrettyPrint - generated receipt");
        return sb.toString();
    }

    public static String prettyPrint(Receipts.ReceiptLine receiptLine) {
        log.trace("PrettyPrint - generating receipt line");
        String name = receiptLine.getName();
        String value = receiptLine.getValue();
        String returnVal = prettyPrint(name, value);
        log.trace("PrettyPrint - generated receipt line");
        return returnVal;
    }

    /**
     * Method for formatting the receipt fields
     *
     * @param name  Receipt field name
     * @param value Receipt field value
     */
    public static String prettyPrint(String name, String value) {
        StringBuilder sb = new StringBuilder();
        boolean printname = false;
        boolean printvalue = false;
        boolean combine = false;

        // A line with neither a name nor a value becomes a single newline, so empty receipt lines
        // stay as blank lines.
        if (AdyenUtil.isEmptyOrNull(name) && AdyenUtil.isEmptyOrNull(value)) {
            sb.append("\n");
        } else {
            // The combined form is chosen when every non-empty part is at most 20 characters. A
            // name or value of 21 characters or more sends the line to the wrapped form instead.
            if (!AdyenUtil.isEmptyOrNull(name) && name.length() < 21 && !AdyenUtil.isEmptyOrNull(value) && value.length() < 21) {
                combine = true;
                printname = true;
                printvalue = true;
            }
            if (AdyenUtil.isEmptyOrNull(name) && !AdyenUtil.isEmptyOrNull(value) && value.length() < 21) {
                combine = true;
                printvalue = true;
            }
            if (AdyenUtil.isEmptyOrNull(value) && !AdyenUtil.isEmptyOrNull(name) && name.length() < 21) {
                combine = true;
                printname = true;
            }
            // These two checks mark every non-empty part for printing. The wrapped branch depends
            // on this, because the three checks above set flags only for short parts.
            if (!AdyenUtil.isEmptyOrNull(value)) {
                printvalue = true;
            }
            if (!AdyenUtil.isEmptyOrNull(name)) {
                printname = true;
            }
            if (combine) {
                sb.append(AdyenUtil.fixedLength(name, 20, ' ', false));
                sb.append(AdyenUtil.fixedLength(value, 20, ' ', true));
                sb.append("\n");
            } else {
                if (printname) {
                    // Long names are cut into 40-character pieces, one per line. A 45-character
                    // name gives a 40-character line and a 5-character line.
                    for (int start = 0; start < name.length(); start += 40) {
                        sb.append(name.substring(start,
                                Math.min(name.length(), start + 40))).append('\n');
                    }
                }
                if (printvalue) {
                    // A short value under a long name is printed after 20 spaces, the width given
                    // to the name in the combined form, through the same fixedLength call.
                    if (value.length() < 21) {
                        sb.append("                    " + AdyenUtil.fixedLength(value, 20, ' ', true)).append('\n');
                    } else {
                        // Long values are indented 10 spaces and cut into 30-character pieces, so
                        // each line is at most 40 characters. A 65-character value gives pieces of
                        // 30, 30 and 5.
                        for (int start = 0; start < value.length(); start += 30) {
                            sb.append("          " + value.substring(start,
                                    Math.min(value.length(), start + 30))).append('\n');
                        }
                    }
                }
            }
        }
        return sb.toString();
    }
}
