package com.torleno.commonandroid.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the customer type in plain text in preferences named by setPreferencesName; context and
 * prefsName must be set before use.
 */
public class CustomerTypeDaoImpl implements CustomerTypeDao {

    static final String KEY_CUSTOMER_TYPE = "customer_type";

    String prefsName;
    Context context;

    public void setPreferencesName(String prefsName) {
        this.prefsName = prefsName;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Null while no type has been stored.
     */
    @Override
    public String fetchCustomerType() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(KEY_CUSTOMER_TYPE, null);
    }

    @Override
    public void persistCustomerType(String customerType) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // putString with null removes the entry, so a null type clears the choice.
        editor.putString(KEY_CUSTOMER_TYPE, customerType);
        editor.commit();
    }
}
