package com.torleno.commonandroid.db;

import android.content.Context;

import java.util.List;

/**
 * Metadata of the installed content: last update, version, expiration (padlockdate) and what's new.
 */
public interface ContentMetadataDao {
    void setContext(Context context);

    String fetchLastUpdate();

    void persistLastUpdate(String lastUpdate);

    String fetchVersion();

    String fetchExpiration();

    void persistExpiration(String padlockdate);

    List<String> fetchWhatsNewAdded();

    List<String> fetchWhatsNewDeleted();
}
