/*
 * Stores timing runs in a local SQLite database named carspeed and reads them back. A fresh
 * database gets four run tables (speed0100, speed0400, speedmax, blackbox). Each version step in
 * onUpgrade adds what that version needs, and at version 2 that is the one-row conf table. Runs
 * are recorded through one insert method per table plus update methods keyed by _id or starttime.
 * Screens read rows back through select.
 */
package nowto.car;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class speedsql extends SQLiteOpenHelper {
	private static final String DATABASE_NAME ="carspeed";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
	 * step belongs in onUpgrade, guarded by its oldVersion check.
	 */
	private static final int DATABASE_VERSION = 2;
	
	public speedsql(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// For speed0100 the time, lat, lon and alt columns are TEXT because the viewer splits each
		// one on commas into a list of samples.
		db.execSQL("CREATE TABLE speed0100 (_id INTEGER primary key autoincrement , starttime LONG , sec DOUBLE , time TEXT  , lat TEXT , lon TEXT , alt TEXT );");
		db.execSQL("CREATE TABLE speed0400 (_id INTEGER primary key autoincrement , starttime LONG , sec DOUBLE , time TEXT  , speed TEXT , hp TEXT, lat TEXT , lon TEXT , alt TEXT );");
		db.execSQL("CREATE TABLE speedmax  (_id INTEGER primary key autoincrement , starttime LONG , speedmax FLOAT , endtime LONG , tdis DOUBLE ,startlat TEXT , startlon TEXT , startalt TEXT , endlat TEXT , endlon TEXT , endalt TEXT);");
		db.execSQL("CREATE TABLE blackbox  (_id INTEGER primary key autoincrement , starttime LONG , sec DOUBLE , time TEXT  , speed TEXT  ,lat TEXT , lon TEXT , alt TEXT );");
		// A fresh database is built as version 1 and then run through the same upgrade steps, so
		// new installs and upgraded installs both end up with the conf table and its row.
		onUpgrade(db, 1, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//版本 2: confupdate 寫入的設定, 一筆 (_id 1)
		if (oldVersion < 2) {
			db.execSQL("CREATE TABLE conf  (_id INTEGER primary key autoincrement , gpsup TEXT , gpsm TEXT , carweight TEXT , otherweight TEXT );");
			db.execSQL("INSERT INTO conf (_id) VALUES (1);");
		}
	}
	/**
	 * Passes every argument straight to SQLiteDatabase.query. A null column list returns all
	 * columns in table order, which view0100 depends on when it reads columns by index. The caller
	 * owns the cursor and must close it.
	 */
	public Cursor select( String TABLE_NAME , String[] selectArh  , String term , String[] termArh , String group , String hav , String order , String limit) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, selectArh, term, termArh, group, hav, order, limit);
		return cursor;
	}
	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails. The key "startTime" still
	 * fills the starttime column because SQLite column names are case-insensitive.
	 */
	public long speed0100(Long startTime,Double sec0100,String time,String lat,String lon,String alt){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("startTime", startTime);
		cv.put("sec", sec0100);
		cv.put("time", time);
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("alt", alt);
		long row = db.insert("speed0100", null, cv);
		return row;
	}
	/**
	 * The speedhp argument is stored in the hp column, and the other keys match the speed0400
	 * columns one to one.
	 */
	public long speed0400(long starttime,double sec,String time,String speed,String speedhp,String lat,String lon,String alt) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("starttime", starttime);
		cv.put("sec", sec);
		cv.put("time", time);
		cv.put("speed", speed);
		cv.put("hp", speedhp);
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("alt", alt);
	
	
		long row = db.insert("speed0400", null, cv);
		return row;
	}
	/**
	 * Creates a run row that holds only the start data. The end position, top speed and end time
	 * stay null until speedmaxupdate finds this row by the same starttime, so this insert must
	 * happen first.
	 */
	public long speedmax(double starttime,double tdis,String lat0100,String lon0100,String alt0100){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("starttime", starttime);
		cv.put("tdis", tdis);
		cv.put("startlat", lat0100);
		cv.put("startlon", lon0100);
		cv.put("startalt", alt0100);
		long row = db.insert("speedmax", null, cv);
		return row;
	}
	public long blackbox(Long startTime,long sec,String time,String speed,String lat,String lon,String alt){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("startTime",startTime);
		cv.put("sec", sec);
		cv.put("time", time);
		cv.put("speed", speed);
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("alt", alt);
		long row = db.insert("blackbox", null, cv);
		return row;
	}
	/**
	 * Changes every speedmax row whose starttime matches the given value, bound as Double.toString
	 * text. If no row matches, nothing changes.
	 */
	public void speedmaxupdate(double starttime,double endtime,float speedmax,double tdis,String endlat,String endlon,String endalt){
		SQLiteDatabase db = getWritableDatabase();
		String where = "starttime = ?";
		String[] whereValue ={Double.toString(starttime)};
		ContentValues cv = new ContentValues();
		cv.put("endtime", endtime);
		cv.put("speedmax", speedmax);
		cv.put("tdis", tdis);
		cv.put("endlat", endlat);
		cv.put("endlon", endlon);
		cv.put("endalt", endalt);
		db.update("speedmax", cv, where, whereValue);
	}
	/**
	 * Overwrites the recorded values of the single blackbox row with this _id. starttime is left
	 * as it was.
	 */
	public void blackboxupdate(int id,String sec,String time,String speed,String lat,String lon,String alt){
		SQLiteDatabase db = getWritableDatabase();
		String where = "_id = ?";
		String[] whereValue = {Integer.toString(id)};
		ContentValues cv = new ContentValues();

		cv.put("sec", sec);
		cv.put("time", time);
		cv.put("speed", speed);
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("alt", alt);
		db.update("blackbox", cv, where, whereValue);
	}
	/**
	 * Only the row with _id 1 exists, and onUpgrade creates it. Any other id matches no row and
	 * changes nothing.
	 */
	public void confupdate(int id,String gpsup,String gpsm,String carweight,String otherweight){
			SQLiteDatabase db = getWritableDatabase();
			String where = "_id = ?";
			String[] whereValue = {Integer.toString(id)};
			ContentValues cv = new ContentValues();
			cv.put("gpsup", gpsup);
			cv.put("gpsm", gpsm);
			cv.put("carweight", carweight);
			cv.put("otherweight", otherweight);
			db.update("conf", cv, where, whereValue);
	}
	/**
	 * Removes the row whose _id equals id from the named table, and does nothing if no row
	 * matches.
	 */
	public void delete( String TABLE_NAME ,String id) {
		SQLiteDatabase db = getWritableDatabase();
		String where = "_id = ?";
		String[] whereValue ={id};
		db.delete(TABLE_NAME, where, whereValue);
	}
	
	/**
	 * Holds the column name shared by the time-series tables.
	 */
	final static public String FIELD_TEXT = "time";
}
