package com.mimelio.data;

/**
 * One note for the user in pun on a given daysNum. No field has a default, so every getter returns
 * null until set.
 */
public class NotesDBAC20 extends BaseObject {
    /**
     * <p>Equal days: Its purpose is to give a sub-day level of granularity</p>
     */
	private Integer daysNum;
	
	/**
	 * <p>User name</p>
	 */
	private String pun;
	
	/**
	 * <p>(AC) Title</p>
	 */
	private String title;
	
	/**
	 * <p>(AC) Text area of note</p>
	 */
	private String noteTxt;
	/**
	 * @return Returns the noteTxt.
	 */
	public String getNoteTxt() {
		return noteTxt;
	}
	/**
	 * @param noteTxt The noteTxt to set.
	 */
	public void setNoteTxt(String noteTxt) {
		this.noteTxt = noteTxt;
	}
	
	/**
	 * @return Returns the daysNum.
	 */
	public Integer getDaysNum() {
		return daysNum;
	}
	/**
	 * @param daysNum The daysNum to set.
	 */
	public void setDaysNum(Integer daysNum) {
		this.daysNum = daysNum;
	}
	/**
	 * @return Returns the pun.
	 */
	public String getPun() {
		return pun;
	}
	/**
	 * @param pun The pun to set.
	 */
	public void setPun(String pun) {
		this.pun = pun;
	}
	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
