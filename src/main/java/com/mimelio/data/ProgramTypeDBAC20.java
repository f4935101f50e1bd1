package com.mimelio.data;

public class ProgramTypeDBAC20 extends BaseObject {

	private String exType;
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
     * exType has no default, so this returns null until set.
     */
    public String toString() {
        return exType;
    }
}
