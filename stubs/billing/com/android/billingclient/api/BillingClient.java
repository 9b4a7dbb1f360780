// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package com.android.billingclient.api;

import android.content.Context;

import billing.BillingStateListener;
import billing.PurchaseUpdateListener;

public final class BillingClient extends b_2 {
    BillingClient(PurchaseUpdateListener listener) {
        super(listener);
    }

    public void startConnection(BillingStateListener stateListener) {
        // There is no billing service to bind: the setup ends at once, not ready, and the
        // listener is told so.
        stateListener.queryInAppSkus();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchaseUpdateListener listener;

        // Pending purchases need a billing service; with none here there is nothing to enable.
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchaseUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
