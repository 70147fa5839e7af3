/*
 * Creates the local SQLite schema. onCreate builds ten tables and seeds init_info with one row
 * (uid 0, isfirst 1). Any version change runs onUpgrade, which drops every table named in TABLES
 * and runs onCreate again, so stored rows are discarded on upgrade.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：登录信息、会话、消息、联系人与图片缓存
 */
public class SakSQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Must list every table onCreate makes; a table missing here would survive an upgrade, and the
	 * re-run onCreate would then fail with "table already exists".
	 */
	private static final String[] TABLES = { "login_info", "init_info", "session_list", "msg_list", "user_list",
			"temp_list", "face_img", "back_img", "news_img", "cache_img" };

	public SakSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table login_info(uid integer, loginName text, password text, userName text, sign text, menu text, img text, imgb text, areaId integer, areaName text, areaImg text, state integer, key text, city text, cityValue text)");
		db.execSQL("create table init_info(uid integer, isfirst integer)");
		db.execSQL("create table session_list(uid integer)");
		db.execSQL("create table msg_list(id integer primary key autoincrement, mid integer, uid integer, gid integer, msg text, fromType integer, msgType integer, img blob, time text, msgState integer, imgb blob)");
		// user_list and temp_list share this column list, so changing it changes both tables.
		String list = "(uid integer, userName text, sign text, menu text, img text, imgb text, type integer, remark text, guid integer)";
		db.execSQL("create table user_list" + list);
		db.execSQL("create table temp_list" + list);
		for (String t : new String[] { "face_img", "back_img", "news_img" }) {
			db.execSQL("create table " + t + "(uid integer, size text, img blob)");
		}
		db.execSQL("create table cache_img(url text, img blob)");
		// The seed row is written only at creation, and again after each upgrade through onCreate.
		db.execSQL("insert into init_info(uid, isfirst) values(?, ?)", new Object[] { 0, 1 });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String t : TABLES) {
			db.execSQL("drop table if exists " + t);
		}
		onCreate(db);
	}
}
