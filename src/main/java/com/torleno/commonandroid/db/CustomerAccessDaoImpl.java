/*
 * Keeps enterprise access state in two places. The last used password and the date the expiration
 * text was last shown are encrypted with the injected AESCryptor and stored in SharedPreferences
 * named by prefsName. Password rows in enterprise_users are read and written through a
 * SQLiteDatabase the caller passes in, and no method here closes it. setPreferencesName(),
 * setContext() and setCryptor() must be called before the preference methods run.
 */
package com.torleno.commonandroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torleno.commonandroid.activity.MarketingActivity;
import com.torleno.commonandroid.util.AESCryptor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class CustomerAccessDaoImpl {

    static final String TABLE_PASSWORD = "enterprise_users";
    static final String SQL_WHERE_PASSWORD = " password = ?";

    static final String COL_EXPIRED = "is_expired";
    static final String SQL_PASSWORD_DETAIL =
            			"select start_date, end_date, "+COL_EXPIRED+" from " + TABLE_PASSWORD +
            			" where " + " " + "password" + " = ?";
 
    /**
     * Holds the encrypted date string from MarketingActivity.getTodaysDate(), compared as a whole
     * string on each check.
     */
    private static final String KEY_LAST_SHOWN_EXPIRATION_TEXT = "isDayCompletedForWarning";
    static final String KEY_PASSWORD = "last_used_password";
    
    String prefsName;
    AESCryptor cryptor;
    Context context;

    public void setPreferencesName(String prefsName) {
        this.prefsName = prefsName;
    }
    
    public void setContext(Context context) 
    {
    	this.context = context;
   	}
    
    public void setCryptor(AESCryptor cryptor) {
        this.cryptor = cryptor;
    }
    
    //cache customer enterprise access password
    public String fetchCurrentPassword() {
        // Returns null both when nothing is stored and when decryption fails; a failure is only
        // logged.
        SharedPreferences sPrefs = 
            context.getSharedPreferences(prefsName ,Context.MODE_PRIVATE);

        String password = null;
        if (sPrefs.getString(KEY_PASSWORD, null) != null) {
            try {
                password = cryptor.decrypt(sPrefs.getString(KEY_PASSWORD, null));
            }
            catch (AESCryptor.CryptorException e) {
                Log.i(getClass().getSimpleName(),"cryptor exception");      
            }
        }

        return password;
    }

    public void persistCurrentPassword(String currentPassword) {
        SharedPreferences.Editor editor = 
            context.getSharedPreferences(prefsName ,Context.MODE_PRIVATE).edit();
        // The encrypted form is written, and commit() writes it synchronously.
        editor.putString(KEY_PASSWORD,cryptor.encrypt(currentPassword));

        editor.commit();
    }
    
    /**
     * A null password returns null without a query, as does a password with no matching row. Only
     * the first match is read, and any nonzero is_expired counts as expired.
     */
    public CustomerPassword fetchPasswordDetail(SQLiteDatabase db, String password) throws SQLiteException {
        if (password == null) {
            return null;
        }
        
        CustomerPassword passwordDetail = null;
    
      	Cursor c = db.rawQuery(SQL_PASSWORD_DETAIL, new String[] { password });
      	if (c.moveToNext()) {
     		    passwordDetail = new CustomerPassword();
      	    passwordDetail.setPassword(password);
      	    passwordDetail.setStartDate(c.getString(0));
      	    passwordDetail.setEndDate(c.getString(1));
      	    passwordDetail.setExpired(c.getInt(2) != 0);
      	}
      	c.close();
     
        return passwordDetail;
    }
    
    public List<CustomerPassword> fetchEnterpriseUserDetails(SQLiteDatabase db) throws SQLiteException {
        List<CustomerPassword> passwordDetails = new ArrayList<CustomerPassword>();
 
        // Columns are read by position, so this relies on the table's column order being
        // start_date, end_date, password, is_expired; an empty table gives an empty list.
        Cursor c = db.rawQuery("select * from " + TABLE_PASSWORD, null);
        while (c.moveToNext()) {
            CustomerPassword passwordDetail = new CustomerPassword();
            passwordDetail.setStartDate(c.getString(0));
            passwordDetail.setEndDate(c.getString(1));
            passwordDetail.setPassword(c.getString(2));
            passwordDetail.setExpired(c.getInt(3) != 0);
            
           passwordDetails.add(passwordDetail);
        }
        c.close();
     
        return passwordDetails;
    }
    
   public void updateEnterpriseUserDetails(SQLiteDatabase db, CustomerPassword newPassword, boolean removeGracePeriod) throws SQLiteException {
         
	 	  // When true, every row whose end_date equals the new end date gets the new password and
	 	  // the start date is ignored. When false, a new row is inserted and is_expired is left to
	 	  // the table default. Unlike insertOrThrow, insert reports failure through its return
	 	  // value, which is not read here.
	 	  if (removeGracePeriod)
    	{
            ContentValues v2 = new ContentValues();
            v2.put("password", newPassword.getPassword());
            db.update(TABLE_PASSWORD, v2, " end_date = ?", new String[]{newPassword.getEndDate()});
    	}
    	else
    	{
            ContentValues v = new ContentValues();
            
            v.put("start_date", newPassword.getStartDate());
            v.put("end_date", newPassword.getEndDate());
            v.put("password", newPassword.getPassword());
            db.insert(TABLE_PASSWORD , null, v);
         
        }
        
    }  
   
    
    /**
     * A null password returns without touching the database; otherwise only rows with that exact
     * password are marked expired.
     */
    public void persistPasswordExpiration(SQLiteDatabase db, String password) throws SQLiteException {
        if (password == null) {
            return;
        }
        
   	  	ContentValues v = new ContentValues();
   	  	v.put(COL_EXPIRED, 1);
   	  	db.update(
    	    		TABLE_PASSWORD,
        			v,
        			SQL_WHERE_PASSWORD,
        			new String[] { password });
    }
    
    public void sunsetPasswordExpiration(SQLiteDatabase db) throws SQLiteException {
        
        ContentValues v = new ContentValues();
        v.put(COL_EXPIRED, 1);
    
        // Marks every row expired, whatever its password.
        db.execSQL("UPDATE " + TABLE_PASSWORD  +" SET " + COL_EXPIRED + " = '1'");
    }
    
    /**
     * The context argument, not the field, selects the preferences. The result is true only when
     * the decrypted value equals today's date string; a missing or undecryptable value gives
     * false.
     */
    public boolean wasExpirationTextShownToday(Context context)
    {
    	boolean shownToday = false;
    	
        SharedPreferences sPrefs = 
                context.getSharedPreferences(prefsName ,Context.MODE_PRIVATE);       
        
        if (sPrefs.getString(KEY_LAST_SHOWN_EXPIRATION_TEXT,null) != null)
        {
        	try {
        	    String value = cryptor.decrypt(sPrefs.getString(KEY_LAST_SHOWN_EXPIRATION_TEXT,""));
        	    
        	    Log.i(getClass().getSimpleName(),"last shown expiration text= " + value);

        	    shownToday =  MarketingActivity.getTodaysDate().equals(value);
        	}
        	catch (AESCryptor.CryptorException e) {
                Log.i(getClass().getSimpleName(),"cryptor exception for last shown expiration text");
        	}
        }
        
        return shownToday;
    }
    
    public void markExpirationTextShownToday(Context context)
    {
        SharedPreferences.Editor editor = 
                context.getSharedPreferences(prefsName ,Context.MODE_PRIVATE).edit();
        // Overwrites any earlier date, so a later call to wasExpirationTextShownToday() on the
        // same day returns true.
        editor.putString(KEY_LAST_SHOWN_EXPIRATION_TEXT,cryptor.encrypt(MarketingActivity.getTodaysDate()));

        editor.commit();
        
        Log.i(getClass().getSimpleName(),"done markExpirationTextShownToday");
    }
}
