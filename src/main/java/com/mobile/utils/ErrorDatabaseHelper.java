package com.mobile.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local error log (database errLog, table errLog), written when the log file can't be.
 */
public class ErrorDatabaseHelper extends SQLiteOpenHelper {

	public ErrorDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// unid numbers the rows in insert order. LogTime has no default, so the writer must supply
		// it.
		db.execSQL("CREATE TABLE IF NOT EXISTS errLog (unid INTEGER PRIMARY KEY AUTOINCREMENT, LogUser TEXT, LogMsg TEXT, LogTime TEXT)");
	}

	/**
	 * Does nothing, so a higher version keeps the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
