package com.mimelio.data;

/**
 * Course category. exType defaults to "Untitled", so toString returns that until set.
 */
public class CourseDBAC20 extends BaseObject {

    /**
     * <p>Type of Exercise i.e. Standard, Upper Body, Lower Body, etc..</p>
     */
    private String exType = "Untitled";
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
    
    public String toString() {
        return exType;
    }

}
