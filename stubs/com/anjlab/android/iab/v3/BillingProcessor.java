// Stand-in for the anjlab billing library's BillingProcessor: no store is reachable, so nothing is ever bought;
// initialize reports ready and every subscribe reports an error to the handler.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingProcessor {
    // Billing unavailable.
    private static final int NO_STORE = 3;

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        post(() -> handler.onBillingInitialized());
    }

    public boolean isSubscriptionUpdateSupported() {
        return true;
    }

    public void subscribe(Activity activity, String productId) {
        post(() -> handler.onBillingError(NO_STORE, new IllegalStateException("No store reachable")));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {}

    // Answers come later on the main thread, as from the store.
    private void post(Runnable r) {
        if (handler != null) new Handler(Looper.getMainLooper()).post(r);
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
