/*
 * Wraps one SQLite database reached through a SqliteHelper and offers single-statement writes,
 * batch writes and queries over it. Most write methods fetch a writable database into the shared
 * db field, run one statement, close it in finally and report any exception as false rather than
 * throwing. Batch methods compile one statement and run it once per row inside a transaction.
 * Queries turn rows into Msg objects by reflection on field names, or into column-name-to-string
 * maps; the chat and duilian readers then turn those maps into JsonObjects by adding row columns
 * to the parsed extras JSON. Every method reassigns the db field, so overlapping calls on one
 * instance share it.
 */
package com.example.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.example.mmode.Msg;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBHelper {
	/**
	 * Log tag used by executeStringArgs and replaceProfiles.
	 */
	String TAG = DBHelper.class.getSimpleName();
	private static final int VERSION = 1;
	private static final String DatabaseName = "mydb";
	/**
	 * Matches the name replaceMessage and queryObjList derive at runtime: com.example.mmode.Msg
	 * with dots replaced by underscores gives com_example_mmode_Msg.
	 */
	public static final String MSG_TABLE_NAME = "com_example_mmode_Msg";

	/**
	 * Created once in the constructor; every method asks it for a readable or writable database
	 * when it runs.
	 */
	private SqliteHelper helper;
	/**
	 * 数据库对象
	 */
	private SQLiteDatabase db;
	private Context context;

	/**
	 * 
	 * @param _context
	 *            上下文
	 */
	public DBHelper(Context _context) {
		context = _context;
		// No database is opened here; the first method call does that through the helper.
		helper = new SqliteHelper(context, DatabaseName);
	}

	/**
	 * 插入对象到数据库
	 * 
	 * @param obj
	 */
	public boolean insertObject(Object obj) {
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// The SQL text and its bind values both come from Utils and are built from the same
			// object, so their placeholder order has to agree.
			String str_insert = Utils.insetObj(obj);
			db.execSQL(str_insert, Utils.sqlArgs(obj, null));
		} catch (Exception e) {
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * 插入对象到数据库，仅限于Msg对象
	 * 
	 * @param message
	 */
	public boolean replaceMessage(com.example.mmode.Msg message) {
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// The table name is the class name with dots turned into underscores, the same value
			// as MSG_TABLE_NAME.
			String tablename = message.getClass().getName().replace(".", "_");
			// SQLite's replace into deletes any existing row that conflicts on a unique key and
			// inserts this one, so storing the same message again overwrites it instead of
			// failing.
			String string = "replace into " + tablename
					+ "(msgid,tow,fromw,type,keywords,voiceurl,status,topicid,createtime,duration,sessionid,tomid,frommid) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

			// Positions must match the column list above one for one; adding a column needs a
			// name, a ? and an entry here.
			Object[] objects = new Object[] { message.getMsgid(),
					message.getTow(), message.getFromw(), message.getType(),
					message.getKeywords(), message.getVoiceurl(),
					message.getStatus(), message.getTopicid(),
					message.getCreatetime(), message.getDuration(),
					message.getSessionid(), message.getTomid(),
					message.getFrommid() };
			db.execSQL(string, objects);
		} catch (Exception e) {
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * 操作推送过来的消息，仅限于PushMsg对象
	 * 
	 * @param contentValues
	 */
	public void replacePushMsg(ContentValues contentValues) {
		// Goes through replace, which does not close the database afterwards.
		replace(contentValues, "pushmsg");
	}

	/**
	 * 操作推送过来的消息列表
	 * 
	 * @param contentValues
	 * @return
	 */
	public boolean replacePushMsgList(List<ContentValues> contentValues) {
		boolean result = true;
		try {
			// Every ContentValues must hold all eight keys: get on a missing key returns null,
			// toString throws, and the whole batch is rolled back with false returned.
			String string = "replace into pushmsg(id,mid,title,extras,createtime,status,rela_mid,name) "
					+ "values (?,?,?,?,?,?,?,?)";
			db = helper.getWritableDatabase();
			// Rows commit together; if the loop throws before setTransactionSuccessful,
			// endTransaction rolls back every row already executed.
			db.beginTransaction();
			try {
			// Compiled once and reused for each row; clearBindings resets the parameters before
			// the next row is bound.
			SQLiteStatement statement = db.compileStatement(string);
			for (int i = 0; i < contentValues.size(); i++) {
				ContentValues mContentValue = contentValues.get(i);
				// All values are bound as text; the column's type affinity decides how SQLite
				// stores them.
				statement.bindString(1, mContentValue.get("id").toString());
				statement.bindString(2, mContentValue.get("mid").toString());
				statement.bindString(3, mContentValue.get("title").toString());
				statement.bindString(4, mContentValue.get("extras").toString());
				statement.bindString(5, mContentValue.get("createtime")
						.toString());
				statement
						.bindString(6, mContentValue.get("status").toString());
				statement.bindString(7,
						mContentValue.get("rela_mid").toString());
				statement.bindString(8, mContentValue.get("name").toString());

				statement.execute();
				statement.clearBindings();
			}

			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * 向数据库插入数据
	 * 
	 * @param contentValues
	 * @return boolean
	 */
	protected boolean replace(ContentValues contentValues, String tablename) {
		db = helper.getWritableDatabase();
		// SQLiteDatabase.replace uses the ContentValues keys as column names; this method returns
		// true whatever replace returns.
		db.replace(tablename, null, contentValues);
		return true;
	}

	/**
	 * 插入对象到数据库
	 * 
	 * @param obj
	 */
	public boolean insertDistinctObject(Object obj) {
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// Both the statement and its arguments are built with "id" passed in, so they treat
			// that column the same way.
			String str_insert = Utils.insertDistinctObj(obj, "id");
			db.execSQL(str_insert, Utils.sqlArgs(obj, "id"));
		} catch (Exception e) {
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * 执行raw string
	 * 
	 * @param string
	 * @return
	 */
	public boolean executeString(String string) {
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// The string runs exactly as given with no bind arguments; it is logged only after it
			// succeeds, and failures are logged in the catch.
			db.execSQL(string);
			InfoPrinter.printLog("executeString:" + string);
		} catch (Exception e) {
			InfoPrinter.printLog("executeStringException:" + e.toString());
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * execute string with args,prepare string
	 * 
	 * @param string
	 * @param args
	 * @return
	 */
	public boolean executeStringArgs(String string, Object[] args) {
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// args are bound in order to the ? placeholders in string.
			db.execSQL(string, args);

		} catch (Exception e) {
			Log.i(TAG, e.toString());
			result = false;
		} finally {
			if (db != null) {
				db.close();
			}

		}
		return result;
	}

	/**
	 * replace a profile row, using args
	 * 
	 * @param key_t
	 * @param value_t
	 * @param type
	 * @param updatetime
	 * @param tid
	 * @return
	 */
	public boolean replaceProfiles(String key_t, String value_t, String type,
			String updatetime, String tid) {
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// Note the order: updatetime is bound before type here, unlike the method's parameter
			// order.
			String sqlString = "replace into profile (key_t,value_t,updatetime,type,tid) values(?,?,?,?,?)";
			Object[] args = { key_t, value_t, updatetime, type, tid };
			db.execSQL(sqlString, args);

		} catch (Exception e) {
			Log.i(TAG, e.toString());
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * update whose 'cond = ?'
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public boolean update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// true only means no exception occurred; a where clause that matches no row still
			// returns true.
			db.update(table, values, whereClause, whereArgs);

		} catch (Exception e) {
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * 查询对象
	 * 
	 * @param obj
	 * @param objparams
	 * @return
	 */
	public List<Msg> queryObjList(Object obj,
			HashMap<String, String> objparams, boolean isDistinct) {
		// objparams keys read: selection, args, groupby, having, orderby and limit. Any may be
		// absent; limit is used only in the distinct branch.
		Cursor cursor;
		db = helper.getReadableDatabase();
		List<Msg> list = new ArrayList<Msg>();
		Msg msg = null;

		// 获取表名
		String tablename = obj.getClass().getName().replace(".", "_");
		// columns[i] names the field that cursor column i is read into, so both come from this one
		// array.
		String[] columns = getObjectFields(obj);
		String[] args = null;
		if (objparams.get("args") != null) {
			// Bind values are split on commas, so a single value cannot contain one; "5,abc"
			// becomes {"5", "abc"}.
			args = objparams.get("args").split(",");
		}

		if (isDistinct) {
			cursor = db.query(isDistinct, tablename, columns,
					objparams.get("selection"), args,
					objparams.get("groupby"), objparams.get("having"),
					objparams.get("orderby"), objparams.get("limit"));
		} else {
			cursor = db.query(tablename, columns, objparams.get("selection"),
					args, objparams.get("groupby"), objparams.get("having"),
					objparams.get("orderby"));
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// A fresh Msg per row. Each column is read from obj's class by name and written to
				// the same-named field of msg.
				if (obj instanceof Msg) {
					msg = new Msg();
				}
				for (int i = 0; i < columns.length; i++) {
					try {
						Field field = obj.getClass().getDeclaredField(
								columns[i]);
						field.setAccessible(true);

						Field field_my = msg.getClass().getDeclaredField(
								columns[i]);
						field_my.setAccessible(true);

						// String fields take getString; every other listed field is int by
						// getObjectFields, so it takes getInt.
						if (field.getGenericType().toString()
								.equals("class java.lang.String")) {
							field_my.set(msg, cursor.getString(i));
						} else {
							field_my.setInt(msg, cursor.getInt(i));
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				list.add(msg);
			}
			cursor.close();
		} else {
			return list;
		}

		return list;
	}

	/**
	 * 获得对应对象的属性名,是String跟int型的
	 * 
	 * @param obj
	 * @return String[] 返回对应的属性名
	 */
	public static String[] getObjectFields(Object obj) {

		// Only fields whose generic type is exactly String or primitive int are kept; for fields
		// String a, int b, long c the result is {"a", "b"}.
		Field[] f = obj.getClass().getDeclaredFields();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < f.length; i++) {
			String type = f[i].getGenericType().toString();

			if (type.equals("class java.lang.String") || type.equals("int")) {
				sb.append(f[i].getName() + ",");
			}
		}
		// Cuts at the last comma to drop the trailing one. With no qualifying field, lastIndexOf
		// gives -1 and substring throws StringIndexOutOfBoundsException.
		return sb.substring(0, sb.lastIndexOf(",")).split(",");
	}

	/**
	 * get String ,from corresponding key_t,in table
	 * 
	 * @param tablename
	 * @param key
	 * @return
	 */
	public String queryStringFromKeyValue(String tablename, String key) {
		Cursor c;
		String valueString = "";
		db = helper.getReadableDatabase();
		try {
			// All columns are selected, and the value is read from column index 1, so the table's
			// second column has to hold the value.
			c = db.query(tablename, null, "key_t=?",
					new String[] { String.valueOf(key) }, null, null, null);
			// If several rows match, the last one read wins; with none the result stays "".
			while (c.moveToNext()) {
				valueString = c.getString(1);
			}
			c.close();
			return valueString;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valueString;
	}

	/**
	 * update Message mp3 urls
	 * 
	 * @param voiceurl
	 * @param msgid
	 * @return
	 */
	public boolean updateMsgURLs(String voiceurl, String msgid) {
		ContentValues values = new ContentValues();
		// Storing the new voice URL also sets status to 1 for the row with this msgid.
		values.put("voiceurl", voiceurl);
		values.put("status", 1);
		String[] args = { msgid };
		String whereCla = "msgid = ?";
		return update(Utils.getTableNameByObject(new Msg()), values, whereCla,
				args);
	}

	public boolean updateMsgStatus(String msgid, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		String[] args = { msgid };
		String whereCla = "msgid = ?";
		System.out.println("update msgstatus:" + status);
		return update(Utils.getTableNameByObject(new Msg()), values, whereCla,
				args);
	}

	/**
	 * insert key-value to table,use strings
	 * 
	 * @param tablename
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean insertKeyValue(String tablename, String key, String value) {
		// The table needs key_t and value_t columns; an existing row with a conflicting unique key
		// is replaced.
		String string = "replace into " + tablename
				+ "( key_t,value_t) values (?,?)";
		return executeStringArgs(string, new Object[] { key, value });
	}

	/**
	 * insert vlaues by prepare statement
	 * 
	 * @param insertstring
	 * @param params
	 * @return
	 */
	public boolean insertWithPrepare(String insertstring, Object[] params) {
		return executeStringArgs(insertstring, params);
	}

	/**
	 * delete key_t from table
	 * 
	 * @param tablename
	 * @param key
	 * @return
	 */
	public boolean deleteKeyValue(String tablename, String key) {
		// The key is bound as a parameter, but tablename is concatenated into the SQL.
		String string = "delete from " + tablename + " where key_t = ?";
		boolean result = executeStringArgs(string,
				new Object[] { String.valueOf(key) });
		return result;
	}

	/**
	 * rawQuery and output a List
	 * 
	 * @param querystring
	 * @param querytitle
	 * @return
	 */
	public List<HashMap<String, String>> rawQueryList(String querystring,
			String[] querytitle) {
		// querytitle holds the selection arguments for the ? placeholders, not column titles.
		// Every value is read as a string and keyed by column name; an exception returns the rows
		// collected so far, possibly none.
		List<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

		try {
			db = helper.getReadableDatabase();
			Cursor cursor = db.rawQuery(querystring, querytitle);

			while (cursor != null && cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();

				String[] columns = cursor.getColumnNames();

				for (int i = 0; i < columns.length; i++) {
					map.put(columns[i], cursor.getString(i));
				}
				mList.add(map);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		return mList;
	}

	/**
	 * rawQuery and output an object
	 * 
	 * @param querystring
	 * @param querytitle
	 * @return
	 */
	public HashMap<String, String> rawQueryObject(String querystring,
			String[] querytitle) {

		// Only the first row is returned; with no rows the map is empty.
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			db = helper.getReadableDatabase();
			Cursor cursor = db.rawQuery(querystring, querytitle);

			while (cursor != null && cursor.moveToNext()) {
				String[] columns = cursor.getColumnNames();

				for (int i = 0; i < columns.length; i++) {
					map.put(columns[i], cursor.getString(i));

				}
				// Closed before the early return, because the code after the loop is not reached
				// in that case.
				cursor.close();
				return map;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		return map;
	}

	/**
	 * 把list对象逐条插入DB，使用prepare
	 * 
	 * @param contentValues
	 * @param prepareString
	 * @param subtopicTitleseame
	 *            当插入list的数据来源是一个二维表格，元素是hashmap的时候，需要把对应数据表的某一列，插入，应该把该列的列名传入。
	 * @return
	 */
	public boolean replaceListKVInto(List<ContentValues> contentValues,
			String prepareString, String subtopicTitleseame) {
		// prepareString must bind key_t as parameter 1 and value_t as parameter 2. It binds a
		// parameter 3 only when subtopicTitleseame names a column in each map. The result is
		// false when an error occurs.
		String string = prepareString;
		boolean result = true;
		try {
			db = helper.getWritableDatabase();
			// One transaction for the whole list, so a failure on any row rolls back all rows.
			db.beginTransaction();
			try {
			SQLiteStatement statement = db.compileStatement(string);
			for (int i = 0; i < contentValues.size(); i++) {
				ContentValues mContentValue = contentValues.get(i);
				statement.bindString(1, mContentValue.get("key_t").toString());
				statement.bindString(2, mContentValue.get("value_t").toString());

				// 当插入list的数据来源是一个二维表格，元素是hashmap的时候，需要把对应数据表的某一列，插入，应该把该列的列名传入。
				if (subtopicTitleseame != null) {
					statement.bindString(3,
							mContentValue.get(subtopicTitleseame).toString());
				}

				statement.execute();
				statement.clearBindings();
			}

			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * execute batch execute profiles
	 * 
	 * @param contentValues
	 * @param string
	 * @param tname
	 * @return
	 */
	public boolean replaceListProfilesInto(
			List<ContentValues> contentValues, String string, String tname) {
		boolean result = true;
		// Nothing is caught here: an exception from opening, binding or executing reaches the
		// caller, after endTransaction rolls back. When the method returns, the value is always
		// true.
		db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
		SQLiteStatement statement = db.compileStatement(string);
		for (int i = 0; i < contentValues.size(); i++) {
			ContentValues mContentValue = contentValues.get(i);
			// string must list its five placeholders as key_t, value_t, type, updatetime, tid, in
			// that order.
			statement.bindString(1, mContentValue.get("key_t").toString());
			statement.bindString(2, mContentValue.get("value_t").toString());
			statement.bindString(3, mContentValue.get("type").toString());
			statement.bindString(4, mContentValue.get("updatetime").toString());
			statement.bindString(5, mContentValue.get("tid").toString());

			statement.execute();
			statement.clearBindings();
		}

		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * get subtopic titles in subtopic table
	 * 
	 * @return
	 */
	public HashMap<String, String> getSubtopicTitles() {
		db = helper.getReadableDatabase();
		HashMap<String, String> map = new HashMap<String, String>();

		// Each value_t should be JSON. Rows whose JSON is not an object with a title are skipped;
		// for example {"title":"Intro"} maps the row's key_t to "Intro". Text that is not valid
		// JSON makes parse throw out of the method after the cursor is closed.
		Cursor cursor = db.rawQuery("select key_t,value_t from subtopic ", null);
		String keyString;
		String jsonString;

		JsonParser parser = new JsonParser();
		try {
		while (cursor != null && cursor.moveToNext()) {
			keyString = cursor.getString(0);
			jsonString = cursor.getString(1);

			JsonElement el = parser.parse(jsonString);
			if (el.isJsonObject() && el.getAsJsonObject().has("title")) {
				map.put(keyString, el.getAsJsonObject().get("title")
						.getAsString());
			}
		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * insert a point typeid
	 * 
	 * @param typeid
	 * @param mid
	 * @return
	 */
	public boolean insertPointTypeId(int typeid, String mid) {
		String sql = "insert into point(typeid,mid,status,createtime) values (?,?,?,?)";
		// New points start with status 0 and a createtime in epoch milliseconds.
		Object[] params = { typeid, mid, 0, System.currentTimeMillis() };
		return insertWithPrepare(sql, params);

	}

	/**
	 * insert a chat
	 * 
	 * @param chatid
	 * @param mid
	 * @param extras
	 * @param createtime
	 */
	public void insertChat(String chatid, String mid, String extras,
			long createtime) {
		String sql = "insert into chat(chatid,mid,extras,createtime) values(?,?,?,?)";
		// Whether the insert succeeded is not passed back to the caller.
		insertWithPrepare(sql, new Object[] { chatid, mid, extras, createtime });
	}

	/**
	 * insert a duilian
	 */
	public void InsertDuilian(String chatid, String mid, String extras,
			long createtime) {
		String sql = "insert into duilian(chatid,mid,extras,createtime) values(?,?,?,?)";
		insertWithPrepare(sql, new Object[] { chatid, mid, extras, createtime });
	}

	/**
	 * get chats
	 */
	public List<JsonObject> getChats(String chatid) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		// Oldest message first. Each row's extras JSON gets mid, chatid and createtime added as
		// strings, replacing any same-named members in extras.
		String querySql = "select * from chat where chatid = ? order by createtime asc";
		String[] array = { chatid };
		List<HashMap<String, String>> mapslist = rawQueryList(querySql, array);

		HashMap<String, String> objMap;
		for (int i = 0; i < mapslist.size(); i++) {
			objMap = mapslist.get(i);
			JsonParseUtils jsonParseUtils = new JsonParseUtils(
					objMap.get("extras"));
			JsonObject obj = jsonParseUtils.getJsonObject();
			obj.addProperty("mid", objMap.get("mid"));
			obj.addProperty("chatid", objMap.get("chatid"));
			obj.addProperty("createtime", objMap.get("createtime"));

			list.add(obj);
		}

		return list;

	}

	/**
	 * get SubDuilian
	 */
	public List<JsonObject> getSubDuilianList(String mid) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		// Newest first; the same JSON merge as getChats.
		String querySql = "select * from duilian where mid = ? order by createtime desc";
		String[] array = { mid };
		List<HashMap<String, String>> mapslist = rawQueryList(querySql, array);

		HashMap<String, String> objMap;
		for (int i = 0; i < mapslist.size(); i++) {
			objMap = mapslist.get(i);
			JsonParseUtils jsonParseUtils = new JsonParseUtils(
					objMap.get("extras"));
			JsonObject obj = jsonParseUtils.getJsonObject();
			obj.addProperty("mid", objMap.get("mid"));
			obj.addProperty("chatid", objMap.get("chatid"));
			obj.addProperty("createtime", objMap.get("createtime"));

			list.add(obj);
		}

		return list;

	}

	/**
	 * get duilian objects
	 */
	public List<JsonObject> getDuilianList(String createtime) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		// One row per mid with its row count. In SQLite the plain columns of a grouped row come
		// from one row of that group.
		String querySql = "select mid,chatid,extras,createtime,count(id) as count from duilian group by mid order by createtime desc";
		// The query has no placeholders, so no arguments are bound.
		String[] array = {};
		List<HashMap<String, String>> mapslist = rawQueryList(querySql, array);

		HashMap<String, String> objMap;
		for (int i = 0; i < mapslist.size(); i++) {
			objMap = mapslist.get(i);
			JsonParseUtils jsonParseUtils = new JsonParseUtils(
					objMap.get("extras"));
			JsonObject obj = jsonParseUtils.getJsonObject();
			obj.addProperty("mid", objMap.get("mid"));
			obj.addProperty("chatid", objMap.get("chatid"));
			obj.addProperty("count", objMap.get("count"));
			obj.addProperty("createtime", objMap.get("createtime"));

			list.add(obj);
		}

		return list;

	}

	/**
	 * 取得单个duilian对象
	 * 
	 * @param mid
	 * @return
	 */
	public JsonObject getDuilianJsonObject(String mid) {
		// Same grouping as getDuilianList, limited to one mid, so at most one row comes back.
		String querySql = "select mid,chatid,extras,createtime,count(id) as count from duilian where mid = ? group by mid order by createtime desc";
		String[] array = { mid };
		List<HashMap<String, String>> mapslist = rawQueryList(querySql, array);
		JsonObject  obj = null;
		HashMap<String,String> objMap;
		// Returns the row of this mid, or null when it has none.
		if(mapslist.size()>0){
			objMap = mapslist.get(0);
			JsonParseUtils jsonParseUtils = new JsonParseUtils(
					objMap.get("extras"));
			obj = jsonParseUtils.getJsonObject();
			
			obj.addProperty("mid", objMap.get("mid"));
			obj.addProperty("chatid", objMap.get("chatid"));
			obj.addProperty("count", objMap.get("count"));
			obj.addProperty("createtime", objMap.get("createtime"));
		}
	
		return obj;
		
	}
}
