/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the receipts of a transaction: a receipt set holds the merchant's and the shopper's receipt, each made of
 * header, content and footer lines (name and value).
 */
package com.adyen.jni.clib;

import java.util.ArrayList;
import java.util.List;

public final class Receipts {

    private Receipts() {
    }

    public static class ReceiptLine {

        private final String name;
        private final String value;

        ReceiptLine(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Receipt {

        final List<ReceiptLine> header = new ArrayList<>();
        final List<ReceiptLine> content = new ArrayList<>();
        final List<ReceiptLine> footer = new ArrayList<>();

        public List<ReceiptLine> getHeader() {
            return header;
        }

        public List<ReceiptLine> getContent() {
            return content;
        }

        public List<ReceiptLine> getFooter() {
            return footer;
        }
    }

    public static class ReceiptSet {

        private final Receipt merchantReceipt;
        private final Receipt shopperReceipt;

        ReceiptSet(Receipt merchantReceipt, Receipt shopperReceipt) {
            this.merchantReceipt = merchantReceipt;
            this.shopperReceipt = shopperReceipt;
        }

        public Receipt getMerchantReceipt() {
            return merchantReceipt;
        }

        public Receipt getShopperReceipt() {
            return shopperReceipt;
        }
    }
}
