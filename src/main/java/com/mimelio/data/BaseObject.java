package com.mimelio.data;

/**
 * <p>Parent object of all database objects. Stores data about the object
 * such as its unique id, and if it has been modified.</p>
 * 
 * @see {@link com.mimelio.data.ACWorkDB} for an example
 */
public abstract class BaseObject implements Cloneable {
	/**
	 * <P>Object's ID. Needed for HIbernate to work</p>
	 */
	private Integer oid;
	/**
	 * <P>The user this data set belongs to.</p>
	 */
	private String hotSyncUser;
	
	/**
	 * <p>identification of a particular database. This value allow Palm OS to identify whether the information was originally from this database or another.</p>
	 * <p> DATABASE UNIQUE ID "0x00000000".</p>
	 */
	private String uniqueID = "0";
	
	/**
	 * <p>Truthfull indication of whether the database has been modified since its last backup, hotsync, or install.</p>
	 */
	private boolean isDirty = true;
	
	/**
	 * <p>Whether the record is marked as deleted.</p>
	 */
	private boolean isDeleted;
	
	/**
	 * <p>Whether the record is marked as archived.</p>
	 */
	private boolean isArchived;
	
	/**
	 * <p>Whether the record is marked as history.</p>
	 */
	private boolean isHistory;

	/**
	 * Records are equal when they have the same oid, so a record read again from the database
	 * matches the one already listed. A record not yet saved equals only itself.
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (oid == null || obj == null || obj.getClass() != getClass()) return false;
		return oid.equals(((BaseObject) obj).oid);
	}

	public int hashCode() {
		return (oid == null) ? System.identityHashCode(this) : oid.hashCode();
	}

	/**
	 * @return Returns the oid.
	 */
	public Integer getOid() {
		// Stays null until an id is assigned, as on a new record.
		return oid;
	}
	/**
	 * @param oid The oid to set.
	 */
	public void setOid(Integer oid) {
		this.oid = oid;
	}
	/**
	 * @return Returns the hotSyncUser.
	 */
	public String getHotSyncUser() {
		return hotSyncUser;
	}
	/**
	 * @param hotSyncUser The hotSyncUser to set.
	 */
	public void setHotSyncUser(String hotSyncUser) {
		this.hotSyncUser = hotSyncUser;
	}
	/**
	 * @return Returns the uniqueID.
	 */
	public String getUniqueID() {
		// Defaults to "0" until set.
		return uniqueID;
	}
	/**
	 * @param uniqueID The uniqueID to set.
	 */
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	/**
	 * @return Returns the dirty.
	 */
	public boolean isIsDirty() {
		// New objects start dirty, so a fresh record counts as modified until setIsDirty(false) is
		// called. The bean property name is isDirty, so renaming these accessors changes the
		// property name.
		return isDirty;
	}
	/**
	 * @param dirty The dirty to set.
	 */
	public void setIsDirty(boolean dirty) {
		isDirty = dirty;
	}
	/**
	 * @return Returns the deleted.
	 */
	public boolean isIsDeleted() {
		// The deleted, archived and history flags all start false.
		return isDeleted;
	}

	/**
	 * @param isDeleted The deleted to set.
	 */
	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * @return Returns the archived.
	 */
	public boolean isIsArchived() {
		return isArchived;
	}

	/**
	 * @param isArchived The archived to set.
	 */
	public void setIsArchived(boolean isArchived) {
		this.isArchived = isArchived;
	}

	/**
	 * @return Returns the isHistory.
	 */
	public boolean isIsHistory() {
		return isHistory;
	}

	/**
	 * @param isHistory The isHistory to set.
	 */
	public void setIsHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

}
