package com.mimelio.data;

/**
 * A client of the trainer. Every record of the client is tied to it by name (pun). The profile is
 * not stored with the client: it is loaded by that name and set here.
 */
public class ClientsDB extends BaseObject implements Comparable {

	/**
	 * <p>Client name</p>
	 */
	private String name;

	/**
	 * <p>Profile of the client, null when none has been saved.</p>
	 */
	private ClientProfileDB profile;

	public int compareTo(Object obj) {
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(((ClientsDB) obj).name));
	}

	public String toString() {
		return name;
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
	 * @return Returns the profile.
	 */
	public ClientProfileDB getProfile() {
		return profile;
	}
	/**
	 * @param profile The profile to set.
	 */
	public void setProfile(ClientProfileDB profile) {
		this.profile = profile;
	}
}
