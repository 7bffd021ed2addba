/*
 * Wraps one SQLite database holding login users, location fixes and messages. The constructor
 * opens it writable and creates any of the three tables missing from sqlite_master. Every method
 * that reads or writes a table first reopens db in the mode it asks for, so callers need not call
 * open. Times are stored as yyyy-MM-dd HH:mm:ss strings through the shared sdf, which lets range
 * queries and ORDER BY compare them as text.
 */
package com.telnonix.EVLocSys;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DBAdapter  
{
	static final String KEY_SN = "Sn";
	static final String KEY_LAT = "Lat";
	static final String KEY_LNG = "Lng";
	static final String KEY_TIME = "Time";
	static final String KEY_LOCTYPE = "LocType";
	static final String KEY_ROWID = "_id";
	
	static final String KEY_USERID = "UserId";
	static final String KEY_USER_NAME = "UserName";
	static final String KEY_PASSWORD = "Password";
	static final String KEY_PHONE = "Phone";
	static final String KEY_EMAIL = "Email";
	static final String KEY_IS_LOGIN = "IsLogin";
	
	static final String KEY_ID_MSG = "id";
	static final String KEY_SN_MSG = "EqtSn";
	static final String KEY_TIME_MSG = "Time";
	static final String KEY_TYPE_MSG = "Type";
	static final String KEY_CONTENT_MSG = "Content";
	static final String KEY_UNREAD_MSG = "Unread";
	
	static final String TAG = "DBAdapter";
	static final String DATABASE_NAME   = "APPLocationVersionBeta";
	static final String DATABASE_TABLE_USER = "LoginUserTable";
	static final String DATABASE_TABLE_LOCATION = "LocationTable";
	static final String DATABASE_TABLE_MESSAGE = "MessageTable";
	static final String DATABASE_TABLE_EQUIPMENT = "EquipmentTable"; // not use
	static final int    DATABASE_VERSION= 1;
	static final String DATABASE_CREATE_LoginUserTable ="create table " + DATABASE_TABLE_USER +"(_id integer primary key autoincrement," +
			KEY_USERID+" text not null, "+KEY_USER_NAME+" text not null, "+ KEY_PASSWORD+" text not null, "+
			KEY_PHONE+" text not null, "+KEY_EMAIL+" text not null, "+KEY_IS_LOGIN+" text not null);"; 
	static final String DATABASE_CREATE_LocationTable = "create table " + DATABASE_TABLE_LOCATION + "(_id integer primary key autoincrement," +
			KEY_SN + " varchar[32] not null, " + KEY_LAT + " float not null, " + KEY_LNG + " float not null, " + KEY_TIME + " timestamp not null, " + KEY_LOCTYPE + " integer not null);"; 
	static final String DATABASE_CREATE_MessageTable= "create table " + DATABASE_TABLE_MESSAGE + "(" + KEY_ID_MSG + " integer primary key autoincrement," +
			KEY_SN_MSG + " varchar[32] not null, " + KEY_TIME_MSG + " timestamp not null, " + KEY_TYPE_MSG + " int(2) not null, " + 
			KEY_CONTENT_MSG + " varchar[500] not null, " + KEY_UNREAD_MSG + " char[1] not null);"; 
	
	final Context context;
	/**
	 * Shared by all instances; its pattern must match what Timestamp.valueOf parses and must sort
	 * as text in time order, which this zero-padded, year-first pattern does.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Opens or creates the database file and runs onCreate or onUpgrade as the stored version
	 * requires.
	 */
	DatabaseHelper DBHelper;
	/**
	 * Replaced on each open call; close acts on whichever handle was opened last.
	 */
	SQLiteDatabase  db;
	
	public DBAdapter(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
		
		this.open(false);
		// Checks the table catalogue by name so that missing tables are also created on databases
		// that already exist, where onCreate does not run; an empty column array selects all
		// columns.
		Cursor cur = db.query("sqlite_master", new String[0], "name=" + "'" + DATABASE_TABLE_USER + "'" + " AND type='table'", null, null, null, null);
		if(cur != null)
		{
			if(!cur.moveToFirst())
				db.execSQL(DATABASE_CREATE_LoginUserTable);
			cur.close();
		}
		cur = db.query("sqlite_master", new String[0], "name=" + "'" + DATABASE_TABLE_LOCATION + "'" + " AND type='table'", null, null, null, null);
		if(cur != null)
		{
			if(!cur.moveToFirst())
				db.execSQL(DATABASE_CREATE_LocationTable);
			cur.close();
		}
		cur = db.query("sqlite_master", new String[0], "name=" + "'" + DATABASE_TABLE_MESSAGE + "'" + " AND type='table'", null, null, null, null);
		if(cur != null)
		{
			if(!cur.moveToFirst())
				db.execSQL(DATABASE_CREATE_MessageTable);
			cur.close();
		}
	}
	/**
	 * Throws SQLException when the database cannot be opened.
	 */
	public void open(boolean isReadable) throws SQLException
	{
		if(isReadable)
			db = DBHelper.getReadableDatabase();
		else
			db = DBHelper.getWritableDatabase();
	}
	
	public void close()
	{
		db.close();
	}
	
	// for LoginUserTable
	public long insert_LoginUserTable(String userId, String userName, String password, String phone, String email, String isLogin)
	{
		this.open(false);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USERID, userId);
		initialValues.put(KEY_USER_NAME, userName);
		initialValues.put(KEY_PASSWORD, password);
		initialValues.put(KEY_PHONE, phone);
		initialValues.put(KEY_EMAIL, email);
		initialValues.put(KEY_IS_LOGIN, isLogin);
		return db.insert(DATABASE_TABLE_USER, null, initialValues);
	}

	public boolean delete_LoginUserTable(String userName)
	{
		this.open(false);
		// Removes every row with this user name and returns true when at least one was removed.
		return db.delete(DATABASE_TABLE_USER, KEY_USER_NAME + "=?", new String[]{userName}) > 0;
	}

	public Cursor getAll_LoginUserTable()
	{
		this.open(true);
		return db.query(DATABASE_TABLE_USER, new String[0], null, null, null, null, null);
	}
	
	public Cursor getOne_LoginUserTable(String key, String value)
	{
		this.open(true);
		// key is placed into the SQL text as a column name and only value is bound. moveToFirst
		// returns false when nothing matched, so callers must check the cursor's count.
		Cursor mc = db.query(DATABASE_TABLE_USER, new String[0], key + "=?", new String[]{value}, null, null, null);
		if(mc != null)
			mc.moveToFirst();
		return mc;
	}
	
	public boolean update_LoginUserTable(String userName, String key, String value)
	{
		this.open(false);
		ContentValues initInfo = new ContentValues();
		initInfo.put(key, value);
		// Sets one column on every row with this user name; returns true if any row changed.
		return db.update(DATABASE_TABLE_USER, initInfo, KEY_USER_NAME + "=?", new String[]{userName}) > 0;
	}
	
	// for LocationTable
	public long insert_LocationTable(String sn, float lat, float lng, Timestamp time, int locType)
	{
		this.open(false);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SN, sn);
		initialValues.put(KEY_LAT, lat);
		initialValues.put(KEY_LNG, lng);
		// Stored as text in sdf's format so it compares correctly with the strings used in
		// getLocInfo_PreDay_LocationTable.
		initialValues.put(KEY_TIME, sdf.format(time.getTime()));
		initialValues.put(KEY_LOCTYPE, locType);
		return db.insert(DATABASE_TABLE_LOCATION, null, initialValues);
	}
	
	public Cursor getLocInfo_PreDay_LocationTable(String sn, String startTime)
	{
		this.open(true);
		// The window is a half-open 24 hours from startTime: a start at midnight covers up to, but
		// not including, midnight the next day. startTime must be in Timestamp.valueOf's format.
		long endTime_l = (Timestamp.valueOf(startTime)).getTime() + 24*60*60*1000;
		String endTime_s = sdf.format(endTime_l);
		String SQL = KEY_SN + "=? AND " + KEY_TIME + ">=? AND " + KEY_TIME + "<? ";
		String[] SELECTION_ARGS = new String[]{sn, startTime, endTime_s};
		Cursor mc = db.query(DATABASE_TABLE_LOCATION, new String[0], SQL, SELECTION_ARGS, null, null, null);
		if(mc != null)
			mc.moveToFirst();
		return mc;
	}
	
	// for MessageTable
	public long insert_MessageTable(String EqtSn, Timestamp time, int type, String content, String unread)
	{
		this.open(false);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SN_MSG, EqtSn);
		initialValues.put(KEY_TIME_MSG, sdf.format(time.getTime()));
		initialValues.put(KEY_TYPE_MSG, type);
		initialValues.put(KEY_CONTENT_MSG, content);
		initialValues.put(KEY_UNREAD_MSG, unread);
		return db.insert(DATABASE_TABLE_MESSAGE, null, initialValues);
	}
	
	public boolean delete_MessageTable(String time)
	{
		this.open(false);
		// Messages are identified by their time string, so all messages sharing that second are
		// deleted together.
		return db.delete(DATABASE_TABLE_MESSAGE, KEY_TIME_MSG + "=?", new String[]{time}) > 0;
	}
	
	public boolean update_MessageTable(String time, String key, String value)
	{
		this.open(false);
		ContentValues initInfo = new ContentValues();
		initInfo.put(key, value);
		// Matches by time string, as delete_MessageTable does; key is placed into the SQL as a
		// column name.
		return db.update(DATABASE_TABLE_MESSAGE, initInfo, KEY_TIME_MSG + "=?", new String[]{time}) > 0;
	}

	public Cursor getAll_MessageTable()
	{
		this.open(true);
		// Newest first, relying on the text form of times sorting in time order.
		String SQL = "select * from " + DATABASE_TABLE_MESSAGE + " ORDER BY " + KEY_TIME_MSG + " DESC";
		return db.rawQuery(SQL, null);
	}
	
	public boolean clearAll_MessageTable()
	{
		this.open(true);
		// Deletes every message; returns true if any existed.
		return db.delete(DATABASE_TABLE_MESSAGE, null, null) > 0;
	}
	
	public boolean clearRead_MessageTable()
	{
		this.open(true);
		// Removes rows whose Unread column equals 0 and leaves rows with other values; returns
		// true if any row was removed.
		return db.delete(DATABASE_TABLE_MESSAGE, KEY_UNREAD_MSG + " = 0", null) > 0;
	}
	
	// database helper
	public static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file is first created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_LoginUserTable);
			db.execSQL(DATABASE_CREATE_LocationTable);
			db.execSQL(DATABASE_CREATE_MessageTable);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all three tables and recreates them, losing their rows.
			Log.wtf(TAG, "Upgrading database from version " + oldVersion + "to "+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USER + ";");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LOCATION + ";");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGE + ";");
			onCreate(db);
		}
	}
}
