package com.torleno.commonandroid.db;

import android.content.Context;

/**
 * The stored subscription of a paid user.
 */
public interface SubscriptionDao {
    void setContext(Context context);

    /**
     * Never null: an empty SubscriptionDetails when nothing is stored.
     */
    SubscriptionDetails fetchSubscription();

    /**
     * Storing null clears the subscription.
     */
    void persistSubscription(SubscriptionDetails subscriptionDetails);
}
