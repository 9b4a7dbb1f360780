/*
 * Carries a ProBillingManager as the SkuDetailsListener for SKU detail requests made by
 * ProductDetailsLoader.
 */
package app.download;

import billing.SkuDetailsListener;

public final class BillingListener implements SkuDetailsListener {
    public final ProBillingManager manager;

    public BillingListener(ProBillingManager aVar) {
        this.manager = aVar;
    }
}
