// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package billing;

import billinglog.BillingLogger;
import purchases.AcknowledgeListener;

public final class AcknowledgeTimeoutTask implements Runnable {
    public AcknowledgeTimeoutTask(AcknowledgeListener listener) {
    }

    @Override
    public void run() {
        BillingLogger.warn("BillingClient", "Acknowledging the purchase timed out.");
    }
}
