/*
 * Wraps one SQLite database file that holds a generic three-column "report" table and five report
 * tables, all storing text. A caller builds the adapter with a Context, calls open() to load the
 * handle into mdb, uses the per-table delete-all, query and insert methods, then calls close().
 * Four of the report tables are filtered by staff ID and year, three of them also by month, while
 * RDQ has no key and is read whole. Before a successful open, mdb is null. delete_RTPM and
 * find_RLPDS_BY_ID check for that, and the methods that catch exceptions print them and return -1
 * or null; the other methods throw.
 */
package my.RalsaLia.com.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class reportDBAdapter{
	private static String DATABASE_NAME = "report5.db";
	/**
	 * Raising this runs onUpgrade, which drops only the "report" table; the other tables use "if
	 * not exists", so they keep their old schema and rows.
	 */
	private static int DATABASE_VERSION = 1;
	public static String DATABASE_TABLE_PRODUCT_NAME = "report";
	
	public static String TABLE_NAME = "name";
	public static String TABLE_NUMBER = "number";
	public static String TABLE_DESCRIPTION = "description";
	
	/**
	 * No "if not exists" here; onUpgrade drops this table before running onCreate again, so on
	 * that path the statement never finds the table already there.
	 */
	private static String DATABASE_CREATE = "create table " + DATABASE_TABLE_PRODUCT_NAME
			+ "(" + TABLE_NAME + " text not null,"
			+ TABLE_NUMBER + " text not null,"
			+ TABLE_DESCRIPTION + " text not null)";
	
	
	private static final String RTPD_NAME2 = "RTPD2";
	private static final String RTPM_NAME3 = "RTPM3";
	private static final String RLPDS_NAME2 = "RLPDS2";
	private static final String RLPYS_NAME2 = "RLPYS2";
	private static final String RDQ = "RDQ";
	
	public static String staff_id = "staffID";
	public static String days = "days";
	public static String times = "times";
	public static String dutyNameAndLeave = "dutyNameAndLeave";
	public static String dutyTimeIn = "dutyTimeIn";
	public static String dutyTimeInA = "dutyTimeInA";
	public static String dutyTimeOut = "dutyTimeOut";
	public static String dutyTimeOutA = "dutyTimeOutA";
	public static String dateForLate = "dateForLate";
	public static String year = "year";
	public static String month = "month";
	public static String minForLate = "minForLate";
	public static String timeForLeave = "timeForLeave";
	public static String typeForLeave = "typeForLeave";
	public static String remarkForLeave = "remarkForLeave";
	
	public static String typeForDailyCue = "typeForDailyCue";
	public static String staffForDailyCue = "staffForDailyCue";
	public static String telForDailyCue = "telForDailyCue";
	
	/**
	 * Brackets quote the year and month column names in SQLite; queries refer to the same columns
	 * unquoted. Values are matched as exact strings, so a month stored as "3" is not found by a
	 * query for "03".
	 */
	private static String RTPD_CREATE2 = "create table if not exists " + RTPD_NAME2
	+ "(" + staff_id + " text not null,"
	+ "["+ year +"]"+ " varchar(4)" + " NOT NULL,"
    + "["+ month +"]"+ " varchar(2)" + " NOT NULL, "
	+ days + " text not null, "
	+ times + " text not null)";		
	
	private static String RTPM_CREATE2 = "create table if not exists " + RTPM_NAME3
	+ "(" + staff_id + " text not null," 
	+ "["+ year +"]"+ " varchar(4)" + " NOT NULL,"
    + "["+ month +"]"+ " varchar(2)" + " NOT NULL, "
	+ dutyNameAndLeave + " text not null, "
	+ dutyTimeIn + " text not null, "
	+ dutyTimeInA + " text not null, "
	+ dutyTimeOut + " text not null, "
	+ dutyTimeOutA + " text not null)";
	
	private static String RLPDS_CREATE2 = "create table if not exists " + RLPDS_NAME2
	+ "(" + staff_id + " text not null,"
	+ "["+ year +"]"+ " varchar(4)" + " NOT NULL,"
	+ "["+ month +"]"+ " varchar(2)" + " NOT NULL,"
	+ dateForLate + " text not null, "
	+ minForLate + " text not null)";
	
	/**
	 * This table has no month column, so its rows are found by staff ID and year only.
	 */
	private static String RLPYS_CREATE2 = "create table if not exists " + RLPYS_NAME2
	+ "(" + staff_id + " text not null,"
	+ "["+ year +"]"+ " varchar(4)" + " NOT NULL,"
	+ timeForLeave + " text not null, "
	+ typeForLeave + " text not null, "
	+ remarkForLeave + " text not null)";
	
	/**
	 * This table has no staff or date column; find_RDQ returns all of its rows.
	 */
	private static String RDQ_CREATE = "create table if not exists " + RDQ
	+ "(" + typeForDailyCue + " text not null, "
	+ staffForDailyCue + " text not null, "
	+ telForDailyCue + " text not null)";

	
	
	private static String DATABASE_DROP_TABLE = "drop table if exists " + DATABASE_TABLE_PRODUCT_NAME;
	
	private SQLiteDatabase mdb;
	private NoteDbHelper mdbHelper;
	
	private class NoteDbHelper extends SQLiteOpenHelper{
		
		public NoteDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		/**
		 * Runs only when the database file is first created, and makes all six tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(RTPD_CREATE2);
			db.execSQL(RTPM_CREATE2);
			db.execSQL(RLPDS_CREATE2);
			db.execSQL(RLPYS_CREATE2);
			db.execSQL(RDQ_CREATE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops only the "report" table before calling onCreate, whose other statements then
			// skip the tables that already exist.
			db.execSQL(DATABASE_DROP_TABLE);
			onCreate(db);
		}
	}
	
	public reportDBAdapter(Context context)
	{
		// The lock covers only this constructor; each adapter instance still builds its own
		// helper.
		synchronized (reportDBAdapter.class) {
			
			mdbHelper = new NoteDbHelper(context, DATABASE_NAME, null,
					DATABASE_VERSION);
		}
	}
	
	/**
	 * If getWritableDatabase throws, the stack trace is printed and mdb keeps its earlier value,
	 * which is null on a first open. Returning this allows new reportDBAdapter(ctx).open().
	 */
	public synchronized reportDBAdapter open(){
		try{
			mdb = mdbHelper.getWritableDatabase();
			if(mdb == null)
			mdb = mdbHelper.getReadableDatabase();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return this;
	}
	/**
	 * Only checks that mdb is set; close() does not clear mdb, so this stays true after close.
	 */
	public boolean isOpen() {
		if (mdb != null) {
			return true;
		} else {
			return false;
		}
	}
	public synchronized void close()
	{
		// Throws NullPointerException if open never set mdb.
		mdb.close();
	}
	public void execSQL(String string)
	{
		// A null or empty statement is skipped without any error.
		if (string != null && !"".equals(string)) {
			mdb.execSQL(string);
		}
	}
    public int deleteAll()
    {
    	// A null where clause deletes every row; the return value is the number of rows removed.
    	return mdb.delete(DATABASE_TABLE_PRODUCT_NAME, null, null);
    }
    public Cursor findAll() {
		return mdb.query(DATABASE_TABLE_PRODUCT_NAME, new String[] {TABLE_NAME, TABLE_NUMBER, TABLE_DESCRIPTION },
				null, null, null, null, null);
	}
    public long insertData(String name,String number,String desc)
    {
    	ContentValues values = new ContentValues();
		values.put(TABLE_NAME, name);
		values.put(TABLE_NUMBER, number);
		values.put(TABLE_DESCRIPTION, desc);
		return mdb.insert(DATABASE_TABLE_PRODUCT_NAME, null, values);
    }
    //活動II report 資料讀取
    //RTPD2
    public int delete_RTPD(){
    	// Stays -1 if the delete throws, so -1 means failure and 0 means the table was empty.
    	int idelete=-1;
    	try{
    	idelete = mdb.delete(RTPD_NAME2, null, null);
    	}catch(Exception e){e.printStackTrace();}
    	return idelete;
    }
   
    /**
     * All three values must match exactly; the caller owns the returned cursor and must close it.
     */
    public Cursor find_RTPD_BY_ID(String sid,String _year,String _month) {
       return  mdb.query(RTPD_NAME2, new String[]{
                           days, times},
                            staff_id + "=?" + " and " + year + "=?"+ " and " + month + "=?",
       						new String[] { sid , _year , _month}, null, null, null, null);
    }
    /**
     * Every column is NOT NULL, so a null argument makes insert fail and return -1 instead of a
     * row ID.
     */
    public long insert_RTPD(String _sid,String _year,String _month,String _day,String _time){
    	 ContentValues values = new ContentValues();
 		values.put(staff_id, _sid);
 		values.put(year, _year);
 		values.put(month, _month);
 		values.put(days, _day);
 		values.put(times, _time);
 		return mdb.insert(RTPD_NAME2, null, values);
    }
    
    //RTPM3
    public int delete_RTPM(){
    	int idelete = -1;
    	try{
    	// Unlike the other deletes, this one checks for an unopened database and then returns -1.
    	if(mdb != null)
    	 idelete = mdb.delete(RTPM_NAME3, null, null);
    	}catch(Exception e){e.printStackTrace();}
        return idelete;
    }
    
    public Cursor find_RTPM_BY_ID(String sid,String _year,String _month) {
        return mdb.query(RTPM_NAME3, new String[] {
        		dutyNameAndLeave, dutyTimeIn, dutyTimeInA, dutyTimeOut, dutyTimeOutA},
        		staff_id + "=?" + " and " + year + "=?"+ " and " + month + "=?",
 						new String[] { sid, _year ,_month}, null, null, null, null);
    }
    
    public long insert_RTPM(String _sid,String _year,String _month,String _dutyNameAndLeave,
    		String _dutyTimeIn,String _dutyTimeInA,String _dutyTimeOut,String _dutyTimeOutA) {
		ContentValues values = new ContentValues();
		values.put(staff_id, _sid);
		values.put(year, _year);
		values.put(month, _month);
		values.put(dutyNameAndLeave, _dutyNameAndLeave);
		values.put(dutyTimeIn, _dutyTimeIn);
		values.put(dutyTimeInA, _dutyTimeInA);
		values.put(dutyTimeOut, _dutyTimeOut);
		values.put(dutyTimeOutA, _dutyTimeOutA);
		return mdb.insert(RTPM_NAME3, null, values);
	}
    
    //RLPDS2
    public int delete_RLPDS(){
    	// No null check or catch here, so this throws if open never set mdb.
    	return mdb.delete(RLPDS_NAME2, null, null);
    }
    public Cursor find_RLPDS_BY_ID(String sid,String _year,String _month) {
    	// Returns null rather than a cursor when open never set mdb, so callers must check for
    	// null.
    	return mdb != null ? mdb.query(RLPDS_NAME2, new String[] {year, month, dateForLate, minForLate},
    			staff_id + "=?" + " and " + year + "=?"+ " and " + month + "=?",
 						new String[] { sid,_year ,_month}, null, null, null, null) : null;
    }

    public long insert_RLPDS(String _sid,String _year,String _month,String _dateForLate, String _minForLate) {
		ContentValues values = new ContentValues();
		values.put(staff_id, _sid);
		values.put(year, _year);
		values.put(month, _month);
		values.put(dateForLate, _dateForLate);
		values.put(minForLate, _minForLate);
		return mdb.insert(RLPDS_NAME2, null, values);
	}
    
    //RLPYS2
    public int delete_RLPYS(){
    	return mdb.delete(RLPYS_NAME2, null, null);
    }
    public Cursor find_RPLYS_BY_ID(String sid,String _year) {
    	// Stays null if the query throws, for example when mdb is null.
    	Cursor c = null;
    	try{
    	c = mdb.query(RLPYS_NAME2, new String[]{
    						timeForLeave, typeForLeave, remarkForLeave},
    						 staff_id + "=? and " + year + "=?",
    						new String[]{sid,_year}
							, null, null, null, null);
    	}catch(Exception e){e.printStackTrace();}
		return c;
    }
    public long insert_RPLYS(String _sid,String _year,String _timeForLeave, String _typeForLeave,String _remarkForLeave) {
    	// Any exception, including a null mdb, leaves the result at -1.
    	long isert = -1;
    	try{
		ContentValues values = new ContentValues();
		values.put(staff_id, _sid);
		values.put(year, _year);
		values.put(timeForLeave, _timeForLeave);
		values.put(typeForLeave, _typeForLeave);
		values.put(remarkForLeave, _remarkForLeave);
		isert = mdb.insert(RLPYS_NAME2, null, values);
    	}catch(Exception e){e.printStackTrace();}
    	return isert;
	}
    
  //RDQ
    public int delete_RDQ(){
    	return mdb.delete(RDQ, null, null);
    }
    /**
     * No selection, so every row comes back in storage order.
     */
    public Cursor find_RDQ() {
        return mdb.query(RDQ, new String[] {
        		typeForDailyCue, staffForDailyCue, telForDailyCue},
        		null, null, null, null, null);
    }
    
    public long insert_RDQ(String _typeForDailyCue, String _staffForDailyCue, String _telForDailyCue) {
		ContentValues values = new ContentValues();
		values.put(typeForDailyCue, _typeForDailyCue);
		values.put(staffForDailyCue, _staffForDailyCue);
		values.put(telForDailyCue, _telForDailyCue);
		return mdb.insert(RDQ, null, values);
	}

}
