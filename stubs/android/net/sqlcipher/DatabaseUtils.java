/*
 * Stand-in for the SQLCipher library's net.sqlcipher.DatabaseUtils. The served SQLCipher AAR
 * carries only Android native libraries, which cannot load on the JVM that runs the app here; this
 * stand-in hands every call on to android.database.sqlite.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    /**
     * Returns the number of rows in the table.
     */
    public static long queryNumEntries(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("select count(*) from " + table, null);
        try {
            c.moveToNext();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
