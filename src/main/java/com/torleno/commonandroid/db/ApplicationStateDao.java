package com.torleno.commonandroid.db;

/**
 * State the application keeps in the content database: whether the EULA has been asked about.
 */
public interface ApplicationStateDao {
    boolean fetchAskedAboutEula();

    void persistAskedAboutEula(boolean asked);
}
