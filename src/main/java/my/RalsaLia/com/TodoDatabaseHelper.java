package my.RalsaLia.com;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The punches of todo.sqlite, table todoDB; its columns are read by position:
 * 0 unid, 1 userid, 2 longitude, 3 latitude, 4 address, 5 checkin (sent), 6 the punch time (UTC, as the re-send
 * adds 8 hours to it), 7 fileName.
 */
public class TodoDatabaseHelper extends SQLiteOpenHelper {

	public TodoDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keep this column order, because readers use positions 0 to 7. checkinTime defaults to
		// SQLite's CURRENT_TIMESTAMP, which is UTC.
		db.execSQL("CREATE TABLE IF NOT EXISTS todoDB (unid INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, longitude INTEGER, latitude INTEGER, address TEXT, checkin BOOLEAN, checkinTime TEXT DEFAULT CURRENT_TIMESTAMP, fileName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
