/*
 * Stores the user's saved favorites in a local SQLite table and maps each row to and from a
 * Favorite object. SQLiteOpenHelper decides whether onCreate builds the table or onUpgrade alters
 * an older one, based on DATABASE_VERSION. The create, read and update methods each open the
 * database, do their work and then call closeDB, so the next call reopens it. Rows are found
 * either by the numeric id or by the provider id, which the schema declares UNIQUE. Every insert
 * and update also writes the current local time into created_at through getNowDateTime.
 */
package com.obmevo.android.gmu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmevo.android.gmu.model.Favorite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	// Database Version
	private static final int DATABASE_VERSION = 2;

	// Database Name
	private static final String DATABASE_NAME = "metro";

	// Table Names
	private static final String TABLE_FAVORITE = "favorite";

	// Common column names
	private static final String KEY_ID = "id";
	/**
	 * Both createFavorite and updateFavorite overwrite this with the current time, so it holds the
	 * time of the last write, not only the time of creation.
	 */
	private static final String KEY_CREATED_AT = "created_at";

	// FAVORITE table - column names
	private static final String KEY_FAVORITE_NAME = "name";
	private static final String KEY_FAVORITE_CUSTOM_NAME = "custom_sname";
	/**
	 * Declared UNIQUE in the create statement, so a second insert with the same provider id fails
	 * instead of adding a duplicate row; the by-stop-id lookup and delete match on this column.
	 */
	private static final String KEY_FAVORITE_PROVIDER_ID = "provider_id";
	private static final String KEY_FAVORITE_LATITUDE = "latitude";
	private static final String KEY_FAVORITE_LONGITUDE = "longitude";
	private static final String KEY_FAVORITE_SORT_ORDER = "sort_order";
	/**
	 * getAllFavorites sorts on this column in descending order within each type.
	 */
	private static final String KEY_FAVORITE_TAPS = "taps";
	private static final String KEY_FAVORITE_TYPE = "type";
	/**
	 * Part of the create statement for new databases, but a version 1 database only gains it
	 * through UPGRADE2_2.
	 */
	private static final String KEY_FAVORITE_ROUTES = "routes";

	// Table Create Statements
	// FAVORITE table create statement
	private static final String CREATE_TABLE_FAVORITE = "CREATE TABLE "
			+ TABLE_FAVORITE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_FAVORITE_NAME + " TEXT," + KEY_FAVORITE_CUSTOM_NAME + " TEXT,"
			+ KEY_FAVORITE_PROVIDER_ID + " TEXT UNIQUE," + KEY_FAVORITE_LATITUDE
			+ " NUMERIC," + KEY_FAVORITE_LONGITUDE + " NUMERIC,"
			+ KEY_FAVORITE_SORT_ORDER + " NUMERIC," + KEY_FAVORITE_TAPS
			+ " NUMERIC," + KEY_FAVORITE_TYPE + " TEXT," + KEY_FAVORITE_ROUTES + " TEXT,"
			+ KEY_CREATED_AT + " DATETIME" + ")";
	
