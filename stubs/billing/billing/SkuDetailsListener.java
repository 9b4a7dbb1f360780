// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package billing;

public interface SkuDetailsListener {
}
