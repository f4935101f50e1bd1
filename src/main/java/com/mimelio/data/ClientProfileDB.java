package com.mimelio.data;

/**
 * Profile of the client named in pun: goal, age, weight, health notes and the target heart rate
 * range (thrrl to thrrr), dated by daysNum.
 */
public class ClientProfileDB extends BaseObject {

	/**
	 * <p>User name</p>
	 */
	private String pun;
	private Integer age;
	private Integer weight;
	/**
	 * <p>Target heart rate range, low end</p>
	 */
	private Integer thrrl;
	/**
	 * <p>Target heart rate range, high end</p>
	 */
	private Integer thrrr;
	private String goal;
	private String health;
	/**
	 * <p>Equal days: Its purpose is to give a sub-day level of granularity</p>
	 */
	private Integer daysNum;

	public String getPun() {
		return pun;
	}
	public void setPun(String pun) {
		this.pun = pun;
	}
	public Integer getAge() {
		return age;
	}
	public void setAge(Integer age) {
		this.age = age;
	}
	public Integer getWeight() {
		return weight;
	}
	public void setWeight(Integer weight) {
		this.weight = weight;
	}
	public Integer getThrrl() {
		return thrrl;
	}
	public void setThrrl(Integer thrrl) {
		this.thrrl = thrrl;
	}
	public Integer getThrrr() {
		return thrrr;
	}
	public void setThrrr(Integer thrrr) {
		this.thrrr = thrrr;
	}
	public String getGoal() {
		return goal;
	}
	public void setGoal(String goal) {
		this.goal = goal;
	}
	public String getHealth() {
		return health;
	}
	public void setHealth(String health) {
		this.health = health;
	}
	public Integer getDaysNum() {
		return daysNum;
	}
	public void setDaysNum(Integer daysNum) {
		this.daysNum = daysNum;
	}
}
