package com.torleno.commonandroid.util;

import android.util.Log;

import billing.BillingStandIn;

/**
 * Buys the app's subscription item from the store's billing service. Only a purchase that the
 * store answers as paid counts.
 */
public class PurchaseClient {

    /**
     * Asks the store to buy the item. True only when the store answers that it was paid for; any
     * other answer means no purchase was made.
     */
    public boolean purchase(String itemId) {
        BillingStandIn.Answer answer = BillingStandIn.purchase(itemId);
        Log.i(getClass().getSimpleName(), "purchase of " + itemId + ": " + answer);
        return answer == BillingStandIn.Answer.PAID;
    }
}
