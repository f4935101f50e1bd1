/*
 * Stand-in for the commercial date picker component that no registry serves: a date field in
 * which the user types a date or steps it with the arrows. It tells its listeners of each change
 * of the date. Only the members the program calls are here.
 */
package com.standbysoft.datepicker;

import com.standbysoft.datepicker.event.DateSelectionAdapter;
import com.standbysoft.datepicker.event.DateSelectionEvent;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JDatePicker extends JPanel {

	private static final long serialVersionUID = 1L;

	private final SpinnerDateModel model = new SpinnerDateModel();
	private final JSpinner spinner = new JSpinner(model);
	private final List listeners = new ArrayList();

	public JDatePicker() {
		super(new BorderLayout());
		setDateFormat(DateFormat.SHORT);
		add(spinner, BorderLayout.CENTER);
		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				DateSelectionEvent event = new DateSelectionEvent(JDatePicker.this, getSelectedDate());
				Iterator i = new ArrayList(listeners).iterator();
				while (i.hasNext()) {
					((DateSelectionAdapter) i.next()).dateSelectionChanged(event);
				}
			}
		});
	}

	/**
	 * Shows the date in the given DateFormat style (SHORT, MEDIUM, LONG or FULL).
	 */
	public void setDateFormat(int style) {
		DateFormat df = DateFormat.getDateInstance(style);
		String pattern = (df instanceof SimpleDateFormat) ? ((SimpleDateFormat) df).toPattern() : "MM/dd/yyyy";
		spinner.setEditor(new JSpinner.DateEditor(spinner, pattern));
	}

	public Date getSelectedDate() {
		return model.getDate();
	}

	public void setSelectedDate(Date date) {
		model.setValue(date);
	}

	public void addDateSelectionListener(DateSelectionAdapter l) {
		listeners.add(l);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		spinner.setEnabled(enabled);
	}
}
