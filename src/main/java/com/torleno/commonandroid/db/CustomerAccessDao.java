package com.torleno.commonandroid.db;

import android.content.Context;

/**
 * Institution (enterprise) password access: the password last used, its row in
 * enterprise_users, and the once-a-day expiration text.
 */
public interface CustomerAccessDao {
    void setContext(Context context);

    String fetchCurrentPassword();

    void persistCurrentPassword(String currentPassword);

    /**
     * Null when the password has no row.
     */
    CustomerPassword fetchPasswordDetail(String password);

    void persistPasswordExpiration(String password);

    boolean wasExpirationTextShownToday(Context context);

    void markExpirationTextShownToday(Context context);
}
