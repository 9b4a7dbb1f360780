// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package billing;

public final class BillingResponses {
    public static final BillingResponse SERVICE_TIMEOUT = new BillingResponse(-3);
    public static final BillingResponse SERVICE_DISCONNECTED = new BillingResponse(-1);
    public static final BillingResponse DEVELOPER_ERROR = new BillingResponse(5);
    public static final BillingResponse REQUEST_FAILED = new BillingResponse(6);
    public static final BillingResponse INTERNAL_ERROR = new BillingResponse(6);
}
