/*
 * Checks the main window of the running program: the date range combo and its dialogs, switching
 * between the log book, charts and reports, a sorted payments table whose Archive acts on the row
 * shown, and the keys of an edit dialog. The tests share one program and the log book panel, both
 * found in start. select changes a combo through invokeLater without waiting, and key changes a
 * field through Driver.onEdt.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.data.PaymentsDBAC20;
import com.mimelio.data.WEWorkDB;
import com.standbysoft.datepicker.JDatePicker;

/** The main window: date range, view switching, sorting, and the edit dialogs' keys. */
public class MainWindowTest {

	static Main main;
	static LogPanel log;

	@BeforeClass
	public static void start() throws Exception {
		main = Driver.launch();
		log = Driver.all(main, LogPanel.class).get(0);
	}

	static void select(final JComboBox c, final int index) {
		// invokeLater does not wait, so the test thread is free to handle the "Select date" dialog
		// that indexes 7 and 8 bring up.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				c.setSelectedIndex(index);
			}
		});
	}

	/**
	 * Midnight of the day n days before today; daysAgo(7) is midnight a week ago and daysAgo(0) is
	 * midnight today.
	 */
	static Date daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c.getTime();
	}

	@Test
	public void dateRangeSetsThePeriodAndSurvivesCancelledDialogs() throws Exception {
		final JComboBox range = Driver.rangeCombo();
		JLabel period = null;
		for (JLabel l : Driver.all(main, JLabel.class)) {
			// The period label is the one whose text holds " -- "; if several match, the last one
			// wins.
			if (l.getText() != null && l.getText().contains(" -- ")) period = l;
		}
		// Index 4 sets the range from a week ago to today, shown as both short dates joined by "
		// -- ".
		select(range, 4);
		Driver.idle();
		assertEquals(daysAgo(7), Main.getSelectedDate());
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		assertEquals(df.format(daysAgo(7)) + " -- " + df.format(new Date()), period.getText());

		// Index 7 opens the "Select date" dialog; its two pickers set the start and end dates.
		select(range, 7);
		JDialog d = Driver.waitDialog("Select date");
		final List<JDatePicker> pickers = Driver.all(d, JDatePicker.class);
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				pickers.get(0).setSelectedDate(daysAgo(20));
				pickers.get(1).setSelectedDate(daysAgo(10));
				return null;
			}
		});
		Driver.press(d, "OK");
		Driver.idle();
		assertEquals(daysAgo(20), Main.getSelectedDate());
		assertEquals(daysAgo(10), Main.getLastSelectionDate());

		// Closing the range dialog by its window keeps the range and does not reopen it.
		select(range, 7);
		d = Driver.waitDialog("Select date");
		// Closes the dialog as its window's close button would, instead of through a button.
		d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		Driver.idle();
		Driver.idle();
		assertNull(Driver.dialog("Select date"));
		assertEquals(daysAgo(20), Main.getSelectedDate());
		assertEquals(7, range.getSelectedIndex());

		// Cancelling "Select date..." goes back to the range.
		select(range, 8);
		// Index 8 asks, and Cancel must return the combo to 7 with no dialog left open.
		Driver.answer("Select date", "Cancel");
		Driver.idle();
		assertEquals(7, range.getSelectedIndex());
		assertNull(Driver.dialog("Select date"));
		select(range, 2);
		Driver.idle();
		// Index 2 must start the range at midnight today.
		assertEquals(daysAgo(0), Main.getSelectedDate());
	}

	@Test
	public void viewMenuAndToolbarSwitchTheCardsAndTabs() throws Exception {
		Driver.menu(main, "Charts");
		Driver.idle();
		assertTrue(Driver.all(main, com.mimelio.charts.ChartPanel.class).get(0).isShowing());
		Driver.menu(main, "Reports");
		Driver.idle();
		assertTrue(Driver.all(main, com.mimelio.reports.ReportPanel.class).get(0).isShowing());
		Driver.menu(main, "Log book");
		Driver.idle();
		assertTrue(log.isShowing());
		// Each tab name must be the title of the tab it selects.
		for (String tab : new String[] { "Aerobic", "Measurements", "Health", "Payments", "Notes", "Strength" }) {
			Driver.tab(tab);
			assertEquals(tab, log.getTitleAt(log.getSelectedIndex()));
		}
		Driver.menu(main, "Charts");
		Driver.idle();
		// Choosing a log book tab while the charts are showing must bring the log book back.
		Driver.tab("Notes");
		assertTrue(log.isShowing());
	}

	@Test
	public void sortedTableActsOnTheRowsShown() throws Exception {
		// Saved in this order, 'second' with amount 20 and then 'first' with 10. Column 4 shows
		// the note, so unsorted row 0 is 'second'.
		String[][] rows = { { "20", "second" }, { "10", "first" } };
		for (int i = 0; i < rows.length; i++) {
			PaymentsDBAC20 p = new PaymentsDBAC20();
			p.setPun(Main.getClient().getName());
			p.setDaysNum(Main.getSelectedDaysNum());
			p.setAmount(rows[i][0]);
			p.setaNote(rows[i][1]);
			Driver.save(p);
		}
		Driver.tab("Payments");
		Driver.idle();
		final JTable table = Driver.waitFor(new Callable<JTable>() {
			public JTable call() {
				for (JTable t : Driver.all(log.getSelectedComponent(), JTable.class)) {
					if (t.getRowCount() == 2) return t;
				}
				return null;
			}
		});
		assertEquals("second", table.getValueAt(0, 4));
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				Rectangle r = table.getTableHeader().getHeaderRect(1);
				// Clicking the header of column 1 sorts the table, after which row 0 must show
				// 'first'.
				table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false));
				table.setRowSelectionInterval(0, 0);
				return null;
			}
		});
		assertEquals("first", table.getValueAt(0, 4));
		// Archive runs with view row 0 selected. It must archive 'first', which was saved second,
		// so the action maps the row shown to its own record.
		Driver.press((java.awt.Container) log.getSelectedComponent(), "Archive");
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Driver.rows("from PaymentsDBAC20 where isArchived = true").size() == 1;
			}
		});
		Driver.idle();
		List<?> archived = Driver.rows("from PaymentsDBAC20 where isArchived = true");
		assertEquals("first", ((PaymentsDBAC20) archived.get(0)).getaNote());
		Color[] fg = Driver.onEdt(new Callable<Color[]>() {
			public Color[] call() {
				// The selection is cleared so selection colors do not replace the foreground, and
				// the 'first' row is found again because archiving may reorder the rows.
				table.clearSelection();
				int first = "first".equals(table.getValueAt(0, 4)) ? 0 : 1;
				Component a = table.prepareRenderer(table.getCellRenderer(first, 4), first, 4);
				Color archivedColor = a.getForeground();
				Component b = table.prepareRenderer(table.getCellRenderer(1 - first, 4), 1 - first, 4);
				return new Color[] { archivedColor, b.getForeground() };
			}
		});
		assertEquals(Color.GRAY, fg[0]);
		assertTrue(!Color.GRAY.equals(fg[1]));
	}

	@Test
	public void enterSavesEscapeCancelsAndShiftTabWraps() throws Exception {
		Driver.tab("Health");
		int before = Driver.rows("from WEWorkDB").size();
		Driver.press((java.awt.Container) log.getSelectedComponent(), "New");
		final JDialog d = Driver.waitDialog("Health");
		JTextField first = null;
		for (JTextField f : Driver.all(d, JTextField.class)) {
			// The first plain text field, skipping formatted ones; the bpDias of 80 checked below
			// shows it is the diastolic field.
			if (first == null && !(f instanceof javax.swing.JFormattedTextField)) first = f;
		}
		final JTextField field = first;
		// Enter must save the dialog, adding one WEWorkDB row.
		key(field, "80", KeyEvent.VK_ENTER);
		final int expected = before + 1;
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Driver.rows("from WEWorkDB").size() == expected;
			}
		});
		WEWorkDB saved = (WEWorkDB) Driver.rows("from WEWorkDB order by oid desc").get(0);
		assertEquals(new Integer(80), saved.getBpDias());

		Driver.press((java.awt.Container) log.getSelectedComponent(), "New");
		Driver.waitDialog("Health");
		// Reuses field and d from the first dialog, so this relies on New showing the same dialog
		// instance again; Escape must close it without saving.
		key(field, "90", KeyEvent.VK_ESCAPE);
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !d.isShowing();
			}
		});
		Driver.idle();
		assertEquals(expected, Driver.rows("from WEWorkDB").size());

		Component label = Driver.all(d, JLabel.class).get(0);
		// The component before the first label must be the last one, so Shift+Tab from the start
		// wraps to the end.
		Component last = d.getFocusTraversalPolicy().getComponentBefore(d, label);
		assertSame(d.getFocusTraversalPolicy().getLastComponent(d), last);
	}

	/**
	 * Sets the text, then dispatches a KEY_PRESSED with the given code; CHAR_UNDEFINED marks it as
	 * a key with no character.
	 */
	static void key(final JTextField field, final String text, final int code) throws Exception {
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				field.setText(text);
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
						KeyEvent.CHAR_UNDEFINED));
				return null;
			}
		});
	}
}
