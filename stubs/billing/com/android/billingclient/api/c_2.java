// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package com.android.billingclient.api;

import java.util.concurrent.Callable;

import billing.BillingResponses;

/** Lists the purchases the billing service knows of. */
public final class c_2 implements Callable<Purchase.PurchasesResult> {
    public c_2(b_2 client) {
    }

    @Override
    public Purchase.PurchasesResult call() {
        // No billing service is bound, so there is none to ask.
        return new Purchase.PurchasesResult(BillingResponses.SERVICE_DISCONNECTED, null);
    }
}
