package com.torleno.commonandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torleno.commonandroid.util.PurchaseClient;

/**
 * SubscriptionActivity that buys the subscription through the app store's billing. When the
 * restored or newly created account has no active subscription, the purchase dialog is offered;
 * a paid purchase is activated at the subscription service and stored before RESULT_OK.
 */
public abstract class GoogleSubscriptionActivity extends SubscriptionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The purchase flow hides the flow buttons, so the screen must exist before it starts.
        setContentView(createUi());
    }

    @Override
    protected PurchaseClient getPurchaseClient() {
        if (purchaseClient == null) {
            purchaseClient = new PurchaseClient();
        }
        return purchaseClient;
    }

    /**
     * Runs when the user confirms the purchase dialog. Only a paid purchase goes on to activation;
     * anything else shows the error dialog, which finishes the activity.
     */
    @Override
    protected void startConfirmedPurchase() {
        logi("start purchase of " + getPurchaseItemId());
        if (getPurchaseClient().purchase(getPurchaseItemId())) {
            purchaseProcess();
        } else {
            showPurchaseErrorDialog();
        }
    }

    /**
     * Called on the UI thread by purchaseProcess. The service calls run on a worker thread;
     * finishStorePurchase then reports the outcome on the UI thread.
     */
    @Override
    protected void storePurchase() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean activated = activateSubscription();
                logi("activated= " + activated);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishStorePurchase();
                    }
                });
            }
        }).start();
    }

    /**
     * An account that came back from restore, or from registration when the app requires a
     * purchase, but has no active subscription is offered the purchase. Every other result is
     * passed back as before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean purchaseRequired = requestCode == RESTORE_REQUEST
                || (requestCode == REGISTER_REQUEST && getPurchaseRequiredAfterRegistration());
        if (resultCode == RESULT_OK && purchaseRequired && subscriptionExpired()) {
            logi(String.format("completed activity %d, purchase needed", requestCode));
            showPurchaseDialog();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
