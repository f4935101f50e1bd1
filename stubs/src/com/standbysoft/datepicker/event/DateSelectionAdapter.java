/*
 * Stand-in for the commercial date picker's listener adapter (see JDatePicker): subclasses
 * override dateSelectionChanged.
 */
package com.standbysoft.datepicker.event;

public abstract class DateSelectionAdapter {

	public void dateSelectionChanged(DateSelectionEvent event) {
	}
}
