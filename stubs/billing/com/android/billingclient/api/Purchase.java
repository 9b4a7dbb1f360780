// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONObject;

import billing.BillingResponse;

public final class Purchase {
    /** The purchase as the billing service describes it. */
    public JSONObject c;

    public static final class PurchasesResult {
        public final List<Purchase> a;
        public final BillingResponse b;

        public PurchasesResult(BillingResponse response, List<Purchase> purchases) {
            this.b = response;
            this.a = purchases;
        }
    }
}
