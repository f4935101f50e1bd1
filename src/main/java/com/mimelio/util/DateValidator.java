/*
 * Watches date selection changes and acts only in demo mode. When Main.isValidDemoDate rejects the
 * first selected date, it shows an error dialog over the given dialog and resets the picker to the
 * current date.
 */
package com.mimelio.util;

import com.mimelio.Main;
import com.standbysoft.datepicker.JDatePicker;
import com.standbysoft.datepicker.event.DateSelectionAdapter;
import com.standbysoft.datepicker.event.DateSelectionEvent;

import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DateValidator extends DateSelectionAdapter {

	JDialog comp = null;
	
	public DateValidator(JDialog c) {
		super();
		comp = c;
	}
	
	public void dateSelectionChanged(DateSelectionEvent event) {
		if (!Main.isDemoMode()) return;
		if (!Main.isValidDemoDate(event.getFirstDate().getTime())) {
			// Splitting on newlines passes an array, so the option pane shows each line as its own
			// row.
			String msgs[] = Main.getBundle().getString("date.demo.error.range").split("\n");
			JOptionPane.showMessageDialog(comp, msgs, Main.getBundle().getString("date.demo.error.title"), JOptionPane.ERROR_MESSAGE);
			// The reset happens only when the event source is a JDatePicker; any other source
			// keeps the rejected date.
			if (event.getSource() instanceof JDatePicker) {
				((JDatePicker)event.getSource()).setSelectedDate(new Date());
			}
		}
	}
}
