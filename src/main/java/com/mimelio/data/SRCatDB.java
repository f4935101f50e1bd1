package com.mimelio.data;

import java.util.Collection;

/**
 * Exercise entry, sorted by exType. Instructions default to "N/A", and routineItem is null until
 * set.
 */
public class SRCatDB extends BaseObject implements Comparable {
	
    /**
     * <p>Type of Exercise i.e. Standard, Upper Body, Lower Body, etc..</p>
     */
    private String exType = "Untitled";
    
    /**
     * <p>Instructions on how to do this exercise.</p>
     */
    private String instructions = "N/A";
    
    /**
     * <p>What category or classification of exercise this is</p>
     */
    private Integer classification;
    
    /**
     *   These are the Strings that represent the various categories to show to the user
     */
    public static final String[] classifications = {
        "Unfiled",
        "Neck", 
        "Back",
        "Shoulders",
        "Trapezius",
        "Chest",
        "Biceps",
        "Triceps",
        "Forearms",
        "LowerBack",
        "Abs",
        "Obliques",
        "Gluteos",
        "Adductors",
        "Quadriceps",
        "Hamstrings",
        "Calves"
    };
    
    /**
     * Untyped collection, null until setRoutineItem is called.
     */
    private Collection routineItem;
    
    public int compareTo(Object obj) {
        // Any other type compares as equal, so it keeps its position when sorted with these.
        if (!(obj instanceof SRCatDB))
            return 0;
        // Case-sensitive ordering: "Squat" sorts before "bench" because uppercase letters come
        // first.
        return this.exType.compareTo(((SRCatDB)obj).exType);
    }
    
	/**
	 * @return Returns the routineItem.
	 */
	public Collection getRoutineItem() {
		return routineItem;
	}
	/**
	 * @param routineItem The routineItem to set.
	 */
	public void setRoutineItem(Collection routineItem) {
		this.routineItem = routineItem;
	}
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
	 * @return Returns the instructions.
	 */
	public String getInstructions() {
		return instructions;
	}
	/**
	 * @param instructions The instructions to set.
	 */
	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
	/**
	 * @return Returns the classification.
	 */
	public Integer getClassification() {
		return classification;
	}
	/**
	 * @param classification The classification to set.
	 */
	public void setClassification(Integer classification) {
		this.classification = classification;
	}
}
