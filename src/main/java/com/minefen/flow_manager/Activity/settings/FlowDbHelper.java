/*
 * Builds the app's SQLite schema when SQLiteOpenHelper creates the database: a per-app table keyed
 * by package name, a totals table keyed by traffic type, and an unkeyed report table of dated
 * rows. Table names are read from string resources, so the constructor keeps the Context for
 * onCreate to use. A new database starts with zero-valued rows for traffic types 0 and 1 in both
 * the totals and report tables, and onUpgrade leaves existing tables untouched.
 */
package com.minefen.flow_manager.Activity.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minefen.flow_manager.R;

/***********************
 * 档该方法执行建表的时候，会判断表是否存在
 *
 */
public class FlowDbHelper extends SQLiteOpenHelper {

    private Context context;

    public FlowDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public void onCreate(SQLiteDatabase db) {
        String appTableName = context.getString(R.string.db_app);
        String catchTableName = context.getString(R.string.db_catch);
        String reportTableName = context.getString(R.string.db_report);
        String tSql = "create table if not exists " + appTableName
                + "(app_pk_name text PRIMARY KEY,app_name text, app_uid int , app_flow int , app_per_flow int)";
        db.execSQL(tSql);
        String tCatchSql = "create table if not exists " + catchTableName
                + "(traffic_type INTEGER PRIMARY KEY,traffic_flow int , per_flow int)";
        db.execSQL(tCatchSql);
        // traffic_type is the primary key of this table, so each type holds at most one row of
        // totals.
        tCatchSql = "insert into " + catchTableName + "(traffic_type,traffic_flow,per_flow) values(0,0,0)";
        db.execSQL(tCatchSql);
        tCatchSql = "insert into " + catchTableName + "(traffic_type,traffic_flow,per_flow) values(1,0,0)";
        db.execSQL(tCatchSql);
        tCatchSql = "create table if not exists " + reportTableName
                + "(traffic_type int ,traffic_flow int , per_flow int,rec_day DATE)";
        db.execSQL(tCatchSql);
        // date('now') stamps the row with the current UTC date as YYYY-MM-DD; report rows have no
        // key, so later rows for the same type can sit beside these.
        tCatchSql = "insert into " + reportTableName + "(traffic_type,traffic_flow,per_flow,rec_day) values(0,0,0,date('now'))";
        db.execSQL(tCatchSql);
        tCatchSql = "insert into " + reportTableName + "(traffic_type,traffic_flow,per_flow,rec_day) values(1,0,0,date('now'))";
        db.execSQL(tCatchSql);
    }

    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
