// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package billing;

import java.util.concurrent.Callable;

import com.android.billingclient.api.b_2;

import purchases.AcknowledgeListener;

/** Acknowledges a purchase to the billing service. */
public final class AcknowledgeTask implements Callable<BillingResponse> {
    public AcknowledgeTask(b_2 client, AcknowledgeParams params, AcknowledgeListener listener) {
    }

    @Override
    public BillingResponse call() {
        // No billing service is bound, so there is none to tell.
        return BillingResponses.SERVICE_DISCONNECTED;
    }
}
