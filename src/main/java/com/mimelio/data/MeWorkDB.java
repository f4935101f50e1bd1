package com.mimelio.data;

/**
 * Body measurements taken on one day for the user in pun. Each body site has a left (L) and a
 * right (R) field. No units are fixed here.
 */
public class MeWorkDB extends BaseObject {
	/**
     * <p>Equal days: Its purpose is to give a sub-day level of granularity</p>
     */
	private Integer daysNum;
	
	/**
	 * <p>Left neck measurment. </p>
	 */
	private Integer neckL;
	
	/**
	 * <p>Left chest measurment. </p>
	 */
	private Integer chestL;
	/**
	 * <p>Left biceps measurment. </p>
	 */
	private Integer bicepsL;
	/**
	 * <p>Left forearms measurment. </p>
	 */
	private Integer forearmsL;
	
	/**
	 * <p>Left waist measurment. </p>
	 */
	private Integer waistL;
	
	/**
	 * <p>Left hips measurment. </p>
	 */
	private Integer hipsL;
	/**
	 * <p>Left thighs measurment. </p>
	 */
	private Integer thighsL;
	/**
	 * <p>Left calves measurment. </p>
	 */
	private Integer calvesL;
	
	/**
	 * <p>Right neck measurment. </p>
	 */
	private Integer neckR;
	/**
	 * <p>Right chest measurment. </p>
	 */
	private Integer chestR;
	/**
	 * <p>Right biceps measurment. </p>
	 */
	private Integer bicepsR;
	/**
	 * <p>Right forearms measurment. </p>
	 */
	private Integer forearmsR;
	/**
	 * <p>Right waist measurment. </p>
	 */
	private Integer waistR;
	/**
	 * <p>Right hips measurment. </p>
	 */
	private Integer hipsR;
	/**
	 * <p>Right thighs measurment. </p>
	 */
	private Integer thighsR;
	/**
	 * <p>Right calves measurment. </p>
	 */
	private Integer calvesR;
    
    /**
     * <p>The full name of the 'pun'. (AC) uses this variable to tie a user to a set of records.</p>
     */
    private String pun;
    
	/**
	 * @return Returns the daysNum.
	 */
	public Integer getDaysNum() {
		// Every field here, daysNum included, stays null until set. Callers must handle null
		// before doing arithmetic.
		return daysNum;
	}
	/**
	 * @param daysNum The daysNum to set.
	 */
	public void setDaysNum(Integer daysNum) {
		this.daysNum = daysNum;
	}
	/**
	 * @return Returns the neckL.
	 */
	public Integer getNeckL() {
		// Left and right values are stored separately; nothing here keeps them in step or checks
		// them.
		return neckL;
	}
	/**
	 * @param neckL The neckL to set.
	 */
	public void setNeckL(Integer neckL) {
		this.neckL = neckL;
	}
	/**
	 * @return Returns the chestL.
	 */
	public Integer getChestL() {
		return chestL;
	}
	/**
	 * @param chestL The chestL to set.
	 */
	public void setChestL(Integer chestL) {
		this.chestL = chestL;
	}
	/**
	 * @return Returns the bicepsL.
	 */
	public Integer getBicepsL() {
		return bicepsL;
	}
	/**
	 * @param bicepsL The bicepsL to set.
	 */
	public void setBicepsL(Integer bicepsL) {
		this.bicepsL = bicepsL;
	}
	/**
	 * @return Returns the forearmsL.
	 */
	public Integer getForearmsL() {
		return forearmsL;
	}
	/**
	 * @param forearmsL The forearmsL to set.
	 */
	public void setForearmsL(Integer forearmsL) {
		this.forearmsL = forearmsL;
	}
	/**
	 * @return Returns the waistL.
	 */
	public Integer getWaistL() {
		return waistL;
	}
	/**
	 * @param waistL The waistL to set.
	 */
	public void setWaistL(Integer waistL) {
		this.waistL = waistL;
	}
	/**
	 * @return Returns the hipsL.
	 */
	public Integer getHipsL() {
		return hipsL;
	}
	/**
	 * @param hipsL The hipsL to set.
	 */
	public void setHipsL(Integer hipsL) {
		this.hipsL = hipsL;
	}
	/**
	 * @return Returns the thighsL.
	 */
	public Integer getThighsL() {
		return thighsL;
	}
	/**
	 * @param thighsL The thighsL to set.
	 */
	public void setThighsL(Integer thighsL) {
		this.thighsL = thighsL;
	}
	/**
	 * @return Returns the calvesL.
	 */
	public Integer getCalvesL() {
		return calvesL;
	}
	/**
	 * @param calvesL The calvesL to set.
	 */
	public void setCalvesL(Integer calvesL) {
		this.calvesL = calvesL;
	}
	/**
	 * @return Returns the neckR.
	 */
	public Integer getNeckR() {
		return neckR;
	}
	/**
	 * @param neckR The neckR to set.
	 */
	public void setNeckR(Integer neckR) {
		this.neckR = neckR;
	}
	/**
	 * @return Returns the chestR.
	 */
	public Integer getChestR() {
		return chestR;
	}
	/**
	 * @param chestR The chestR to set.
	 */
	public void setChestR(Integer chestR) {
		this.chestR = chestR;
	}
	/**
	 * @return Returns the bicepsR.
	 */
	public Integer getBicepsR() {
		return bicepsR;
	}
	/**
	 * @param bicepsR The bicepsR to set.
	 */
	public void setBicepsR(Integer bicepsR) {
		this.bicepsR = bicepsR;
	}
	/**
	 * @return Returns the forearmsR.
	 */
	public Integer getForearmsR() {
		return forearmsR;
	}
	/**
	 * @param forearmsR The forearmsR to set.
	 */
	public void setForearmsR(Integer forearmsR) {
		this.forearmsR = forearmsR;
	}
	/**
	 * @return Returns the waistR.
	 */
	public Integer getWaistR() {
		return waistR;
	}
	/**
	 * @param waistR The waistR to set.
	 */
	public void setWaistR(Integer waistR) {
		this.waistR = waistR;
	}
	/**
	 * @return Returns the hipsR.
	 */
	public Integer getHipsR() {
		return hipsR;
	}
	/**
	 * @param hipsR The hipsR to set.
	 */
	public void setHipsR(Integer hipsR) {
		this.hipsR = hipsR;
	}
	/**
	 * @return Returns the thighsR.
	 */
	public Integer getThighsR() {
		return thighsR;
	}
	/**
	 * @param thighsR The thighsR to set.
	 */
	public void setThighsR(Integer thighsR) {
		this.thighsR = thighsR;
	}
	/**
	 * @return Returns the calvesR.
	 */
	public Integer getCalvesR() {
		return calvesR;
	}
	/**
	 * @param calvesR The calvesR to set.
	 */
	public void setCalvesR(Integer calvesR) {
		this.calvesR = calvesR;
	}
	/**
	 * @return Returns the pun.
	 */
	public String getPun() {
		// Ties the measurement record to a user, in the same way as pun in the other record
		// classes.
		return pun;
	}
	/**
	 * @param pun The pun to set.
	 */
	public void setPun(String pun) {
		this.pun = pun;
	}
}
