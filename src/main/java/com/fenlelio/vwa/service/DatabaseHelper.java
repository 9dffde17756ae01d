package com.fenlelio.vwa.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlelio.vwa.Constant;
import com.fenlelio.vwa.model.FenlelioTour;

import java.util.ArrayList;

//
//Helper class for managing our SQLite database Used for all CRUD operations.
//
public class DatabaseHelper {
	private static final String TAG = "MLog";
	private Context context = null;
	private SQLiteDatabase db = null;

	/**
	 * Opens the writable database at once, and creates the table on the first run. Callers must
	 * call closeDB when done.
	 */
	public DatabaseHelper(Context context) {
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
	}

	/*
	 * Stores an individual FenlelioTour as a favorite to the phone's SQLite database.
	 * 
	 * @param FenlelioTour yt FenlelioTour object to be stored as favorite
	 * @return long Returns row ID of newly inserted record or -1 when error occurs
	 */
	public long addFavoriteTour(FenlelioTour yt) {
		// Keys must match the column names in OpenHelper.onCreate. Every value is stored as TEXT.
		ContentValues cv = new ContentValues();
		cv.put("yt_id", yt.getId());
		cv.put("title", yt.getTitle());
		cv.put("description", yt.getDescription());
		cv.put("location", yt.getLocation());
		cv.put("latitude", yt.getLatitude());
		cv.put("longitude", yt.getLongitude());
		cv.put("duration", yt.getDuration());
		cv.put("imageUrl", yt.getImageUrl());
		return this.db.insert("fenlelioFav", null, cv);
	}

	/*
	 * Deletes an individual Favorite Tour from the phone's SQLite database.
	 * 
	 * @param FenlelioTour yt FenlelioTour object to be deleted as favorite
	 * 
	 * @return void
	 */
	public void deleteFavoriteTour(FenlelioTour yt) {
		// Removes every row with this yt_id. A tour added twice is removed in a single call.
		db.delete("fenlelioFav", "yt_id = ?", new String[] { String.valueOf(yt.getId()) });
	}

	public ArrayList<FenlelioTour> getFavoriteFenlelioTours() {
		// Columns are read by index, so select * must return them in CREATE TABLE order: 0 yt_id
		// through 7 imageUrl.
		Cursor c = db.rawQuery("select * from fenlelioFav", null);
		ArrayList<FenlelioTour> tourList = new ArrayList<FenlelioTour>();
		FenlelioTour yt;
		c.moveToFirst();
		// An empty table yields an empty list, not null.
		if (c.getCount() >= 1) {
			do {
				yt = new FenlelioTour();
				// Rating and Facebook page id are not stored, so they stay unset on the returned
				// tours.
				yt.setId(c.getString(0));
				yt.setTitle(c.getString(1));
				yt.setDescription(c.getString(2));
				yt.setLocation(c.getString(3));
				yt.setLatitude(c.getString(4));
				yt.setLongitude(c.getString(5));
				yt.setDuration(c.getString(6));
				yt.setImageUrl(c.getString(7));
				tourList.add(yt);
			} while (c.moveToNext());
		}
		c.close();
		return tourList;
	}

	/*
	 * Close the SQLite connection.
	 */
	public void closeDB() {
		// The isOpen check lets closeDB be called more than once. Any exception on close is
		// ignored.
		try {
			if (db.isOpen())
				db.close();
		} catch (Exception e) {
		}
	}

	/*
	 * Static inner class providing access to the phone's SQLite database. Creates database on-the-fly upon initial
	 * inquiry if the db does not exist.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			// Raising DATABASE_VERSION runs onUpgrade, which drops all stored favorites.
			super(context, Constant.DATABASE_NAME, null, Constant.DATABASE_VERSION);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// yt_id has no unique constraint, so adding the same tour twice stores two rows.
			final String CREATE_TABLE_FAVORITES = "CREATE TABLE fenlelioFav (" + "yt_id TEXT , title TEXT, description TEXT, location TEXT, "
					+ "latitude TEXT, longitude TEXT, duration TEXT, imageUrl TEXT); ";
			db.execSQL(CREATE_TABLE_FAVORITES);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Nothing is migrated. The table is recreated empty.
			db.execSQL("DROP TABLE IF EXISTS fenlelioFav");
			onCreate(db);
		}

	}

}
