/*
 * Holds one push-notification record as stored in the tbgcm table. GCMDatabase builds instances
 * with the no-argument constructor and setters when reading rows, and reads them through the
 * getters when inserting.
 */
package kr.co.belsavia.util.bean;

public class GCMContact {
	/**
	 * 0 while unclicked and 1 once marked; insertContact stores 0 whatever this holds.
	 */
	private int click;
	private int docno;
	private String cust;
	private String date;
	private String gubn;
	private String message;
	private String mode;
	private String sender;
	private String title;
	/**
	 * Mirrors the SQLite row id gcm_idx and stays 0 until the record is read back from the table.
	 */
	private long index;

	public GCMContact() {
	}

	/**
	 * Fills every field except click and index, which come from the database.
	 */
	public GCMContact(String cust, String gubn, int docno, String sender, String title,
			String message, String mode, String date) {
		this.cust = cust;
		this.gubn = gubn;
		this.docno = docno;
		this.sender = sender;
		this.title = title;
		this.message = message;
		this.mode = mode;
		this.date = date;
	}

	// Ignores its arguments and leaves every field at its default.
	public GCMContact(String cust, String gubn, String docNo, String sender, String title,
			String message, String mode, String date) {
	}

	public int getClick() {
		return click;
	}

	public String getCust() {
		return cust;
	}

	public String getDate() {
		return date;
	}

	public int getDocNo() {
		return docno;
	}

	public String getGubn() {
		return gubn;
	}

	public long getIndex() {
		return this.index;
	}

	public String getMessage() {
		return message;
	}

	public String getMode() {
		return mode;
	}

	public String getSender() {
		return sender;
	}

	public String getTitle() {
		return title;
	}

	public void setClick(int i) {
		this.click = i;
	}

	public void setCust(String s) {
		this.cust = s;
	}

	public void setDate(String s) {
		this.date = s;
	}

	public void setDocNo(int no) {
		this.docno = no;
	}

	public void setGubn(String str) {
		this.gubn = str;
	}

	public void setIndex(long idx) {
		this.index = idx;
	}

	public void setMessage(String str) {
		this.message = str;
	}

	public void setMode(String m) {
		this.mode = m;
	}

	public void setSender(String str) {

		this.sender = str;
	}

	public void setTitle(String str) {
		this.title = str;
	}
}
