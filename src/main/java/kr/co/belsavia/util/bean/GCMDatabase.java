/*
 * Stores push-notification records in a single SQLite table, tbgcm, and answers queries about the
 * ones not yet clicked. Each method opens the database, runs one query or write and closes it
 * again, so callers can build a fresh instance per call. Rows enter through insertContact with
 * gcm_click 0, are listed or counted while still 0, and leave those results once markClicked or
 * markClickedByDocNo sets the flag to 1.
 */
package kr.co.belsavia.util.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class GCMDatabase extends SQLiteOpenHelper {
	public GCMDatabase(Context context) {
		super(context, "GCMHelper.db", null, 1);
	}

	public int countUnclicked() {
		// Stays -1 only if the query returns no cursor; otherwise it holds the number of rows with
		// gcm_click 0.
		int rc = -1;
		SQLiteDatabase dbs = this.getReadableDatabase();
		Cursor cs = dbs.query("tbgcm",
				null, "gcm_click=?",
				new String[] { String.valueOf(0) }, null, null, null);
		if (cs != null) {
			rc = cs.getCount();
		}
		cs.close();
		dbs.close();
		return rc;
	}

	public long findIndex(String cust, String gubn, int docNo) {
		// 0 means not found, because AUTOINCREMENT ids start at 1.
		long l = 0L;
		SQLiteDatabase dbs = this.getWritableDatabase();
		Cursor cs = dbs.query("tbgcm",
				new String[] { "gcm_idx" },
				"gcm_cust=? AND gcm_gubn=? AND gcm_doc_no=?", new String[] { cust,
						gubn, String.valueOf(docNo) }, null, null, null);

		// Only the first match is returned when several rows share the same cust, gubn and doc
		// number.
		if (cs != null && cs.moveToFirst()) {
			l = cs.getLong(0);
		}

		cs.close();
		dbs.close();
		return l;
	}

	public long insertContact(GCMContact gcmContact) {
		long index = 0L;
		SQLiteDatabase dbs = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("gcm_cust", gcmContact.getCust());
		contentValues.put("gcm_gubn", gcmContact.getGubn());
		contentValues.put("gcm_doc_no", gcmContact.getDocNo());
		contentValues.put("gcm_sender", gcmContact.getSender());
		contentValues.put("gcm_title", gcmContact.getTitle());
		contentValues.put("gcm_message", gcmContact.getMessage());
		contentValues.put("gcm_mode", gcmContact.getMode());
		contentValues.put("gcm_date", gcmContact.getDate());
		contentValues.put("gcm_click", 0);
		// insert returns the new gcm_idx, or -1 if the row could not be written.
		index = dbs.insert("tbgcm", null, contentValues);
		dbs.close();
		return index;
	}

	public String getDocNumbers(String gubn) {
		SQLiteDatabase dbs = this.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		Cursor cs = dbs.query("tbgcm",
				new String[] { "gcm_doc_no" }, "gcm_click=? AND gcm_gubn=?",
				new String[] { String.valueOf(0), gubn }, null, null, "gcm_date DESC");
		if (cs.moveToFirst()) {
			do {
				sb.append(cs.getInt(0));
				// Every number is followed by a comma, so documents 12 and 7 give "12,7," and no
				// matches give an empty string.
				sb.append(",");
			} while (cs.moveToNext());
		}
		cs.close();
		dbs.close();
		return sb.toString();
	}

	public List<GCMContact> getContacts(int offset, int count) {
		SQLiteDatabase dbs = this.getReadableDatabase();
		List<GCMContact> list = new ArrayList<GCMContact>();
		Cursor cs = dbs.query(
				"tbgcm",
				null,
				"gcm_click=?",
				new String[] { String.valueOf(0) }, null, null,
				"gcm_date DESC", offset + ", " + count);
		if (cs.moveToFirst()) {
			do {
				GCMContact gCMContact = new GCMContact();
				// With all columns selected, indexes 0 to 9 follow the column order in the CREATE
				// TABLE statement.
				gCMContact.setIndex(cs.getLong(0));
				gCMContact.setCust(cs.getString(1));
				gCMContact.setGubn(cs.getString(2));
				gCMContact.setDocNo(cs.getInt(3));
				gCMContact.setSender(cs.getString(4));
				gCMContact.setTitle(cs.getString(5));
				gCMContact.setMessage(cs.getString(6));
				gCMContact.setMode(cs.getString(7));
				gCMContact.setDate(cs.getString(8));
				gCMContact.setClick(cs.getInt(9));
				list.add(gCMContact);
			} while (cs.moveToNext());
		}
		cs.close();
		dbs.close();
		return list;
	}

	public void markClicked(long index) {
		SQLiteDatabase dbs = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("gcm_click", 1);
		dbs.update("tbgcm", cv, "gcm_idx=?",
				new String[] { String.valueOf(index) });
		dbs.close();
	}

	public void markClickedByDocNo(String gubn, int docNo) {
		SQLiteDatabase dbs = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("gcm_click", 1);
		// Marks every row matching the category and document number, not just one.
		dbs.update("tbgcm", cv, "gcm_gubn=? AND gcm_doc_no=?", new String[] {
				gubn, String.valueOf(docNo) });
		dbs.close();
	}

	public void onCreate(SQLiteDatabase database) {

		database.execSQL("CREATE TABLE tbgcm (gcm_idx INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "gcm_cust TEXT,gcm_gubn TEXT,gcm_doc_no INTEGER,gcm_sender TEXT,"
				+ "gcm_title TEXT,gcm_message TEXT,gcm_mode TEXT,gcm_date TEXT,gcm_click INTEGER);");
	}

	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Any version change discards all stored notifications and recreates an empty table.
		database.execSQL("DROP TABLE IF EXISTS tbgcm");
		onCreate(database);
	}
}
