// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package r0;

import java.util.ArrayList;

import com.android.billingclient.api.SkuDetails;

/** The parameters of a purchase flow: the SKUs to buy. */
public final class d_2 {
    public final ArrayList<SkuDetails> skuDetails;

    d_2(ArrayList<SkuDetails> skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static final class a_2 {
        public ArrayList<SkuDetails> a;

        public d_2 a() {
            return new d_2(a);
        }
    }
}
