/*
 * Manages one SQLCipher database shared by every subclass and instance through the static sqlDb
 * handle. open() first runs copyIfNeeded() under a class-wide lock, which on a new build copies
 * the bundled asset, exports it to an encrypted file, and renames that file to iMDX.sqlite in the
 * same folder; it then opens the shared handle keyed with device id plus package name. Each fetch
 * and persist helper calls open() before its query and close() afterwards. Subclasses supply the
 * asset, path, file and table names and the exception type, and setContext() must run first
 * because most methods read context.
 */
package com.torleno.commonandroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.torleno.commonandroid.util.AESCryptor;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.FileUtil;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public abstract class BaseDaoImpl {
    /**
     * Passed to AESCryptor in initCryptor() together with getCryptorPackage() and the device id.
     */
    static final byte[] CRYPTOR_SALT = {
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00
    };

    public abstract String getCryptorPackage();
    protected abstract String getDbAssetName();
    /**
     * Must be a String.format pattern whose one argument is the package name, and it must end in a
     * separator because getDbFileName() is appended to it directly.
     */
    protected abstract String getDbFilePath();
    protected abstract String getDbFileName();
    protected abstract String getAboutTablename();
    /**
     * Every database or copy failure in this class is rethrown through this factory, wrapping the
     * original cause.
     */
    protected abstract DaoException newDaoException(String msg, Throwable cause);

    /**
     * Stored in preferences named after the concrete class's simple name, so each subclass tracks
     * its own last build.
     */
    static final String PREFS_LAST_BUILD = "lastBuild";

//Database fields and constants
    static final String TABLE_APP_STATE = "app_state";
    static final String COL_NAME_KEY = "key";
    static final String COL_NAME_VALUE = "value";
    static final String SQL_WHERE_KEY = " key = ?";
    static final String SQL_FETCH_KEY_VALUE =
        "select " + COL_NAME_VALUE + " from " + TABLE_APP_STATE +
        " where " + COL_NAME_KEY + " = ?";

    static final String COL_PERSIST_EXPIRATION = "padlockdate";
    static final String SQL_FETCH_EXPIRATION =
        "select " + COL_PERSIST_EXPIRATION + " from ";
    static final String SQL_FETCH_VERSION =
        "select version from ";

//static field using common db access code
    protected static SQLiteDatabase sqlDb;

    protected AESCryptor cryptor;
    
    /**
     * Per instance, and set only after the copy check finishes without an exception, so a failed
     * check is repeated on the next open().
     */
    protected boolean copyChecked;
    
    protected Context context = null;
    
    public BaseDaoImpl() {}
    
    public void setContext( Context  context) 
    {
    	this.context = context;
   	}

    public String getDbPathname()
    {

        // Example: pattern "/data/data/%s/databases/" with package "a.b" and file "x.db" gives
        // "/data/data/a.b/databases/x.db".
        return String.format(getDbFilePath(),context.getPackageName()) + getDbFileName();
    }
    
    /**
     * Runs once per instance, and only for the com.torleno.formulary package; other packages open
     * the database where it already is.
     */
    protected void copyIfNeeded() 
    {    
    	if (context.getApplicationInfo().packageName.equals("com.torleno.formulary") == false) return;
    	
    	if (copyChecked) return;

        try {
            
            Log.i(getClass().getSimpleName(),"dbAssetName= " + getDbAssetName() + "' dbFilePath= " + String.format(getDbFilePath(),context.getPackageName()) + "' dbFileName= " + getDbFileName());
            
            // The copy decision uses updatedBuild(), which also stores the current build, so a new
            // build triggers one refresh, or another after a failed copy.
            if (new FileUtil().setContext(context).copyAssetIfNeeded(
                getDbAssetName(),
                String.format(getDbFilePath(),context.getPackageName()),
                getDbFileName(),
                updatedBuild(),
                false)) {
                
                // Only IOException is caught below, so a DaoException from this encryption step
                // propagates with copyChecked still false.
                replaceOldContent(String.format(getDbFilePath(),context.getPackageName()),getDbFileName());
               
                Log.i(getClass().getSimpleName(),"did copy");
           }
            else {
                   Log.i(getClass().getSimpleName(),"did not copy");
            }
        }
        catch (IOException e) {
            // The build stored by updatedBuild() is dropped, so the next open() copies again.
            context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE)
                .edit().remove(PREFS_LAST_BUILD).commit();
            throw newDaoException("open asset", e);
        }
        
        copyChecked = true;
    }

    protected void initCryptor() {
        // Built lazily once per instance, and only after setContext(), because the device id is
        // read from context.
        if (cryptor == null) {
            cryptor = new AESCryptor(
                CRYPTOR_SALT,
                getCryptorPackage(),
                DeviceUtil.getDeviceId(context));
        }
    }
    
    /**
     * dir must end with a separator, because it is concatenated directly with the file names.
     */
    private void replaceOldContent( String dir,  String sourceFile)
    {
    	File encryptedFile = encryptedDatabaseContent(dir + sourceFile);
    	encryptedFile.renameTo(new File(dir+ "iMDX.sqlite"));
    	
    }
    
    /**
     * Exports the plaintext file at sourceFile into temp_Encrypted_IMDX.sqlite in the app database
     * folder, keyed with device id plus package name, and always deletes the source. If the source
     * is missing, the returned file may not exist either. A failed export throws; with the source
     * gone, the next open() copies the asset again.
     */
    private File encryptedDatabaseContent( String sourceFile)
    {
    	File plainFile = new File(sourceFile);
    	
    	// The temp file lives in the app's standard database folder rather than in the source
    	// folder, and any stale copy is deleted so the export starts from an empty file.
    	File tempEncryptedFile = context.getDatabasePath("temp_Encrypted_IMDX" + ".sqlite");
    	
    	if  (tempEncryptedFile.exists()) 
    		tempEncryptedFile.delete();
    	
    	SQLiteDatabase db = null;
    	
    	try {
    	    
    	    // SQLCipher's native libraries must be loaded before any database is opened.
    	    SQLiteDatabase.loadLibs(context);
    	    
    	    
    	  //open the plaintext database and export it into an encrypted copy
    	   
    	    if (plainFile.exists() == false) 
    	    		return tempEncryptedFile;
    	  
    	    
    	    db = SQLiteDatabase.openOrCreateDatabase(plainFile, "", null);
    	
    	    // This is the same key open() uses, so once the exported file is renamed into place,
    	    // open() can read it.
    	    String key = DeviceUtil.getDeviceId(context) + context.getPackageName();
    	    
    	    // Attaching with KEY creates the target as an encrypted database. sqlcipher_export
    	    // then copies the schema and data from main into it, and the target is detached before
    	    // main is closed.
    	    String sql = String.format("ATTACH DATABASE '%s' AS '%s' KEY '%s'", tempEncryptedFile.getAbsolutePath(), "temp_Encrypted_IMDX", key);
    	    
    	    db.rawExecSQL(sql);
    	  
    	    db.rawExecSQL(String.format("select sqlcipher_export('%s')","temp_Encrypted_IMDX"));
    	
    	    db.rawExecSQL(String.format("DETACH DATABASE '%s'", "temp_Encrypted_IMDX"));
    	    
    	} catch (Exception e) {
    	    Log.i(getClass().getSimpleName(),"Fail to encrypt database: " + e.getMessage(),e);
    	    throw newDaoException("encrypt database", e);
    	} finally {
    	    // This runs on success and on failure alike, so the plaintext source never outlives
    	    // this call.
    	    if (db != null && db.isOpen() == true) db.close();
    	    plainFile.delete();
    	}
    	
    	return tempEncryptedFile;
    	
    }
    
    public String getBuildNumber()
    {
        // Example: versionName "2.1" and versionCode 14 give "2.1b14"; if the package lookup
        // throws, the empty initial value is returned.
        String retVal = "";
        
    	try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            int versionNumber = pinfo.versionCode;

            String versionName = pinfo.versionName;
            
            retVal = versionName + "b" + versionNumber;
    	}
    	catch(Exception e) {}
    	
    	return retVal;
    }

    protected boolean updatedBuild() {
        // Reports whether the app build changed since the last check and remembers the current one
    	
    	
       	SharedPreferences prefs = 
       	        context.getSharedPreferences(
       	            getClass().getSimpleName(),Context.MODE_PRIVATE);

        // Example: stored "2.0b13" and current "2.1b14" differ, so "2.1b14" is saved and true is
        // returned; the next call sees equal values and returns false.
        String lastBuild = prefs.getString(PREFS_LAST_BUILD,"");

        String currentBuild = getBuildNumber();

        Log.i(getClass().getSimpleName(),String.format("lastBuild= %s, currentBuild= %s",lastBuild,currentBuild));

        if (!lastBuild.equals(currentBuild)) {
           // update the last build value and save it to shared preferences
           SharedPreferences.Editor editor = prefs.edit();
           editor.putString(PREFS_LAST_BUILD,currentBuild);
           editor.commit();
        }

        // Compares against the value read before the save, so the call that records a new build
        // still reports the change.
        return !lastBuild.equals(currentBuild);
    }  
   
    protected void open() {
        // The lock is on the class because sqlDb is static. The copy runs before the open so that
        // a freshly replaced file is the one opened.
        synchronized(BaseDaoImpl.class) { 
           copyIfNeeded();
    		  			
           if (sqlDb == null) {
    		 try {
    		    //open the sqlite database
    		
    		    SQLiteDatabase.loadLibs(context);
    		    // The password is device id plus package name, the same key the export in
    		    // encryptedDatabaseContent() uses.
    		    sqlDb = SQLiteDatabase.openOrCreateDatabase(
    		            getDbPathname(), DeviceUtil.getDeviceId(context) + context.getPackageName(), null);
    		
    		 } catch (SQLiteException e) {
    			throw newDaoException("open database failed: " + getDbPathname(), e); 
            }
           }    
        
        }
    }
    
    /**
     * Clearing sqlDb makes the next open() reopen the file; if close() throws, the handle stays
     * set.
     */
    protected void closeDB() {
    	    if (sqlDb != null) {
    		try {
    		   sqlDb.close();
    	    } catch (SQLiteException e) {
    		   throw newDaoException("close database failed: " + getDbPathname(), e); 
    	    }
    	    
    	    sqlDb = null;
   	    }	
     
    }
    
    /**
     * Called after every fetch and persist; with an empty body the shared handle stays open
     * between calls, and only closeDB() releases it.
     */
    protected void close() {
      
    }

    //fetch a value from the app_state table
    protected String fetchKeyValue(String key) {
        open();
                
        String value = null;
        Cursor c = null;
        try {
    		c = sqlDb.rawQuery(SQL_FETCH_KEY_VALUE, new String[] { key });
    		// Only the first row is read. A missing key returns null, while a row holding SQL NULL
    		// returns "", so callers can tell the two cases apart.
    		if (c.moveToNext()) {
        		value = c.getString(0);
        		if (value == null) {
        		    value = "";
        		}
            } 
        } catch (SQLiteException e) {
    		throw newDaoException("fetch key value for " + key, e);
        } finally {
    	    if (c != null) c.close();
    	    close();
        }
        
        return value;
    }

    /**
     * id only chooses insert or update and its value is not read; the update matches rows by key.
     * insertOrThrow reports failures such as constraint violations as SQLiteException, which is
     * wrapped below.
     */
    protected void persistKeyValue(String key, String value, Object id) {
        open();

    	try {
    	    ContentValues values = new ContentValues();
    	    values.put(COL_NAME_KEY, key);
    	    values.put(COL_NAME_VALUE, value);
    		
    	    if (id == null) {
    		    Log.i(getClass().getSimpleName(),"insert keyvalue");
        	    sqlDb.insertOrThrow(
        		    TABLE_APP_STATE,
           		    COL_NAME_VALUE,
        		    values);
    	    }
    	    else {
    		    Log.i(getClass().getSimpleName(),"update keyvalue");
        		sqlDb.update(
        		     TABLE_APP_STATE,
        			 values,
        			 SQL_WHERE_KEY,
        			 new String[] { key });
    	    }
    	} catch (SQLiteException e) {
    	    throw newDaoException("persist key value for " + key, e);
    	}finally {
    	    close();
    	}
    	
    }
    
    public String fetchVersion() {
        open();
        Cursor c = null;
        String value = "";
        try {
            // Returns the first row's version, or "" when the table is empty.
            c = sqlDb.rawQuery(SQL_FETCH_VERSION + getAboutTablename(), null);
            if (c.moveToNext()) {
                value = c.getString(0);
            }
        } catch (SQLiteException e) {
            throw newDaoException("fetch version", e);
        }finally {
            if (c != null) c.close();
            close();
        }
        
        return value;
    }
    
    
    public String fetchExpiration() {
  	    open();
     
    	Cursor c = null;
     
    	String value = "";
     
        try {   
    	  c = sqlDb.rawQuery(SQL_FETCH_EXPIRATION + getAboutTablename(), null);
    	  if (c.moveToNext()) {
    	      value = c.getString(0);
    	  }
        } catch (SQLiteException e) {
     	   	  throw newDaoException("fetch expiration", e);
       	}finally {
   	          if (c != null) c.close();
   	          close();
        }
     
        return value;
    }

    public void persistExpiration(String padlockdate) {
   	     open();
     
         try {
      	    ContentValues values = new ContentValues();
    	    values.put(COL_PERSIST_EXPIRATION, padlockdate);
    	
    	    // With a null where clause, every row of the about table gets the new padlockdate.
    	    sqlDb.update(
         			getAboutTablename(),
        			values,
        			null,
        			null);
         } catch (SQLiteException e) 
         {
     	     throw newDaoException("persist expiration", e);
         }finally {
     	      close();
         }     	
    }
}
