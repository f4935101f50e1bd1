package com.mimelio.data;

/**
 * A named routine. Its items carry the routine's name in their pun.
 */
public class RoutineTypeDB extends BaseObject {

	/**
	 * <p>Routine name</p>
	 */
	private String name;

	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
