/*
 * STAND-IN for the app store's billing service, which can't be had here. It charges nothing and
 * answers every purchase as not paid. Only a test's own call to setPaidForTest can change that.
 */
package com.talvovex.alpha.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class BillingStandIn {

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static boolean paid = false;

    private BillingStandIn() {
    }

    /**
     * For tests only.
     */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /**
     * Answers on the main thread, as a store would after its own screen.
     */
    public static void launchPurchase(Activity activity, String product, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(paid);
            }
        });
    }
}
