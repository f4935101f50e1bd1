package com.mimelio.data;

/**
 * One set of a strength exercise done by the user in pun on one day: weight, reps and the two
 * seat positions.
 */
public class SRWorkDB extends BaseObject {

	/**
	 * <p>Exercise name (an SRCatDB exType)</p>
	 */
	private String name;
	/**
	 * <p>User name</p>
	 */
	private String pun;
	/**
	 * <p>Equal days: Its purpose is to give a sub-day level of granularity</p>
	 */
	private Integer daysNum;
	private Integer weight;
	private Integer reps;
	/**
	 * <p>Seat positions</p>
	 */
	private Integer pos1;
	private Integer pos2;
	private boolean completed;

	/**
	 * A copy with no oid, to be saved as a record of its own.
	 */
	public Object clone() throws CloneNotSupportedException {
		SRWorkDB copy = (SRWorkDB) super.clone();
		copy.setOid(null);
		return copy;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPun() {
		return pun;
	}
	public void setPun(String pun) {
		this.pun = pun;
	}
	public Integer getDaysNum() {
		return daysNum;
	}
	public void setDaysNum(Integer daysNum) {
		this.daysNum = daysNum;
	}
	public Integer getWeight() {
		return weight;
	}
	public void setWeight(Integer weight) {
		this.weight = weight;
	}
	public Integer getReps() {
		return reps;
	}
	public void setReps(Integer reps) {
		this.reps = reps;
	}
	public Integer getPos1() {
		return pos1;
	}
	public void setPos1(Integer pos1) {
		this.pos1 = pos1;
	}
	public Integer getPos2() {
		return pos2;
	}
	public void setPos2(Integer pos2) {
		this.pos2 = pos2;
	}
	public boolean isCompleted() {
		return completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
