// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package billing;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.android.billingclient.api.b_2;

/** Asks the billing service for the details of some SKUs. */
public final class SkuDetailsTask implements Callable<BillingResponse> {
    public SkuDetailsTask(b_2 client, String skuType, ArrayList<SkuParam> skus, SkuDetailsListener listener) {
    }

    @Override
    public BillingResponse call() {
        // No billing service is bound, so there is none to ask.
        return BillingResponses.SERVICE_DISCONNECTED;
    }
}
