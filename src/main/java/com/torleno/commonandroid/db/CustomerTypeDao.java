package com.torleno.commonandroid.db;

import android.content.Context;

/**
 * The customer type chosen on first launch ("password" or "subscription"); null while none is
 * chosen.
 */
public interface CustomerTypeDao {
    void setContext(Context context);

    String fetchCustomerType();

    /**
     * Storing null clears the choice.
     */
    void persistCustomerType(String customerType);
}
