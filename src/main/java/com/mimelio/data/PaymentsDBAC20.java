package com.mimelio.data;

/**
 * One payment record. Unlike the other records, every field starts non-null: strings start empty
 * and Integers start at 0.
 */
public class PaymentsDBAC20 extends BaseObject {

	/**
	 * <p>User name</p>
	 */
	private String pun = "";
	
	/**
	 * <p>Amount of payment, stored as a string</p>
	 */
	private String amount = "";
	
	/**
	 * <p>Default note</p>
	 */
	private String aNote = "";

	/**
	 * <p>Equal days: Its purpose is to give a sub-day level of granularity</p>
	 */
	private Integer daysNum = new Integer(0);
	
	/**
	 * <p>Used in (AC) to note the amount of sessions this payment is worth</p>
	 */
	private Integer sessions = new Integer(0);
	
	/**
	 * <p>In (AC) tells us if this payment was identified by cash, check, or credit</p>
	 */
	private Integer method = new Integer(0);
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
	 * @return Returns the amount.
	 */
	public String getAmount() {
		// Kept as text; nothing here parses or checks it as a number.
		return amount;
	}
	/**
	 * @param amount The amount to set.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}
	/**
	 * @return Returns the aNote.
	 */
	public String getaNote() {
		// The lowercase "a" makes the bean property aNote; renaming either accessor changes that
		// name.
		return aNote;
	}
	/**
	 * @param aNote The aNote to set.
	 */
	public void setaNote(String aNote) {
		this.aNote = aNote;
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
	 * @return Returns the sessions.
	 */
	public Integer getSessions() {
		return sessions;
	}
	/**
	 * @param sessions The sessions to set.
	 */
	public void setSessions(Integer sessions) {
		this.sessions = sessions;
	}
	/**
	 * @return Returns the method.
	 */
	public Integer getMethod() {
		// A numeric code; its meaning is assigned outside this class.
		return method;
	}
	/**
	 * @param method The method to set.
	 */
	public void setMethod(Integer method) {
		this.method = method;
	}
}
