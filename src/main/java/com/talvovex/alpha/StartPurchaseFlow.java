package com.talvovex.alpha;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.talvovex.alpha.billing.BillingStandIn;

/**
 * Buys the pro version through the store's billing (extra isDiscount picks the discounted
 * offer). Only a completed purchase sets the pro flag "100"; otherwise the screen says that the
 * purchase did not complete. Either way it closes.
 */
public class StartPurchaseFlow extends Activity implements BillingStandIn.PurchaseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String product = getIntent().getBooleanExtra("isDiscount", false) ? "pro_discount" : "pro";
        BillingStandIn.launchPurchase(this, product, this);
    }

    @Override
    public void onPurchaseResult(boolean paid) {
        if (paid) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("100", true).commit();
            Toast.makeText(this, R.string.purchase_done, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
