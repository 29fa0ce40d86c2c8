/*
 * Stores words in a words table through DBHelper and keeps the history entries in memory in mList,
 * newest first. add replaces a row and, on success, moves that word to the front of mList; delete
 * removes the row and the first matching list entry. get pages through rows of one type by
 * updatetime descending, 50 per page, and appends type "0" rows to mList, so getHistory reads the
 * database only while mList is empty.
 */
package com.solbefen.handler;

import android.content.Context;

import com.example.mmode.Words;
import com.example.sql.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WHelper {
	private DBHelper mDbHelper;
	private Context context;

	private final static int DEFAULT_LINES = 50;
	/**
	 * 总数据
	 */
	private List<Words> mList = new ArrayList<Words>(30);

	public WHelper(Context context) {
		super();
		this.context = context;
		mDbHelper = new DBHelper(context);
	}

	public void add(String key, String value, int type, String updatetime) {

		String sql = "replace into words (key_t,value_t,type,updatetime) values (?,?,?,?)";
		Object[] word = new Object[] { key, value, type, updatetime };

		boolean success = mDbHelper.insertWithPrepare(sql, word);
		if (success) {
			// Removes at most one cached entry with the same word before inserting at index 0, so
			// a re-added word moves to the top.
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).getWord().equals(key)) {
					mList.remove(i);
					break;
				}
			}
			mList.add(0, new Words(key, value, type, updatetime));
		}
	}

	public void delete(String word) {
		mDbHelper.deleteKeyValue("words", word);
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getWord().equals(word)) {
				mList.remove(i);
				break;
			}
		}
	}

	/**
	 * Returns the live list, so callers see later add and delete changes.
	 */
	public List<Words> getWords() {
		return mList;
	}

	public List<Words> getHistory(String page) {
		if (mList.isEmpty()) {
			return get(page, "0");
		} else {
			// Once anything is cached, page is ignored.
			return mList;
		}
	}

	public List<Words> getSpecial(String page) {
		return get(page, "1");
	}

	private List<Words> get(String page, String type) {
		String sql = "select * from words where type = ? order by updatetime desc limit ? , ?";
		String[] selectionArgs = new String[3];

		// Pages start at 1: page "2" gives offset 50 and a count of 50, so rows 51 to 100. A
		// non-numeric page throws NumberFormatException.
		Integer offset = (Integer.parseInt(page) - 1) * DEFAULT_LINES;
		Integer maxlines = Integer.parseInt(page) * DEFAULT_LINES;
		selectionArgs[0] = type;
		selectionArgs[1] = offset.toString();
		// the second LIMIT argument is a row count, not an end position
		selectionArgs[2] = String.valueOf(maxlines - offset);

		List<HashMap<String, String>> words = mDbHelper.rawQueryList(sql,
				selectionArgs);
		List<Words> result = "0".equals(type) ? mList : new ArrayList<Words>();

		for (int i = 0; i < words.size(); i++) {

			HashMap<String, String> hashMap = words.get(i);
			// History rows are appended to the shared cache. Results from getSpecial go to a
			// separate list and do not show up in getWords or getHistory.
			result.add(new Words(hashMap.get("key_t"),
					hashMap.get("value_t"), Integer.parseInt(hashMap
							.get("type").toString()), hashMap
							.get("updatetime")));

		}
		return result;
	}

}
