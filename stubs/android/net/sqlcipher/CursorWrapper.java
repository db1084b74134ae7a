/*
 * Stand-in for the SQLCipher library's cursor class. The served SQLCipher AAR carries only Android
 * native libraries, which cannot load on the JVM that runs the app here; this stand-in hands every
 * call on to android.database.sqlite.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteException;

/**
 * Wraps a cursor of android.database.sqlite; the calls that step the query rethrow android's
 * SQLiteException as the stand-in's.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getCount() {
        try {
            return super.getCount();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    @Override
    public boolean moveToPosition(int position) {
        try {
            return super.moveToPosition(position);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    @Override
    public boolean moveToFirst() {
        try {
            return super.moveToFirst();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    @Override
    public boolean moveToNext() {
        try {
            return super.moveToNext();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }
}
