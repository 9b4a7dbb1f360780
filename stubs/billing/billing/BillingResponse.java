// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package billing;

public final class BillingResponse {
    /** 0 is success; the others are listed in BillingResponses. */
    public final int responseCode;

    public BillingResponse(int responseCode) {
        this.responseCode = responseCode;
    }
}
