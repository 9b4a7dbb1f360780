// Stand-in for the billing client; it answers unpaid: no billing service is bound here, so the
// client is never ready and no purchase is ever made.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import billing.BillingResponse;
import billing.BillingResponses;
import billing.PurchaseUpdateListener;
import r0.d_2;

public class b_2 {
    /** Connection state: 0 disconnected, 2 connected; nothing here connects, so it stays 0. */
    public int a;
    /** Whether the billing service acknowledges purchases; there is none, so false. */
    public boolean k;
    /** The main thread's handler, where timeouts run. */
    public final Handler c = new Handler(Looper.getMainLooper());
    private final PurchaseUpdateListener listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    b_2(PurchaseUpdateListener listener) {
        this.listener = listener;
    }

    public boolean a() {
        return a == 2;
    }

    public Handler c() {
        return c;
    }

    /** Runs the task off the main thread; one not done in time is cancelled and onTimeout runs. */
    public Future e(Callable task, long timeoutMillis, final Runnable onTimeout, Handler handler) {
        final Future future = executor.submit(task);
        if (onTimeout != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone()) {
                        future.cancel(true);
                        onTimeout.run();
                    }
                }
            }, timeoutMillis);
        }
        return future;
    }

    /** No purchase screen can open without a billing service: the purchase listener hears so. */
    public BillingResponse b(Activity activity, d_2 params) {
        listener.onPurchasesUpdated(BillingResponses.SERVICE_DISCONNECTED, null);
        return BillingResponses.SERVICE_DISCONNECTED;
    }
}
