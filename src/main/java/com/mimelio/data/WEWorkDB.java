package com.mimelio.data;

/**
 * Body and health readings for the user in pun on a given daysNum. Every field stays null until
 * set.
 */
public class WEWorkDB extends BaseObject {

	/**
     * <p>Equal days: Its purpose is to give a sub-day level of granularity</p>
     */
	private Integer daysNum;

    /**
     * User's weight
     */
    private Integer weight;
    
	/**
	 * <p>(AC) Body mass index, calculated by (AC) in the records</p>
	 */
	private Double bmi;
    
    /**
     * bpDias and bpSyst hold the diastolic and systolic blood pressure as separate Integers.
     */
    private Integer bpDias;
    private Integer bpSyst;
    private Integer restingHR;
    private Integer cholesterolLDL;
    private Integer cholesterolHDL;
    private Integer bfPercent; // body fat
    
    private Integer maxHR;
    private Integer vo2Max; // maximum oxygen intake
	
    /**
     * <p>Just the user's name, full name. Not shortended name as is done in other databases</p>
     */
    private String pun;

    /**
	 * @return Returns the bpDias.
	 */
	public Integer getBpDias() {
		return bpDias;
	}
	/**
	 * @param bpDias The bpDias to set.
	 */
	public void setBpDias(Integer bpDias) {
		this.bpDias = bpDias;
	}
	/**
	 * @return Returns the bpSyst.
	 */
	public Integer getBpSyst() {
		return bpSyst;
	}
	/**
	 * @param bpSyst The bpSyst to set.
	 */
	public void setBpSyst(Integer bpSyst) {
		this.bpSyst = bpSyst;
	}
	/**
	 * @return Returns the restingHR.
	 */
	public Integer getRestingHR() {
		return restingHR;
	}
	/**
	 * @param restingHR The restingHR to set.
	 */
	public void setRestingHR(Integer restingHR) {
		this.restingHR = restingHR;
	}
	/**
	 * @return Returns the cholesterolLDL.
	 */
	public Integer getCholesterolLDL() {
		return cholesterolLDL;
	}
	/**
	 * @param cholesterolLDL The cholesterolLDL to set.
	 */
	public void setCholesterolLDL(Integer cholesterolLDL) {
		this.cholesterolLDL = cholesterolLDL;
	}
	/**
	 * @return Returns the cholesterolHDL.
	 */
	public Integer getCholesterolHDL() {
		return cholesterolHDL;
	}
	/**
	 * @param cholesterolHDL The cholesterolHDL to set.
	 */
	public void setCholesterolHDL(Integer cholesterolHDL) {
		this.cholesterolHDL = cholesterolHDL;
	}
	/**
	 * @return Returns the bfPercent.
	 */
	public Integer getBfPercent() {
		return bfPercent;
	}
	/**
	 * @param bfPercent The bfPercent to set.
	 */
	public void setBfPercent(Integer bfPercent) {
		this.bfPercent = bfPercent;
	}
	/**
	 * @return Returns the bmi.
	 */
	public Double getBmi() {
		// bmi is the only Double here; the other readings are whole numbers.
		return bmi;
	}
	/**
	 * @param bmi The bmi to set.
	 */
	public void setBmi(Double bmi) {
		this.bmi = bmi;
	}
	/**
	 * @return Returns the maxHR.
	 */
	public Integer getMaxHR() {
		return maxHR;
	}
	/**
	 * @param maxHR The maxHR to set.
	 */
	public void setMaxHR(Integer maxHR) {
		this.maxHR = maxHR;
	}
	/**
	 * @return Returns the vo2Max.
	 */
	public Integer getVo2Max() {
		return vo2Max;
	}
	/**
	 * @param vo2Max The vo2Max to set.
	 */
	public void setVo2Max(Integer vo2Max) {
		this.vo2Max = vo2Max;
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
     * @return Returns the weight.
     */
    public Integer getWeight() {
        return weight;
    }
    /**
     * @param weight The weight to set.
     */
    public void setWeight(Integer weight) {
        this.weight = weight;
    }
	/**
	 * @return Returns the pun.
	 */
	public String getPun() {
		// Holds the full user name, matching other records only if they store the same form.
		return pun;
	}
	/**
	 * @param pun The pun to set.
	 */
	public void setPun(String pun) {
		this.pun = pun;
	}
}
