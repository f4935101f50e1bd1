/*
 * Drives each log book tab of the running program from its New dialog to a deleted row, checking
 * the rows kept for First Client in the database alongside the tables on screen. Before any test,
 * start saves a profile with age 40 for that client and picks the first date range. life walks one
 * tab through save, edit, archive and delete. openSynced puts a row straight into the database and
 * opens it from its tab, as a sync would. Saves are checked through waitRows, which polls until
 * the expected count appears instead of checking once.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.data.BaseObject;
import com.mimelio.data.ClientProfileDB;
import com.mimelio.data.MeWorkDB;
import com.mimelio.data.NotesDBAC20;
import com.mimelio.data.WEWorkDB;
import com.standbysoft.datepicker.JDatePicker;

/** The measurements, health, payments and notes tabs, each from New to Delete. */
public class LogBookTest {

	static Main main;
	/**
	 * The same list as Driver.errors; it is passed as the message of each emptiness check.
	 */
	static final List<Throwable> errors = Driver.errors;

	@BeforeClass
	public static void start() throws Exception {
		main = Driver.launch();
		ClientProfileDB profile = new ClientProfileDB();
		profile.setPun("First Client");
		profile.setAge(new Integer(40));
		Driver.save(profile);
		// Sets the current client again now that its profile row exists.
		Main.setClient(Main.getClient());
		JComboBox range = Driver.rangeCombo();
		Driver.choose(range, 0);
	}

	/**
	 * where must be empty or start with "and", as in rows("MeWorkDB", "and neckL = 15"), because
	 * it is joined after the pun condition.
	 */
	static List<?> rows(String entity, String where) throws Exception {
		return Driver.rows("from " + entity + " where pun = 'First Client' " + where);
	}

