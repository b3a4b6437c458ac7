/*
 * Holds a single SQLiteOpenHelper for weiyu.db, created lazily from the application context, which
 * DBBase also uses for its connections. It also caches HTTP response bodies by URL in its own
 * table, each with a millisecond timestamp. insertHttpResult updates the row for a URL if one
 * exists and inserts one otherwise, and getHttpResult reads a body back.
 */
package com.zallarix.weiyu.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zallarix.weiyu.WyApplication;

public class DBHelper extends SQLiteOpenHelper{
    /**
     * Names of the response cache table and of its URL, body and time columns.
     */
    static final String tbl_response = "httpres_tbl";
    static final String field_url = "httpurl";
    static final String field_json = "resp";
    static final String field_date = "stime";

	public final static String LOG_TAG = "weiyu.DBHelper";
    public static final String DB_NAME = "weiyu.db";
    public static final int DB_VERSION = 1;
    private static DBHelper dbHelper;

    
	private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                     int version) {
        super(context, name, factory, version);
        Log.i(LOG_TAG, "DBHelper");
    }

    /**
     * On first use it opens the database once to run checkTables, so the cache table exists even
     * in a database created earlier, then closes that connection; later calls reopen it.
     */
    public static DBHelper getInstance()
    {
        if (dbHelper == null) {
            dbHelper = new DBHelper(WyApplication.getInstance(), DB_NAME, null, DB_VERSION);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            dbHelper.checkTables(sqLiteDatabase);
            sqLiteDatabase.close();
        }
        return dbHelper;
    }
    /**
     * Uses IF NOT EXISTS so it can run on every start; the index on httpurl serves the lookups by
     * URL.
     */
    void checkTables(SQLiteDatabase database) {

        String sqlString = "create table if not exists " + tbl_response + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                field_url + " varchar," + field_json + " text,"+field_date+" long)";
        database.execSQL(sqlString);
        String indexsql = String.format("create index if not exists ind_url on %s(%s)", tbl_response, field_url);
        database.execSQL(indexsql);
    }

	@Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(LOG_TAG, DB_NAME + " onCreate");
        checkTables(db);
    }

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the versions; no schema change is applied.
        Log.i(LOG_TAG, DB_NAME + " onUpgrade oldVersion==" + oldVersion + ",newVersion===" + newVersion);
    }

	@Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.i(LOG_TAG, DB_NAME + " onOpen");
    }

    /**
     * Synchronized so that the lookup and the following update or insert for one URL run together
     * among the synchronized methods; the database is closed afterwards.
     */
    public synchronized void insertHttpResult(String httpurl, String jsonString) {

        SQLiteDatabase database = getWritableDatabase();
        String sqlString = String.format("select %s from %s where %s=?", field_json, tbl_response, field_url);
        Cursor cursor = database.rawQuery(sqlString, new String[]{httpurl});

        if (cursor.moveToFirst()) {
            UpdateResp(database, httpurl, jsonString);
        } else {
            createResp(database, httpurl, jsonString);
        }
        cursor.close();

        database.close();

    }

    private void UpdateResp(SQLiteDatabase db, String httpurl, String jsonString) {

        ContentValues cv = new ContentValues();
        cv.put(field_json, jsonString);
        // stime holds milliseconds since the epoch at the time of the write.
        cv.put(field_date, System.currentTimeMillis());
        db.update(tbl_response, cv, field_url + "=?", new String[]{httpurl});

    }

    private void createResp(SQLiteDatabase db, String url, String json) {

        ContentValues cv = new ContentValues();
        cv.put(field_url, url);
        cv.put(field_json, json);
        cv.put(field_date, System.currentTimeMillis());
        db.insert(tbl_response, null, cv);

    }

    /**
     * Always closes the database after the read.
     */
    public String getHttpResult(String url)
    {
        return getHttpResult(url,true);

    }
    /**
     * Returns the body from the first matching row, or "" if the URL has no cached row.
     */
    private synchronized String getHttpResult(String url, boolean close) {
        String retValue = "";
        SQLiteDatabase database = getReadableDatabase();
        String sqlString = String.format("select %s from %s where %s=?", field_json, tbl_response, field_url);
        Cursor cursor = database.rawQuery(sqlString, new String[]{url});
        if (cursor.moveToFirst()) {
            retValue = cursor.getString(0);
        }
        cursor.close();
        if (close) database.close();
        return retValue;
    }

}
