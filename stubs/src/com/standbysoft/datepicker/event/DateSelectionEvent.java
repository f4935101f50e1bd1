/*
 * Stand-in for the commercial date picker's selection event (see JDatePicker): the picker that
 * changed and the date it now holds.
 */
package com.standbysoft.datepicker.event;

import java.util.Date;
import java.util.EventObject;

public class DateSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Date firstDate;

	public DateSelectionEvent(Object source, Date firstDate) {
		super(source);
		this.firstDate = firstDate;
	}

	public Date getFirstDate() {
		return firstDate;
	}
}
