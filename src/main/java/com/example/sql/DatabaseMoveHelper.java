/*
 * Unpacks four zipped dictionary databases, bundled as raw resources, into a directory on external
 * storage, and later opens the one that covers a word. init does the copy only while the
 * DATABASEINIT value from InitHelper is empty. It indexes each file it copied and sets the flag
 * only when all four copies succeed, so a partial failure makes the next init copy all four again.
 * getDatabaseByString picks a file by the word's first letter and returns an open read-write
 * database, or null.
 */
package com.example.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.main.utils.InfoPrinter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * database move helper
 * 
 */
public class DatabaseMoveHelper {

	private Context context;

	/**
	 * Selectors passed to openDatabase, one per file.
	 */
	private static final int DATABASE_AE = 1;
	private static final int DATABASE_FL = 2;
	private static final int DATABASE_MP = 3;
	private static final int DATABASE_QZ = 4;

	private File DB_PATH;
	/**
	 * Bounds of the four letter ranges, compared with the first character of a lowercased word.
	 */
	private byte charA, charE, charL, charP, charZ;

	public DatabaseMoveHelper(Context context) {
		this.context = context;
		DB_PATH = new File(Environment.getExternalStorageDirectory()
				+ "/englishzone/db/");
		// Created up front so copyZipFile can write its output files into it.
		if (DB_PATH != null && !DB_PATH.exists()) {
			DB_PATH.mkdirs();
		}
		charA = (byte) 'a';
		charE = (byte) 'e';
		charL = (byte) 'l';
		charP = (byte) 'p';
		charZ = (byte) 'z';
	}

	/**
	 * 初始化数据库
	 */
	public void init() {

		// An empty stored value means setup has not yet completed.
		if (InitHelper.getInstance(context).get(InitHelper.DATABASEINIT).equals("")) {
			boolean flag_ae = copyZipFile(R.raw.ae, "ae.db");
			boolean flag_fl = copyZipFile(R.raw.fl, "fl.db");
			boolean flag_mp = copyZipFile(R.raw.mp, "mp.db");
			boolean flag_qz = copyZipFile(R.raw.qz, "qz.db");

			// Only successful copies are indexed; createIndex closes each database it receives.
			if (flag_ae) createIndex(openDatabase(DATABASE_AE), "ae");
			if (flag_fl) createIndex(openDatabase(DATABASE_FL), "fl");
			if (flag_mp) createIndex(openDatabase(DATABASE_MP), "mp");
			if (flag_qz) createIndex(openDatabase(DATABASE_QZ), "qz");

			if (flag_ae && flag_fl && flag_mp && flag_qz) {
				InitHelper.getInstance(context).put(InitHelper.DATABASEINIT, "1");
			}
		}

	}

	private void createIndex(SQLiteDatabase database, String tablename) {
		if(database!=null){
			StringBuffer indexCreateStringBuffer = new StringBuffer();
			// The index takes the file's prefix as its name and covers column key of table dict.
			indexCreateStringBuffer.append("create index " + tablename
					+ " on dict (key)");
			database.execSQL(indexCreateStringBuffer.toString());
			database.close();
		}
	}

	/**
	 * copy zip raw file and extract it into DB_PATH
	 * 
	 * @param fileid
	 * @param filename
	 */
	private boolean copyZipFile(int fileid, String filename) {
		boolean result = true;
		InputStream inputStream = context.getResources().openRawResource(
				fileid);

		ZipInputStream zipInputStream = null;
		File outfile = new File(DB_PATH, filename);
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(outfile.getAbsolutePath());

			zipInputStream = new ZipInputStream(new BufferedInputStream(
					inputStream));
			ZipEntry ze;

			// Every entry is appended to the same output file, so an archive with one entry gives
			// exactly that entry's bytes.
			while ((ze = zipInputStream.getNextEntry()) != null) {

				// Each entry is held fully in memory before it is written out.
				ByteArrayOutputStream baous = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];// 单次最大的读取量

				while (true) {
					int count = zipInputStream.read(buffer);
					if (count != -1) {
						baous.write(buffer, 0, count);
					} else {
						break;
					}
				}
				baous.writeTo(outputStream);
			}

		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			// Without a zip stream only the raw input stream needs closing.
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
					inputStream.close();
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * according to the string's first char, choose the database to use
	 * 
	 * @param string
	 * @return
	 */
	public SQLiteDatabase getDatabaseByString(String string) {
		SQLiteDatabase db = null;

		if (string == null || string.length() == 0)
			return db;
		// Locale.US keeps ASCII letters mapping to a-z whatever the default locale is.
		string = string.toLowerCase(Locale.US);

		char firstchar = string.charAt(0);

		// Example: "Hello" lowers to 'h', which falls in f..l, so fl.db opens. A first character
		// outside a..z, such as a digit, leaves db null.
		if (firstchar >= charA && firstchar <= charE) {
			db = openDatabase(DATABASE_AE);
		} else if (firstchar > charE && firstchar <= charL) {
			db = openDatabase(DATABASE_FL);
		} else if (firstchar > charL && firstchar <= charP) {
			db = openDatabase(DATABASE_MP);
		} else if (firstchar > charP && firstchar <= charZ) {
			db = openDatabase(DATABASE_QZ);
		}

		return db;
	}

	/**
	 * open the sqlitedatabase,according to datatype
	 * 
	 * @param datatype
	 * @return
	 */
	private SQLiteDatabase openDatabase(int datatype) {
		SQLiteDatabase db = null;
		String dbname = "";

		if (datatype == DATABASE_AE) {
			dbname = "ae.db";
		} else if (datatype == DATABASE_FL) {
			dbname = "fl.db";
		} else if (datatype == DATABASE_MP) {
			dbname = "mp.db";
		} else if (datatype == DATABASE_QZ) {
			dbname = "qz.db";
		}

		File dbFile = new File(DB_PATH, dbname);
		// An open failure is logged and null is returned.
		try {
			db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			Log.d("DABASE PATH", db.getPath());
		} catch (Exception e) {
			InfoPrinter.printLog(e.toString());
		}
		
		return db;
	}

}
