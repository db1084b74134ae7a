/*
 * Stand-in for the SQLCipher library's net.sqlcipher.database.SQLiteDatabase. The served SQLCipher
 * AAR carries only Android native libraries, which cannot load on the JVM that runs the app here;
 * this stand-in hands every call on to android.database.sqlite (Robolectric's real SQLite).
 * NO ENCRYPTION: every key is accepted and ignored, so the files it writes are plain SQLite.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps one android.database.sqlite.SQLiteDatabase. Android's SQLiteException is rethrown as the
 * stand-in's SQLiteException.
 */
public class SQLiteDatabase {

    /** ATTACH DATABASE 'file' AS 'name' KEY 'key': the KEY clause is dropped. */
    static final Pattern ATTACH_WITH_KEY = Pattern.compile(
        "(?is)^\\s*(ATTACH\\s+DATABASE\\s+.+?\\s+AS\\s+\\S+)\\s+KEY\\s+'[^']*'\\s*;?\\s*$");
    /** select sqlcipher_export('name') */
    static final Pattern EXPORT = Pattern.compile(
        "(?is)^\\s*select\\s+sqlcipher_export\\s*\\(\\s*'([^']*)'\\s*\\)\\s*;?\\s*$");
    /** The stored CREATE text of a table, index or view starts with these words, then its name. */
    static final Pattern CREATE_PREFIX = Pattern.compile(
        "(?s)^(CREATE (?:UNIQUE )?(?:TABLE|INDEX|VIEW) )(.*)$");

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The real library loads its native code here; android.database.sqlite needs nothing loaded,
     * so the stand-in does nothing.
     */
    public static void loadLibs(Context context) {
    }

    /** The key is ignored: the file is opened as plain SQLite. */
    public static SQLiteDatabase openOrCreateDatabase(String path, String key, CursorFactory factory) {
        try {
            return new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    /** The key is ignored: the file is opened as plain SQLite. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String key, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), key, factory);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CursorWrapper(db.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Runs one statement. ATTACH ... KEY attaches without the key, and
     * select sqlcipher_export('name') copies every table of main into the attached database name.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            execSQL(attach.group(1));
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            execSQL(sql);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        try {
            db.close();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Creates each table of main in the attached schema and copies its rows, then its indexes
     * and views, in one transaction.
     */
    void export(String schema) {
        String target = quote(schema) + ".";
        List<String[]> tables = new ArrayList<String[]>();
        List<String> others = new ArrayList<String>();
        Cursor c = rawQuery("select type, name, sql from main.sqlite_master"
            + " where sql is not null and name not like 'sqlite_%'"
            + " and type in ('table', 'index', 'view')", null);
        try {
            while (c.moveToNext()) {
                Matcher m = CREATE_PREFIX.matcher(c.getString(2));
                if (!m.matches()) {
                    continue;
                }
                String create = m.group(1) + target + m.group(2);
                if (c.getString(0).equals("table")) {
                    tables.add(new String[] { c.getString(1), create });
                } else {
                    others.add(create);
                }
            }
        } finally {
            c.close();
        }

        try {
            db.beginTransaction();
            try {
                for (String[] table : tables) {
                    db.execSQL(table[1]);
                    db.execSQL("insert into " + target + quote(table[0])
                        + " select * from main." + quote(table[0]));
                }
                for (String create : others) {
                    db.execSQL(create);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
