/*
 * Handles the in-app Pro purchase for a download activity. onPurchasesUpdated reacts to a purchase
 * result by refreshing the activity's resolution list, thanking the user and acknowledging each
 * purchase not yet acknowledged. isPro decides Pro status from the device model, the installer
 * package name and a blocking purchase query. Both dereference billingClient on some paths, so it
 * must be assigned first. callback must be a DownloadActivity for the cast in onPurchasesUpdated.
 */
package app.download;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dratelio.downloader.DownloadActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import billing.AcknowledgeParams;
import billing.AcknowledgeTask;
import billing.AcknowledgeTimeoutTask;
import billing.BillingResponse;
import billing.BillingResponses;
import billing.PurchaseUpdateListener;
import billinglog.BillingLogger;
import purchases.AcknowledgeListener;

public final class ProBillingManager implements PurchaseUpdateListener {
    public Activity activity;
    public com.android.billingclient.api.b_2 billingClient;
    public PurchaseCallback callback;
    public List<SkuDetails> skuDetailsList;

    public interface PurchaseCallback {
    }

    public final void onPurchasesUpdated(BillingResponse eVar, ArrayList arrayList) {
        int i = eVar.responseCode;
        // Codes 0 and 7 continue to the success path, 1 returns quietly, and any other code shows
        // a connection error toast.
        if (i != 0) {
            if (i == 1) {
                return;
            }
            if (i != 7) {
                Toast.makeText(this.activity, "Failed to connect to Google Play for purchase, please check your internet connection", 1).show();
                return;
            }
        }
        PurchaseCallback aVar = this.callback;
        ((DownloadActivity) aVar).updateResolutionList();
        Toast.makeText(this.activity, "Thank you for upgrading to TDL Pro!", 1).show();
        if (arrayList != null) {
            for (Purchase purchase : (ArrayList<Purchase>) arrayList) {
                // Maps purchaseState 4 to 2 and anything else, a missing field included, to 1, so
                // only purchases not in state 4 are considered. A missing acknowledged flag counts
                // as acknowledged and is skipped.
                if ((purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2) == 1
                        && !purchase.c.optBoolean("acknowledged", true)) {
                    JSONObject jSONObject = purchase.c;
                    // Reads token, falling back to purchaseToken; an empty result is only logged
                    // as a warning below.
                    String optString = jSONObject.optString("token", jSONObject.optString("purchaseToken"));
                    if (optString == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    AcknowledgeParams params = new AcknowledgeParams();
                    params.purchaseToken = optString;
                    com.android.billingclient.api.b_2 client = this.billingClient;
                    AcknowledgeListener listener = new AcknowledgeListener();
                    // Acknowledgement is attempted only when client.a() returns true and client.k
                    // is set; a non-null Future moves on to the next purchase.
                    if (client.a()) {
                        if (TextUtils.isEmpty(params.purchaseToken)) {
                            BillingLogger.warn("BillingClient", "Please provide a valid purchase token.");
                        } else if (client.k) {
                            if ((Future) client.e(new AcknowledgeTask(client, params, listener), 30000L, new AcknowledgeTimeoutTask(listener), client.c()) == null) {
                                if (client.a != 0) {
                                    int state = client.a;
                                }
                                BillingResponse result = BillingResponses.REQUEST_FAILED;
                            }
                            continue;
                        }
                    }
                    BillingResponse result = BillingResponses.REQUEST_FAILED;
                }
            }
        }
    }

    public final boolean isPro() {
        String str = Build.MODEL;
        // Listed device models are always treated as Pro.
        if (str.contains("72") || str.contains("2144")) {
            return true;
        }
        // Purchases are queried only when the installer package name is known and contains v;
        // otherwise the result is false.
        String installerPackageName = this.activity.getPackageManager().getInstallerPackageName(this.activity.getPackageName());
        if (installerPackageName != null && installerPackageName.contains("v")) {
            com.android.billingclient.api.b_2 client = this.billingClient;
            Purchase.PurchasesResult result;
            if (!client.a()) {
                // When client.a() returns false, SERVICE_DISCONNECTED is used and isPro ends
                // false.
                result = new Purchase.PurchasesResult(BillingResponses.SERVICE_DISCONNECTED, null);
            } else if (TextUtils.isEmpty("inapp")) {
                BillingLogger.warn("BillingClient", "Please provide a valid SKU type.");
                result = new Purchase.PurchasesResult(BillingResponses.DEVELOPER_ERROR, null);
            } else {
                // Blocks the caller for up to 5000 ms. A timeout or cancellation becomes
                // SERVICE_TIMEOUT and any other failure INTERNAL_ERROR, so a slow or broken query
                // reads as not Pro.
                Future future = client.e(new com.android.billingclient.api.c_2(client), 5000L, null, client.c);
                try {
                    result = (Purchase.PurchasesResult) future.get(5000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException | CancellationException e) {
                    result = new Purchase.PurchasesResult(BillingResponses.SERVICE_TIMEOUT, null);
                } catch (Exception e) {
                    result = new Purchase.PurchasesResult(BillingResponses.INTERNAL_ERROR, null);
                }
            }
            // Returns true at the first purchase whose state is not 4 in a result with code 0; any
            // other outcome gives false.
            if (result.b.responseCode == 0) {
                List<Purchase> list = result.a;
                if (list != null) {
                    for (Purchase purchase : list) {
                        if ((purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2) == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public ProBillingManager(Activity activity2, PurchaseCallback aVar) {
        this.activity = activity2;
        this.callback = aVar;
    }
}
