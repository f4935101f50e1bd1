package com.mimelio.data;

/**
 * One exercise of a routine: the exercise name, weight, reps and the number of sets. pun holds the
 * name of the routine it belongs to.
 */
public class RoutineItemDB extends BaseObject {

	/**
	 * <p>Exercise name (an SRCatDB exType)</p>
	 */
	private String name;
	/**
	 * <p>Routine name</p>
	 */
	private String pun;
	private Integer weight;
	private Integer reps;
	private Integer sets;
	/**
	 * <p>The routine, set by the code that loads the item; not stored.</p>
	 */
	private RoutineTypeDB routineType;

	/**
	 * A new, unsaved strength record of this item's exercise, weight and reps.
	 */
	public SRWorkDB produceSRWorkDB() {
		SRWorkDB s = new SRWorkDB();
		s.setName(name);
		s.setWeight(weight);
		s.setReps(reps);
		s.setHotSyncUser(getHotSyncUser());
		return s;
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
	public Integer getSets() {
		return sets;
	}
	public void setSets(Integer sets) {
		this.sets = sets;
	}
	public void setRoutineType(RoutineTypeDB routineType) {
		this.routineType = routineType;
	}
}
