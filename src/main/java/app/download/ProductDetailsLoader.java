/*
 * Requests billing details for the single in-app SKU pro through the manager's billing client. A
 * BillingListener bound to that manager is passed with the request. If the request is not handed
 * off, because client.a() is false or client.e returns null, the manager's skuDetailsList is
 * cleared instead.
 */
package app.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.Future;

import billing.BillingResponse;
import billing.BillingResponses;
import billing.BillingStateListener;
import billing.SkuDetailsTask;
import billing.SkuParam;
import billing.TimeoutTask;
import billinglog.BillingLogger;

public final class ProductDetailsLoader implements BillingStateListener {
    public final ProBillingManager manager;

    public final void queryInAppSkus() {
        // getClass() throws NullPointerException when callback is null, so a missing callback
        // fails here before any request is made.
        manager.callback.getClass();
        ProBillingManager target = manager;
        target.getClass();
        ArrayList list = new ArrayList<>();
        list.add("pro");
        ArrayList skus = new ArrayList<>(list);
        com.android.billingclient.api.b_2 client = target.billingClient;
        BillingListener listener = new BillingListener(target);
        if (client.a()) {
            if (!TextUtils.isEmpty("inapp")) {
                ArrayList params = new ArrayList<>();
                for (String sku : (ArrayList<String>) skus) {
                    // A blank SKU throws IllegalArgumentException; only pro is listed here.
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    params.add(new SkuParam(sku));
                }
                // A non-null Future means the request was submitted, so the list is left as it is.
                if ((Future) client.e(new SkuDetailsTask(client, "inapp", params, listener), 30000L, new TimeoutTask(1, listener), client.c()) != null) {
                    return;
                }
                if (client.a != 0) {
                    int state = client.a;
                }
                BillingResponse result = BillingResponses.REQUEST_FAILED;
                target = listener.manager;
            } else {
                BillingLogger.warn("BillingClient", "Please fix the input params. SKU type can't be empty.");
                BillingResponse result = BillingResponses.REQUEST_FAILED;
            }
        } else {
            BillingResponse result = BillingResponses.REQUEST_FAILED;
        }
        target.skuDetailsList = null;
    }

    public ProductDetailsLoader(ProBillingManager aVar) {
        this.manager = aVar;
    }
}
