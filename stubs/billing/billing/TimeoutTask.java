// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package billing;

import billinglog.BillingLogger;

public final class TimeoutTask implements Runnable {
    public TimeoutTask(int request, SkuDetailsListener listener) {
    }

    @Override
    public void run() {
        BillingLogger.warn("BillingClient", "The SKU details request timed out.");
    }
}
