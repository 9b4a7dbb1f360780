/*
 * A dialog button handler that starts a billing purchase flow for the first product in the
 * ProBillingManager's SKU details list, using that manager's billing client and activity. Any
 * exception, including an empty list, shows a long toast about the connection instead of
 * propagating.
 */
package app.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public final class PurchaseClickListener implements android.content.DialogInterface.OnClickListener {

    public final ProBillingManager owner;

    public PurchaseClickListener(ProBillingManager manager) {
        this.owner = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ProBillingManager manager = owner;
        try {
            com.android.billingclient.api.b_2 billingClient = manager.billingClient;
            Activity activity = manager.activity;
            r0.d_2.a_2 params = new r0.d_2.a_2();
            // Only index 0 is used, so an empty list throws here and ends in the catch.
            SkuDetails skuDetails = manager.skuDetailsList.get(0);
            ArrayList<SkuDetails> list = new ArrayList<>();
            list.add(skuDetails);
            params.a = list;
            billingClient.b(activity, params.a());
        } catch (Exception e) {
            // The value 1 is Toast.LENGTH_LONG.
            Toast.makeText(manager.activity, "Failed to connect to Google Play for purchase, please check your internet connection", 1).show();
        }
    }
}
