/*
 * Keeps a local SQLite store with two all-text tables: one for MR-wise billing rows and one for
 * messages sent from this device. open() must be called before any insert, query or delete,
 * because each of them uses the db field that only open() sets. Both insert methods pass their
 * arguments by position through insertRow, which pairs each value with the column at the same
 * index. The two getters read rows in rowid order and turn them into JSON arrays. deleteAll
 * empties only the billing table, so the outbox keeps its rows across reloads.
 */
package com.sqlite.cescip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local store: the SDO's MR-wise billing rows, loaded anew from the server, and the outbox of
 * messages sent from this device.
 */
public class DBMrWiseBilling {
	static final String DATABASE_NAME = "mrwisebilling.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE_BILLING = "MRWISEBILLING";
	static final String TABLE_OUTBOX = "OUTBOX";
	/**
	 * Index order is binding: insert's parameters are matched to these names one by one, so
	 * reordering this array without reordering the call in insert stores values under the wrong
	 * columns.
	 */
	static final String[] BILLING_COLUMNS = {"SECTION", "SDOCODE", "MRCODE", "TOBEBILLED", "BILLED", "UNBILLED", "TOBEBILLEDDAY", "BILLEDDAY", "UNBILLEDDAY", "MRNAME", "MRQUALIFICATION"};
	/**
	 * Matched by position to insertintoOutbox's parameters, so the mrarray argument lands in
	 * RECEIVER. getAllOutboxMessages also uses these names as its JSON keys.
	 */
	static final String[] OUTBOX_COLUMNS = {"SDOCODE", "SDOLOCATION", "SENDERNAME", "USERDESIGNATION", "RECEIVER", "MESSAGETITLE", "MESSAGEBODY"};
	DatabaseHelper dbHelper;
	/**
	 * Null until open() runs; any query, insert or delete before that throws NullPointerException.
	 */
	SQLiteDatabase db;

	public DBMrWiseBilling(Context context){
		dbHelper = new DatabaseHelper(context);
	}

	static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// The join puts " TEXT, " between names and the trailing " TEXT" types the last one,
			// e.g. "CREATE TABLE MRWISEBILLING (SECTION TEXT, SDOCODE TEXT, ... MRQUALIFICATION
			// TEXT)".
			db.execSQL("CREATE TABLE " + TABLE_BILLING + " (" + TextUtils.join(" TEXT, ", BILLING_COLUMNS) + " TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_OUTBOX + " (" + TextUtils.join(" TEXT, ", OUTBOX_COLUMNS) + " TEXT)");
		}

		/**
		 * Empty, so an existing store keeps its tables as they are when the version number is
		 * raised.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		}
	}

	/**
	 * The first call creates the file and runs onCreate. Returning this lets a caller chain it, as
	 * in new DBMrWiseBilling(context).open().
	 */
	public DBMrWiseBilling open(){
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close(){
		dbHelper.close();
	}

	public void deleteAll(){
		db.delete(TABLE_BILLING, null, null);
	}

	public long insert(String section, String sdocode, String mrcode, String tobebilled, String billed, String unbilled, String tobebilledday, String billedday, String unbilledday, String mrname, String mrqualification){
		return insertRow(TABLE_BILLING, BILLING_COLUMNS, section, sdocode, mrcode, tobebilled, billed, unbilled, tobebilledday, billedday, unbilledday, mrname, mrqualification);
	}

	public long insertintoOutbox(String sdocode, String sdolocation, String sendername, String userdesignation, String mrarray, String msgtitle, String msgbody){
		return insertRow(TABLE_OUTBOX, OUTBOX_COLUMNS, sdocode, sdolocation, sendername, userdesignation, mrarray, msgtitle, msgbody);
	}

	/**
	 * Runs over columns.length, so passing fewer values than columns throws
	 * ArrayIndexOutOfBoundsException, and extra values are ignored. Returns the new rowid, or -1
	 * if SQLite rejects the row.
	 */
	private long insertRow(String table, String[] columns, String... values){
		ContentValues row = new ContentValues();
		for(int i = 0;i<columns.length;i++){
			row.put(columns[i], values[i]);
		}
		return db.insert(table, null, row);
	}

	/**
	 * One {"name", "mrcode"} object per MR row, in the order loaded.
	 */
	public JSONArray getAllMRNamesMobiles() throws JSONException {
		JSONArray mrs = new JSONArray();
		// Ordering by rowid gives insertion order, which is the order the rows were loaded in.
		// Duplicate MRs are kept.
		Cursor cursor = db.query(TABLE_BILLING, new String[]{"MRNAME", "MRCODE"}, null, null, null, null, "rowid");
		while(cursor.moveToNext()){
			// A NULL column comes back as null, and JSONObject.put with null drops that key, so
			// such an MR's object lacks "name" or "mrcode".
			mrs.put(new JSONObject().put("name", cursor.getString(0)).put("mrcode", cursor.getString(1)));
		}
		cursor.close();
		return mrs;
	}

	/**
	 * Every sent message, oldest first, with the outbox's column names as keys.
	 */
	public JSONArray getAllOutboxMessages() throws JSONException {
		JSONArray messages = new JSONArray();
		Cursor cursor = db.query(TABLE_OUTBOX, OUTBOX_COLUMNS, null, null, null, null, "rowid");
		while(cursor.moveToNext()){
			JSONObject message = new JSONObject();
			for(int i = 0;i<OUTBOX_COLUMNS.length;i++){
				// Keys are the raw column names, e.g. "RECEIVER" and "MESSAGETITLE"; a NULL column
				// leaves its key out.
				message.put(OUTBOX_COLUMNS[i], cursor.getString(i));
			}
			messages.put(message);
		}
		cursor.close();
		return messages;
	}
}
