/*
 * Stand-in for the SQLCipher library's net.sqlcipher.Cursor. The served SQLCipher AAR carries only
 * Android native libraries, which cannot load on the JVM that runs the app here; this stand-in
 * hands every call on to android.database.sqlite.
 */
package net.sqlcipher;

/**
 * A cursor over a stand-in database; it has the members of android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
