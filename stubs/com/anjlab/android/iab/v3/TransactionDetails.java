// Stand-in for the anjlab billing library's TransactionDetails: what a purchase hands back
// (the stand-in never makes one, since nothing is ever bought).
package com.anjlab.android.iab.v3;

import java.util.Date;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    public static class PurchaseInfo {
        public final PurchaseData purchaseData;
        public final String signature;

        public PurchaseInfo(PurchaseData purchaseData, String signature) {
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    public static class PurchaseData {
        public Date purchaseTime;
        public String purchaseToken;
    }
}
