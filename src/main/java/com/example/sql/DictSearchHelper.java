package com.example.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.mmode.Words;
import com.main.utils.InfoPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up dictionary entries. Every query opens its database through moveHelper and closes it
 * again before returning.
 */
public class DictSearchHelper {

	private Context context;
	/**
	 * Cache of the last substring query. getRecommend filters this cache before it queries again.
	 */
	List<Words> mWords = new ArrayList<Words>();
	/**
	 * The text that mWords was queried for.
	 */
	String mKey = "";

	DatabaseMoveHelper moveHelper ;
	
	public DictSearchHelper(Context _context) {
		context = _context;
		moveHelper = new DatabaseMoveHelper(_context);
	}

	/**
	 * Precondition: words must be non-empty, because charAt(length - 1) throws on "". At most one
	 * trailing non-letter is removed, so "cat?!" becomes "cat?".
	 */
	public String[] getMatchWord(String words) {
		String s = words.toLowerCase();
		InfoPrinter.printLog("word:" + s);
		
		// drop a trailing punctuation character
		char lastchar = s.charAt(s.length() - 1);
		if (!Character.isLetter(lastchar)) {
			s = s.substring(0, s.length() - 1);
		}

		List<Words> list = getResultSet(s);
		String[] result = new String[2];
		// Always returns two elements. If there is no exact match, the definition is "".
		if (list.size() > 0) {
			result[0] = s;
			result[1] = list.get(0).getDefinition();
		} else {
			result[0] = s;
			result[1] = "";
		}
		
		return result;
	}

	public List<Words> getRecommend(String chars) {
		
		List<Words> words = new ArrayList<Words>(5);
		// When typing "ap" then "app", the second call is served from the "%ap%" rows, and only
		// entries starting with the prefix are kept. A shorter or other text, or a cache cut at
		// 100 rows, is queried again; an uncut cache for a prefix holds every match of the
		// longer text.
		if(mWords.isEmpty() || !chars.startsWith(mKey) || mWords.size() >= 100){
			mWords = getMatchResultSet(chars);
			mKey = chars;
		}
		
		for (int i = 0; i < mWords.size(); i++) {
			Words mWord = mWords.get(i);

			if (mWord.getWord().startsWith(chars)) {
				words.add(mWord);
			}
		}
		return words;
	}

	private List<Words> getResultSet(String key) {

		InfoPrinter.printLog("query:" + key);
		List<Words> list = new ArrayList<Words>();

		SQLiteDatabase db = null;
		String table = "dict";

		try {
			db = moveHelper.getDatabaseByString(key);
			// Exact key match. Any exception yields whatever rows were read so far, possibly none.
			Cursor mCursor = db.query(table, null, "key=?", new String[] { key },
					null, null, null);
			while (mCursor.moveToNext()) {
				list.add(new Words(mCursor.getString(0), mCursor.getString(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
		return list;
	}

	public List<Words> getMatchResultSet(String key) {

		InfoPrinter.printLog("Match:" + key);
		List<Words> list = new ArrayList<Words>(1000);


		SQLiteDatabase db = null;
		String table = "dict";

		try {
			db = moveHelper.getDatabaseByString(key);
			if(db == null){
				return list;
			}
			// Substring match, so "ap" also finds "map". The result is capped at 100 rows.
			Cursor mCursor = db.query(table, null, "key like ?",
					new String[] { "%" + key + "%" }, null, null, null, " 100");
			while (mCursor.moveToNext()) {
				list.add(new Words(mCursor.getString(0), mCursor.getString(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
		return list;
	}

}
