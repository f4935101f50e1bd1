package com.mimelio.data;

import com.mimelio.Main;

/**
 * Activity category. Example: calorieCoEff "125" reads as 12.5 per minute, and the default "000"
 * as 0.0.
 */
public class ACCatDB extends BaseObject {
    /**
     * <p>Type of activity i.e. treadmill, cross trainer, total body lean weight, bio impudence (body fat)</p>
     */
    private String exType = Main.getBundle().getString("main.default.untitled");

    /**
     * <p>Calorie coefficient as a string: xxy where xx is an integer and y is a tenth. Formula is
     * xx.y (per minute)</p>
     */
	private String calorieCoEff = "000";
    
    /**
     * Lists and combo boxes show the activity type through this.
     */
    public String toString() {
        return exType;
    }

	/**
	 * @return Returns the exType.
	 */
	public String getExType() {
		return exType;
	}
	/**
	 * @param exType The exType to set.
	 */
	public void setExType(String exType) {
		this.exType = exType;
	}
	/**
	 * @return Returns the calorieCoEff.
	 */
	public String getCalorieCoEff() {
		return calorieCoEff;
	}
	/**
	 * @param calorieCoEff The calorieCoEff to set.
	 */
	public void setCalorieCoEff(String calorieCoEff) {
		this.calorieCoEff = calorieCoEff;
	}
}
