/*
 * Keeps the session values in an in-memory map that mirrors the session table. Reads come only
 * from that map, so values are visible only after session_GetAll() has loaded them. Payments are
 * written straight to the payments table and read back through a cursor that the caller owns.
 * Every method opens the helper's database on demand, so initialize() must have run before any of
 * them are used through db.
 */
package com.fennenex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennenex.tools.Functions;

import java.util.HashMap;

/**
 * The app's SQLite database: the session values (key/value) and the payments not yet confirmed
 * by the server. One instance, set by initialize() in db.
 */
public class Database extends SQLiteOpenHelper {
	private static final String TAG = "#DATABASE#";
	private static final String NOMBRE = "fmsscn.db";
	private static final int VERSION = 1;
	private static final String USER_ID = "user_id";
	
	/**
	 * Null until initialize() runs; later calls to initialize() keep the first instance.
	 */
	public static Database db;
	/**
	 * Cache of the session table, keyed like its rows; getVarSession reads only this map.
	 */
	private HashMap<String, String> session = new HashMap<String, String>();
	
	private Database(Context c) {
		super(c, NOMBRE, null, VERSION);
	}
	
	public static void initialize(Context c) {
		// The static instance outlives any one screen, so it keeps the application context rather
		// than the caller's.
		if(db == null) db = new Database(c.getApplicationContext());
	}
	
	@Override
	public void onCreate(SQLiteDatabase sdb) {
		// key is the primary key, so the table holds one row per key.
		sdb.execSQL("CREATE TABLE session (key TEXT PRIMARY KEY, value TEXT)");
		// enviado is 0 while a payment is not yet sent and 1 once setPagoEnviado(orderId, true)
		// marks it.
		sdb.execSQL("CREATE TABLE payments (orderId TEXT PRIMARY KEY, data TEXT, enviado INTEGER DEFAULT 0)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {
	}
	
	/*=======================
	 * SESSION
	 ========================*/
	
	/**
	 * Reads every session value from the table into memory.
	 */
	public void session_GetAll() {
		// Clearing first means keys no longer in the table do not linger in memory.
		session.clear();
		Cursor c = getReadableDatabase().query("session", new String[]{"key", "value"}, null, null, null, null, null);
		while(c.moveToNext()) session.put(c.getString(0), c.getString(1));
		c.close();
	}
	
	public void session_ClearExceptUserID() {
		getWritableDatabase().delete("session", "key <> ?", new String[]{USER_ID});
		// The user id is taken from memory, so if session_GetAll never ran the map ends up empty,
		// though the table row is kept.
		String userId = session.get(USER_ID);
		session.clear();
		if(userId != null) session.put(USER_ID, userId);
	}
	
	public String getVarSession(String key, String def) {
		String v = session.get(key);
		return v == null ? def : v;
	}
	
	/*=======================
	 * PAGOS
	 ========================*/
	
	/**
	 * Keeps a purchase as not sent until setPagoEnviado marks it.
	 */
	public void insertPago(String orderId, String data) {
		ContentValues cv = new ContentValues();
		cv.put("orderId", orderId);
		cv.put("data", data);
		cv.put("enviado", 0);
		// An orderId that is already stored is replaced: its data is overwritten and enviado goes
		// back to 0.
		getWritableDatabase().insertWithOnConflict("payments", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void setPagoEnviado(String orderId, boolean enviado) {
		ContentValues cv = new ContentValues();
		cv.put("enviado", enviado ? 1 : 0);
		// If no row has that orderId, nothing changes.
		getWritableDatabase().update("payments", cv, "orderId = ?", new String[]{orderId});
	}
	
	/**
	 * Columns data and orderId of the payments not sent.
	 */
	public Cursor queryAllPagosNotSent() {
		// The cursor is left open for the caller to close; the selection argument "0" picks the
		// rows not yet sent.
		return getReadableDatabase().query("payments", new String[]{"data", "orderId"}, "enviado = ?", new String[]{"0"}, null, null, null);
	}
	
	public void showTable(String tabla) {
		// Reads every column of every row of the named table, logs the dump, then closes the
		// cursor.
		Cursor c = getReadableDatabase().query(tabla, null, null, null, null, null, null);
		Functions.myLog(TAG, DatabaseUtils.dumpCursorToString(c));
		c.close();
	}
}
