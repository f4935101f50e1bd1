package com.mimelio.data;

import org.apache.log4j.Logger;

/**
 * One activity record for the user named in pun. Distance is held as a double but is also exposed
 * as text through the _databaseDistance pair.
 */
public class ACWorkDB extends BaseObject {

    private final static Logger _log = Logger.getLogger(ACWorkDB.class);
    /**
     * <p>The name of the activity.</p>
     */
    private String name;

    /**
     * <p>The full name of the 'pun'. (AC) uses this variable to tie a user to a set of records.</p>
     */
    private String pun;

    /**
     * <p>Used as a Type of Exercise;
     *      i.e. Walking, Jogging, Weight lifting, etc.. of the Gym</p>
     */
    private String course;

    /**
     * <p>Used as a difficulty rating</p>
     */
    private String speed;

	/**
     * <p>Equal days: Its purpose is to give a sub-day level of granularity</p>
     */
	private Integer daysNum;

	/**
	 * These Integer fields stay null until set. Only distance and completed have primitive
	 * defaults, 0.0 and false.
	 */
	private Integer timeH;
	
	private Integer timeM;
	
	private Integer timeS;
	
	/**
	 * <p>Calories burned from doing the activity</p>
	 */
	private Integer calories;
	
	/**
	 * <p>Used as a Heart Rate Zone</p>
	 */
	private Integer heartRate;
    
    /**
     * <p>See heartRateRangeB</p>
     */
	private Integer heartRateRangeA;
	
    /**
     * <p>Adv +/-, creates a range to be used with showing only specific HR in charts</p>
     */
	private Integer heartRateRangeB;
    
    /**
     * <p>See levelb</p>
     */
    private Integer levela;
	
    /**
     * <p> Used on a 'rip-reps' base as its 'b' range, or as a progression form one level to the next
     * used with aerobic workout.</p>
     */
    private Integer levelb;
    
    /**
     * <p>See inclineb</p>
     */
    private Integer inclinea;
 
    /**
     * Pairs with inclinea, in the same way as levela/levelb and heartRateRangeA/heartRateRangeB.
     */
    private Integer inclineb;
    
    /**
     * <p>Should be conevrted into km or miles</p>
     */
    private double distance;
    
    
    /**
     * <p>Follows the completion rules</p>
     */
    private boolean completed;
    
    /**
     * <p> Specifies the program type, i.e. aerobic, lean weight, 
     * band exercise, etc. </p>
     */
    private String programType;
    

    /**
     * Text form of distance. For example, 3.5 gives "3.5", and set_databaseDistance reads it back.
     */
    public String get_databaseDistance() {
        return String.valueOf(distance);
    }
    public void set_databaseDistance(String text) {
        // "12" becomes 12.0. Text that is not a number logs a warning and becomes 0.0 instead of
        // failing the load.
        try {
            distance = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            _log.warn("Database had a non-number value, setting to zero");
            distance = 0D;
        }
    }
    /**
	 * @return Returns the distance.
	 */
	public double getDistance() {
		return distance;
	}
	/**
	 * @param distance The distance to set.
	 */
	public void setDistance(double distance) {
		// No unit conversion happens here; the value is stored as given.
		this.distance = distance;
	}
    /**
	 * @return Returns the completed.
	 */
	public boolean isCompleted() {
		return completed;
	}
	/**
	 * @param completed The completed to set.
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * @return Returns the programType.
	 */
	public String getProgramType() {
		return programType;
	}
	/**
	 * @param programType The programType to set.
	 */
	public void setProgramType(String programType) {
		this.programType = programType;
	}
	/**
	 * @return Returns the heartRateRangeA.
	 */
	public Integer getHeartRateRangeA() {
		return heartRateRangeA;
	}
	/**
	 * @param heartRateRangeA The heartRateRangeA to set.
	 */
	public void setHeartRateRangeA(Integer heartRateRangeA) {
		this.heartRateRangeA = heartRateRangeA;
	}
	/**
	 * @return Returns the heartRateRangeB.
	 */
	public Integer getHeartRateRangeB() {
		return heartRateRangeB;
	}
	/**
	 * @param heartRateRangeB The heartRateRangeB to set.
	 */
	public void setHeartRateRangeB(Integer heartRateRangeB) {
		this.heartRateRangeB = heartRateRangeB;
	}
	/**
	 * @return Returns the levela.
	 */
	public Integer getLevela() {
		return levela;
	}
	/**
	 * @param levela The levela to set.
	 */
	public void setLevela(Integer levela) {
		this.levela = levela;
	}
	/**
	 * @return Returns the levelb.
	 */
	public Integer getLevelb() {
		return levelb;
	}
	/**
	 * @param levelb The levelb to set.
	 */
	public void setLevelb(Integer levelb) {
		this.levelb = levelb;
	}
	/**
	 * @return Returns the inclinea.
	 */
	public Integer getInclinea() {
		return inclinea;
	}
	/**
	 * @param inclinea The inclinea to set.
	 */
	public void setInclinea(Integer inclinea) {
		this.inclinea = inclinea;
	}
	/**
	 * @return Returns the inclineb.
	 */
	public Integer getInclineb() {
		return inclineb;
	}
	/**
	 * @param inclineb The inclineb to set.
	 */
	public void setInclineb(Integer inclineb) {
		this.inclineb = inclineb;
	}
	/**
	 * @return Returns the speed.
	 */
	public String getSpeed() {
		return speed;
	}
	/**
	 * @param speed The speed to set.
	 */
	public void setSpeed(String speed) {
		this.speed = speed;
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
	 * @return Returns the timeH.
	 */
	public Integer getTimeH() {
		return timeH;
	}
	/**
	 * @param timeH The timeH to set.
	 */
	public void setTimeH(Integer timeH) {
		this.timeH = timeH;
	}
	/**
	 * @return Returns the timeM.
	 */
	public Integer getTimeM() {
		return timeM;
	}
	/**
	 * @param timeM The timeM to set.
	 */
	public void setTimeM(Integer timeM) {
		this.timeM = timeM;
	}
	/**
	 * @return Returns the timeS.
	 */
	public Integer getTimeS() {
		return timeS;
	}
	/**
	 * @param timeS The timeS to set.
	 */
	public void setTimeS(Integer timeS) {
		this.timeS = timeS;
	}
	/**
	 * @return Returns the calories.
	 */
	public Integer getCalories() {
		return calories;
	}
	/**
	 * @param calories The calories to set.
	 */
	public void setCalories(Integer calories) {
		this.calories = calories;
	}
	/**
	 * @return Returns the heartRate.
	 */
	public Integer getHeartRate() {
		return heartRate;
	}
	/**
	 * @param heartRate The heartRate to set.
	 */
	public void setHeartRate(Integer heartRate) {
		this.heartRate = heartRate;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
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
	 * @return Returns the course.
	 */
	public String getCourse() {
		return course;
	}
	/**
	 * @param course The course to set.
	 */
	public void setCourse(String course) {
		this.course = course;
	}
}
