/*
 * Reads favorites that a legacy install left in older database files, so they can be moved into
 * the current store. getLegacyData tries four file locations in a fixed order and returns the
 * first list that getOldData reads successfully. getOldData opens each file directly with
 * SQLiteDatabase, not through this helper, which is why onCreate and onUpgrade do nothing. Only
 * name, id, latitude and longitude are carried over; taps starts at zero and the other Favorite
 * fields are not set.
 */
package com.obmevo.android.gmu.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obmevo.android.gmu.model.Favorite;

import java.util.ArrayList;
import java.util.List;

public class MigrationDatabaseHelper extends SQLiteOpenHelper {
    // legacy database information
    private static String DB_PATH = "data/data/com.obmevo.android.lametro/";
    /**
     * Each of these names is joined to DB_PATH to form the full file path that getOldData opens.
     */
    private static String ICS_DB_NAME = "databases/admob/file__0/0000000000000001.db";
    private static String KK_DB_NAME = "app_webview/databases/file__0/1";
    private static final String JB_DB_NAME = "app_database:dcmetrobus.db";
    private static final String DB_NAME = "app_database/file__0/0000000000000001.db";
    private static final int DATABASE_VERSION = 1;
    
    public MigrationDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    
    public MigrationDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Migrate data from a legacy installation
     * @return List of favorites
     */
    public List<Favorite> getLegacyData() {
        // attempt to restore data from Jelly Bean
        List<Favorite> favorite_list = getOldData(JB_DB_NAME);
        // A null result means that location could not be read. An empty list counts as success, so
        // it stops the search just as a list with entries does.
        if (favorite_list == null) {
            // attempt to restore data from the default location
            favorite_list = getOldData(DB_NAME);     
        }
        if (favorite_list == null) {
            // attempt to restore data from Ice Cream Sandwich
            favorite_list = getOldData(ICS_DB_NAME);     
        }
        if (favorite_list == null) {
            // attempt to restore data from KitKat
            favorite_list = getOldData(KK_DB_NAME);            
        }
        
        return favorite_list;
    }
    
    public List<Favorite> getOldData(String dbName) throws SQLException {
        SQLiteDatabase checkDB = null;
        List<Favorite> favorite_list = null;

        try {
            // CREATE_IF_NECESSARY makes a missing file open as a new empty database; the query
            // below then fails on the absent table and the method returns null.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + dbName, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            Log.e("DbHelper", e.getMessage());
            Log.i(getClass().getSimpleName(), e.getMessage());
            return favorite_list;
        }
        
        // The try-with-resources closes the cursor, and any exception here, such as a missing
        // table or column, is turned into a null result.
        try (Cursor cursor = checkDB.rawQuery("SELECT * FROM favorites", null)) {
            favorite_list = new ArrayList<Favorite>();
            if (cursor != null) {
            	if (cursor.moveToFirst()) {
	                do {
		                Favorite f = new Favorite();
		                f.setProviderName(cursor.getString(cursor.getColumnIndex("name")));        
		                f.setProviderId(cursor.getString(cursor.getColumnIndex("id")));
		                f.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
		                f.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
		                // Legacy rows have no tap count, so each migrated favorite starts at zero.
		                f.setTaps(0);
		                favorite_list.add(f);
	                } while (cursor.moveToNext());
            	}
            }
        } catch (Exception e) {
           e.printStackTrace();
           favorite_list = null;
        }
        // The database is closed whether the query succeeded or not, because the catch above does
        // not return.
        checkDB.close();
        return favorite_list;
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
	    // not needed
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // not needed
	}

}
