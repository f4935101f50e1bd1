package com.mimelio;

import java.text.DateFormat;

import javax.swing.JPanel;

/**
 * This class defines the form and functions that all of the log panels need to
 * implement.
 */

public abstract class AbstractLogPanel extends JPanel {
	/**
	 * Medium date format for the default locale, package-visible for the log panels; each panel
	 * instance has its own.
	 */
	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/**
	 * This method is called to cause a new item to be added to the model and
	 * selected by the user. The method should fire a main.warning if the save
	 * on a record before adding a new one has failed.
	 */
	public abstract void addItem();

	/**
	 * This method is called by the main application to cause the selected item
	 * to be deleted
	 */
	public abstract void deleteItem();

	/**
	 * This method is called to cause the selected item to be moved to the
	 * archive.
	 */
	public abstract void archiveItem();

	/**
	 * This is called when the main frame date/calendar is changed, the panel
	 * should update its view. This method should always be called for the
	 * currently visible tab and for the tab that is being made active. There is
	 * some runtime performance benefit in not doing this for all tabs.
	 */
	public abstract void dateChanged();

	/**
	 * This is used by the MainFrame to update a log panel if it's fields are
	 * notified of a change
	 */
	public void completeItem() {
	}
}
