package com.example.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库的建表: 表和列取自DBHelper及各调用处的SQL
 */
public class SqliteHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	private static final String[] TABLES = {
			// 单词历史 WHelper
			"create table if not exists words(key_t text primary key, value_t text, type integer, updatetime integer)",
			// 用户资料, key_t为mid/user_id, value_t为资料json
			"create table if not exists profile(key_t text primary key, value_t text, updatetime text, type text, tid text)",
			"create table if not exists subtopic(key_t text primary key, value_t text, topicid text)",
			"create table if not exists pushmsg(id integer primary key, mid text, title text, extras text, createtime integer, status integer, rela_mid text, name text)",
			// 对练聊天记录和对练列表
			"create table if not exists chat(id integer primary key autoincrement, chatid text, mid text, extras text, createtime integer)",
			"create table if not exists duilian(id integer primary key autoincrement, chatid text, mid text, extras text, createtime integer)",
			"create table if not exists point(id integer primary key autoincrement, typeid integer, mid text, status integer, createtime integer)",
			// com.example.mmode.Msg 的String/int字段, msgid唯一以便replace into覆盖
			"create table if not exists com_example_mmode_Msg(id integer primary key autoincrement, msgid text unique, tow text, fromw text, type integer, keywords text, voiceurl text, status integer, topicid text, createtime text, duration integer, sessionid text, tomid text, frommid text)" };

	public SqliteHelper(Context context, String dbName) {
		super(context, dbName, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