// Table Upgrades
	// FAVORITE table upgrade statements
	private static final String UPGRADE2_1 = "UPDATE " + TABLE_FAVORITE +
			" SET " + KEY_FAVORITE_TYPE + " = 'BUS'" +
			" WHERE " + KEY_FAVORITE_TYPE + " IS NULL";
	/**
	 * Runs after UPGRADE2_1 in onUpgrade. Existing rows get NULL in the new column, which
	 * getString reads back as null.
	 */
	private static final String UPGRADE2_2 = "ALTER TABLE " + TABLE_FAVORITE +
	        " ADD COLUMN " + KEY_FAVORITE_ROUTES + " TEXT";

	/**
	 * With version 2, SQLiteOpenHelper calls onCreate when no database exists and onUpgrade when
	 * the stored version is lower, for example 1.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_FAVORITE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // The switch is on the target version, not the old one, so both statements run whenever
	    // the database is moved up to version 2.
	    switch (newVersion) {
	    case DATABASE_VERSION:
	        db.execSQL(UPGRADE2_1);
	        db.execSQL(UPGRADE2_2);
	    }
	}

	/*
	 * Creating a Favorite
	 */
	public long createFavorite(Favorite favorite) {
		// Every Favorite field except the id is written; SQLite assigns the INTEGER PRIMARY KEY
		// and insert returns it.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FAVORITE_NAME, favorite.getProviderName());
		values.put(KEY_FAVORITE_CUSTOM_NAME, favorite.getCustomName());
		values.put(KEY_FAVORITE_PROVIDER_ID, favorite.getProviderId());
		values.put(KEY_FAVORITE_LATITUDE, favorite.getLatitude());
		values.put(KEY_FAVORITE_LONGITUDE, favorite.getLongitude());
		values.put(KEY_FAVORITE_SORT_ORDER, favorite.getSortOrder());
		values.put(KEY_FAVORITE_TAPS, favorite.getTaps());
		values.put(KEY_FAVORITE_TYPE, favorite.getType());
		values.put(KEY_FAVORITE_ROUTES, favorite.getRouteList());
		values.put(KEY_CREATED_AT, getNowDateTime());

		// insert row
		long id = db.insert(TABLE_FAVORITE, null, values);
		// Closed before returning. SQLiteDatabase.insert returns -1 if the row is rejected, for
		// example when the provider id already exists.
		closeDB();
		return id;
	}

	/*
	 * get single Favorite
	 */
	public Favorite getFavorite(long favorite_id) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The numeric id is joined into the SQL text, so no selection arguments are needed.
		String selectQuery = "SELECT  * FROM " + TABLE_FAVORITE + " WHERE "
				+ KEY_ID + " = " + favorite_id;

		Cursor c = db.rawQuery(selectQuery, null);

		if (c != null)
			c.moveToFirst();

		// Columns are read by name through getColumnIndex, so the mapping does not depend on
		// column order in the table.
		Favorite fav = new Favorite();
		fav.setId(c.getInt(c.getColumnIndex(KEY_ID)));
		fav.setProviderName((c.getString(c.getColumnIndex(KEY_FAVORITE_NAME))));
		fav.setCustomName((c.getString(c.getColumnIndex(KEY_FAVORITE_CUSTOM_NAME))));
		fav.setProviderId((c.getString(c.getColumnIndex(KEY_FAVORITE_PROVIDER_ID))));
		fav.setLatitude((c.getDouble(c.getColumnIndex(KEY_FAVORITE_LATITUDE))));
		fav.setLongitude((c.getDouble(c.getColumnIndex(KEY_FAVORITE_LONGITUDE))));
		fav.setSortOrder((c.getInt(c.getColumnIndex(KEY_FAVORITE_SORT_ORDER))));
		fav.setTaps((c.getInt(c.getColumnIndex(KEY_FAVORITE_TAPS))));
		fav.setType((c.getString(c.getColumnIndex(KEY_FAVORITE_TYPE))));
		fav.setRouteList((c.getString(c.getColumnIndex(KEY_FAVORITE_ROUTES))));
		// The cursor is closed before the database, and the Favorite is built in memory, so it
		// stays usable after both are closed.
		c.close();
		closeDB();
		return fav;
	}

	/*
	 * get Favorite by matching stop id.
	 */
	public Favorite getFavoriteByStopId(String stopId) {
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_FAVORITE + " WHERE "
				+ KEY_FAVORITE_PROVIDER_ID + " = ?";

		// Unlike getFavorite, the stop id is bound as a selection argument instead of being joined
		// into the SQL text.
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(stopId) });
		// Stays null when no row matches, so callers can test the result to see whether a stop is
		// already a favorite.
		Favorite fav = null;
		// only initialize favorite if we have rows
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			fav = new Favorite();
			fav.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			fav.setProviderName((c
					.getString(c.getColumnIndex(KEY_FAVORITE_NAME))));
			fav.setCustomName((c
					.getString(c.getColumnIndex(KEY_FAVORITE_CUSTOM_NAME))));
			fav.setProviderId((c
					.getString(c.getColumnIndex(KEY_FAVORITE_PROVIDER_ID))));
			fav.setLatitude((c
					.getDouble(c.getColumnIndex(KEY_FAVORITE_LATITUDE))));
			fav.setLongitude((c
					.getDouble(c.getColumnIndex(KEY_FAVORITE_LONGITUDE))));
			fav.setSortOrder((c
					.getInt(c.getColumnIndex(KEY_FAVORITE_SORT_ORDER))));
			fav.setTaps((c.getInt(c.getColumnIndex(KEY_FAVORITE_TAPS))));
			fav.setType((c.getString(c.getColumnIndex(KEY_FAVORITE_TYPE))));
			fav.setRouteList((c.getString(c.getColumnIndex(KEY_FAVORITE_ROUTES))));
		}
		c.close();
		closeDB();
		return fav;
	}

	/*
	 * getting all favorites
	 */
	public List<Favorite> getAllFavorites() {
		List<Favorite> favorites = new ArrayList<Favorite>();
		// Rows are grouped by type in ascending text order, and within a type the most tapped come
		// first; for two BUS rows with 5 and 2 taps, the row with 5 comes first.
		String selectQuery = "SELECT  * FROM " + TABLE_FAVORITE + " ORDER BY "
				+ KEY_FAVORITE_TYPE + " ASC, " + KEY_FAVORITE_TAPS + " DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			// The do-while runs only after moveToFirst succeeded, so an empty table returns an
			// empty list and never null.
			do {
				Favorite fav = new Favorite();
				fav.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				fav.setProviderName((c.getString(c
						.getColumnIndex(KEY_FAVORITE_NAME))));
				fav.setCustomName((c.getString(c
						.getColumnIndex(KEY_FAVORITE_CUSTOM_NAME))));
				fav.setProviderId((c.getString(c
						.getColumnIndex(KEY_FAVORITE_PROVIDER_ID))));
				fav.setLatitude((c.getDouble(c
						.getColumnIndex(KEY_FAVORITE_LATITUDE))));
				fav.setLongitude((c.getDouble(c
						.getColumnIndex(KEY_FAVORITE_LONGITUDE))));
				fav.setSortOrder((c.getInt(c
						.getColumnIndex(KEY_FAVORITE_SORT_ORDER))));
				fav.setTaps((c.getInt(c.getColumnIndex(KEY_FAVORITE_TAPS))));
				fav.setType((c.getString(c.getColumnIndex(KEY_FAVORITE_TYPE))));
				fav.setRouteList((c.getString(c.getColumnIndex(KEY_FAVORITE_ROUTES))));
				// adding to favorite list
				favorites.add(fav);
			} while (c.moveToNext());
		}
		c.close();
		closeDB();
		return favorites;
	}

	/*
	 * updating a Favorite
	 */
	public int updateFavorite(Favorite favorite) {
		// Writes the same columns as createFavorite, including a new created_at, and matches the
		// row by the Favorite's id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FAVORITE_NAME, favorite.getProviderName());
		values.put(KEY_FAVORITE_CUSTOM_NAME, favorite.getCustomName());
		values.put(KEY_FAVORITE_PROVIDER_ID, favorite.getProviderId());
		values.put(KEY_FAVORITE_LATITUDE, favorite.getLatitude());
		values.put(KEY_FAVORITE_LONGITUDE, favorite.getLongitude());
		values.put(KEY_FAVORITE_SORT_ORDER, favorite.getSortOrder());
		values.put(KEY_FAVORITE_TAPS, favorite.getTaps());
		values.put(KEY_FAVORITE_TYPE, favorite.getType());
		values.put(KEY_FAVORITE_ROUTES, favorite.getRouteList());
		values.put(KEY_CREATED_AT, getNowDateTime());

		// updating row
		int id = db.update(TABLE_FAVORITE, values, KEY_ID + " = ?",
				new String[] { String.valueOf(favorite.getId()) });
		// The returned value is the number of rows changed, not a row id: 1 when the id exists, 0
		// when it does not.
		closeDB();
		return id;
	}

	/*
	 * Deleting a Favorite
	 */
	public void deleteFavorite(long fav_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Unlike the create, read and update methods, this does not call closeDB, so the database
		// stays open afterwards.
		db.delete(TABLE_FAVORITE, KEY_ID + " = ?",
				new String[] { String.valueOf(fav_id) });
	}

	/*
	 * Deleting a Favorite by stopId
	 */
	public void deleteFavoriteByStopId(String stopId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Matches on the UNIQUE provider id, so at most one row is removed.
		db.delete(TABLE_FAVORITE, KEY_FAVORITE_PROVIDER_ID + " = ?",
				new String[] { stopId });
	}
	
	public void closeDB() {
		// SQLiteOpenHelper keeps the database it last opened, so this gets that handle and closes
		// it; the next get call then opens it again.
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * get datetime
	 * */
	private String getNowDateTime() {
		// The pattern is year-month-day then hour:minute:second in 24-hour time, which matches the
		// layout getDateTimeString and getDateTimeFromString use.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Utility function to convert Date to String
	 * 
	 * @param d
	 * @return String
	 */
	private String getDateTimeString(Date d) {
		// A null Date gives a null string instead of throwing.
		String retval = null;
		if (d != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			retval = sdf.format(d);
		}
		return retval;
	}

	/**
	 * Utility function to convert from a String to a Date instance
	 * 
	 * @param dt
	 * @return Date
	 */
	private Date getDateTimeFromString(String dt) {
		Date date = null;
		if (dt != null) {
			// Set to the current time before parsing, so text that fails to parse returns the
			// current time, while null input returns null.
			date = new Date();
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				date = sdf.parse(dt);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
}