	/**
	 * Waits until the query returns exactly n rows; more or fewer keep it waiting.
	 */
	static void waitRows(final String entity, final String where, final int n) throws Exception {
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rows(entity, where).size() == n;
			}
		});
		Driver.idle();
	}

	static void date(final JDialog d, final Date day) throws Exception {
		Driver.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((JDatePicker) Driver.field(d, "datePicker")).setSelectedDate(day);
				return null;
			}
		});
	}

	/**
	 * Runs a record of one tab through its life: New with the given fields, an edit that moves it
	 * to tomorrow and changes the last field, archive with the View filter, and delete.
	 */
	static void life(String tab, String title, String entity, String check, String... fields) throws Exception {
		Driver.tab(tab);
		Driver.press(Driver.panel(), "New");
		JDialog d = Driver.waitDialog(title);
		Driver.idle();
		// fields alternates field names and values, such as "txtNeckL", "15", "txtCalvesR", "4".
		Driver.type(d, fields);
		Driver.close(d, "Save");
		waitRows(entity, check, 1);
		JTable t = Driver.all(Driver.panel(), JTable.class).get(0);
		assertEquals(1, t.getRowCount());
		// The saved day number, kept so the edit below can be checked as today + 1.
		int today = ((Integer) Driver.field(rows(entity, check).get(0), "daysNum")).intValue();

		t.setRowSelectionInterval(0, 0);
		Driver.doubleClick(t);
		d = Driver.waitDialog(title);
		Driver.idle();
		// The last pair's field must reopen holding its value. It is then overwritten with 9, so
		// this save changes the record as well as moving it a day ahead.
		assertEquals(fields[fields.length - 1], ((javax.swing.text.JTextComponent) Driver.field(d, fields[fields.length - 2])).getText());
		date(d, new Date(System.currentTimeMillis() + Main.dayInMillis()));
		Driver.type(d, fields[fields.length - 2], "9");
		Driver.close(d, "Save");
		waitRows(entity, "and daysNum = " + (today + 1), 1);

		Driver.select(0, t.getValueAt(0, 0));
		Driver.press(Driver.panel(), "Archive");
		waitRows(entity, "and isArchived = true", 1);
		JComboBox view = Driver.field(Driver.panel(), "cmbView");
		// With the row archived, view 2 shows no rows and view 1 shows it; view 0 restores the
		// filter for the Delete step.
		Driver.choose(view, 2);
		assertEquals(0, t.getRowCount());
		Driver.choose(view, 1);
		assertEquals(1, t.getRowCount());
		Driver.choose(view, 0);

		Driver.select(0, t.getValueAt(0, 0));
		Driver.press(Driver.panel(), "Delete");
		Driver.answer("Confirm delete", "Yes");
		// The row stays in the database, flagged deleted, and leaves the table.
		waitRows(entity, "and isDeleted = true", 1);
		assertEquals(0, t.getRowCount());
		assertTrue(errors.toString(), errors.isEmpty());
	}

	/** Saves a record as a sync brings it, then opens it from its tab, as its only row. */
	static JDialog openSynced(String tab, String title, BaseObject record) throws Exception {
		// The tab must show no other rows, since the wait below is for exactly one row; life
		// leaves its tab empty.
		Driver.save(record);
		Driver.tab(tab);
		final JTable t = Driver.all(Driver.panel(), JTable.class).get(0);
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return t.getRowCount() == 1;
			}
		});
		t.setRowSelectionInterval(0, 0);
		Driver.doubleClick(t);
		JDialog d = Driver.waitDialog(title);
		Driver.idle();
		return d;
	}

	@Test
	public void measurements() throws Exception {
		// Makes a record with neckL 15 and calvesR 4, then edits calvesR to 9 and moves the record
		// to the next day.
		life("Measurements", "Measurements", "MeWorkDB", "and neckL = 15 and calvesR = 4", "txtNeckL", "15", "txtCalvesR", "4");
		// The View filter holds when the date range changes.
		Driver.tab("Measurements");
		JComboBox view = Driver.field(Driver.panel(), "cmbView");
		// After dateChanged reloads the tab, view 1 must still apply, so the table stays empty.
		Driver.choose(view, 1);
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				Main.getParentReference();
				LogPanel log = Driver.all(main, LogPanel.class).get(0);
				log.dateChanged();
				return null;
			}
		});
		Driver.idle();
		assertEquals(0, Driver.all(Driver.panel(), JTable.class).get(0).getRowCount());
		Driver.choose(view, 0);

		// A record with blank measurements opens with those fields empty.
		MeWorkDB m = new MeWorkDB();
		m.setPun("First Client");
		m.setDaysNum(Main.getSelectedDaysNum());
		// Only neckL is set; neckR, left unset, must open as empty text.
		m.setNeckL(new Integer(14));
		JDialog d = openSynced("Measurements", "Measurements", m);
		assertEquals("14", ((JTextField) Driver.field(d, "txtNeckL")).getText());
		assertEquals("", ((JTextField) Driver.field(d, "txtNeckR")).getText());
		Driver.close(d, "Cancel");
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void healthWithTheMaxHeartRateFromTheAge() throws Exception {
		Driver.tab("Health");
		Driver.press(Driver.panel(), "New");
		JDialog d = Driver.waitDialog("Health");
		Driver.press(d, "Calculate");
		Driver.idle();
		// 180 is 220 less the age of 40 saved in start.
		assertEquals("180", ((JTextField) Driver.field(d, "txtMaxHR")).getText());
		Driver.close(d, "Cancel");
		life("Health", "Health", "WEWorkDB", "and weight = 150", "txtDias", "70", "txtWeight", "150");

		// A record with only its cholesterol opens, and a new one takes its readings and total.
		WEWorkDB w = new WEWorkDB();
		w.setPun("First Client");
		w.setDaysNum(Main.getSelectedDaysNum());
		w.setCholesterolLDL(new Integer(130));
		w.setCholesterolHDL(new Integer(50));
		d = openSynced("Health", "Health", w);
		assertEquals("", ((JTextField) Driver.field(d, "txtWeight")).getText());
		Driver.close(d, "Cancel");
		Driver.press(Driver.panel(), "New");
		d = Driver.waitDialog("Health");
		Driver.idle();
		// A new record starts from the latest cholesterol: LDL 130 is filled in, and the total of
		// 180 is the 130 plus the 50 saved above.
		assertEquals("130", ((JTextField) Driver.field(d, "txtCholesterolLDL")).getText());
		assertEquals("180", ((JLabel) Driver.field(d, "lblCalculatedTotalCholesterol")).getText());
		Driver.close(d, "Cancel");
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void paymentsWithTheirMethod() throws Exception {
		// New then Cancel on an empty tab.
		Driver.tab("Payments");
		Driver.press(Driver.panel(), "New");
		Driver.close(Driver.waitDialog("Payment"), "Cancel");
		Driver.press(Driver.panel(), "New");
		final JDialog d = Driver.waitDialog("Payment");
		// Choosing a method and cancelling must not raise errors.
		Driver.choose((JComboBox) Driver.field(d, "cmbMethod"), 1);
		Driver.close(d, "Cancel");
		assertTrue(errors.toString(), errors.isEmpty());
		life("Payments", "Payment", "PaymentsDBAC20", "and amount = '25' and sessions = 2", "txtAmount", "25", "txtSessions", "2");
		List<?> payments = rows("PaymentsDBAC20", "");
		// life never sets a method, so the saved payment keeps method 0.
		assertEquals(new Integer(0), ((com.mimelio.data.PaymentsDBAC20) payments.get(0)).getMethod());

		// A digit typed in front of an amount's whole part.
		Driver.press(Driver.panel(), "New");
		final JDialog p = Driver.waitDialog("Payment");
		final JTextField amount = Driver.field(p, "txtAmount");
		Driver.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				amount.setText("12.50");
				// The insert at offset 0 goes in front of the whole part 12, and the amount must
				// accept it as 312.50.
				amount.getDocument().insertString(0, "3", null);
				return null;
			}
		});
		assertEquals("312.50", amount.getText());
		Driver.close(p, "Cancel");
	}

	@Test
	public void notesFollowTheDatabase() throws Exception {
		life("Notes", "Note", "NotesDBAC20", "and title = 'Hello' and noteTxt = 'text'", "txtTitle", "Hello", "txtNote", "text");
		NotesDBAC20 n = new NotesDBAC20();
		n.setPun("First Client");
		n.setTitle("From sync");
		n.setDaysNum(Main.getSelectedDaysNum());
		Driver.save(n);
		Driver.tab("Notes");
		Driver.select(1, "From sync");
		// A row saved straight to the database must still have an oid once its tab lists it.
		assertTrue(((BaseObject) rows("NotesDBAC20", "and title = 'From sync'").get(0)).getOid() != null);
	}
}
