/*
 * Stand-in for the SQLCipher library's net.sqlcipher.database.SQLiteException. The served SQLCipher
 * AAR carries only Android native libraries, which cannot load on the JVM that runs the app here;
 * this stand-in hands every call on to android.database.sqlite and rethrows its SQLiteException as
 * this one.
 */
package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Unchecked, like android's own SQLiteException.
 */
public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(android.database.sqlite.SQLiteException cause) {
        super(cause.getMessage(), cause);
    }
}
