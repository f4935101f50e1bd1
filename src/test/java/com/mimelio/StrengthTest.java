/*
 * Takes strength records through their whole life on the Strength tab, checking each step against
 * the stored SRWorkDB rows. Setup saves Bench and Squat for Trainer, opens the tab and picks the
 * first date range. The single test runs in order, and the row counts it expects (4, then 3, then
 * at least 5) depend on what each earlier step added, archived or deleted. bench() and waitRows()
 * filter on name Bench plus an extra clause that must start with and.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.data.RoutineItemDB;
import com.mimelio.data.RoutineTypeDB;
import com.mimelio.data.SRCatDB;
import com.mimelio.data.SRWorkDB;
import com.mimelio.panels.EditSRDialog;

/** The strength tab: new, edit, complete, archive, view filter, delete and apply routine. */
public class StrengthTest {

	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = Driver.launch();
		SRCatDB bench = new SRCatDB();
		bench.setExType("Bench");
		bench.setHotSyncUser("Trainer");
		SRCatDB squat = new SRCatDB();
		squat.setExType("Squat");
		squat.setHotSyncUser("Trainer");
		Driver.save(bench, squat);
		Driver.tab("Strength");
		// Picks the first date range, under which all the row counts below are taken.
		Driver.choose(Driver.rangeCombo(), 0);
	}

	static List<?> bench(String where) throws Exception {
		// Rows come back ordered by oid, so the last index is the newest one saved.
		return Driver.rows("from SRWorkDB where name = 'Bench' " + where + " order by oid");
	}

	static EditSRDialog open(String button) throws Exception {
		// With null no button is pressed, for dialogs opened by a double click.
		if (button != null) Driver.press(Driver.panel(), button);
		JDialog d = Driver.waitDialog("Strength workout");
		Driver.idle();
		return (EditSRDialog) d;
	}

	/**
	 * Polls until exactly n Bench rows match, then lets the table refresh before the next step
	 * reads it.
	 */
	static void waitRows(final String where, final int n) throws Exception {
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return bench(where).size() == n;
			}
		});
		Driver.idle();
	}

	@Test
	public void strengthRecordsGoThroughTheirWholeLife() throws Exception {
		// A record for tomorrow (inside the demo period), to be edited later.
		SRWorkDB old = new SRWorkDB();
		old.setName("Bench");
		old.setPun("First Client");
		// Day number for tomorrow: today's day number plus 1.
		old.setDaysNum(new Integer((int) Main.calculateDaysNum(new java.util.Date()) + 1));
		old.setWeight(new Integer(80));
		old.setReps(new Integer(6));
		Driver.save(old);

		// New: three sets of Bench in two days.
		final EditSRDialog d = open("New");
		// Now plus two days in milliseconds, whose day number the saved rows must carry.
		final java.util.Date inTwoDays = new java.util.Date(System.currentTimeMillis() + 2 * Main.dayInMillis());
		// Sets the type and date on the event thread; type index 0 is Bench, the first saved
		// exercise.
		Driver.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((JComboBox) Driver.field(d, "cmbType")).setSelectedIndex(0);
				((com.standbysoft.datepicker.JDatePicker) Driver.field(d, "datePicker")).setSelectedDate(inTwoDays);
				return null;
			}
		});
		Driver.idle();
		Driver.type(d, "txtWeight", "100", "txtReps", "10", "txtSets", "3", "txtSeatPosition1", "4", "txtSeatPosition2", "5");
		Driver.press(d, "Save");
		// Three sets give three separate rows of weight 100.
		waitRows("and weight = 100", 3);
		// Index 2 is the newest of the three; its reps 10 and second seat position 5 come from the
		// typed fields.
		SRWorkDB saved = (SRWorkDB) bench("and weight = 100").get(2);
		assertEquals(new Integer(10), saved.getReps());
		assertEquals(new Integer(5), saved.getPos2());
		assertEquals(Main.calculateDaysNum(inTwoDays), saved.getDaysNum().longValue());

		// Edit the older record: the dialog shows its own values, not the latest Bench's.
		JTable t = Driver.select(3, new Integer(80));
		assertEquals(String.class, t.getColumnClass(2));
		Driver.doubleClick(t);
		EditSRDialog e = open(null);
		assertEquals("80", ((javax.swing.JTextField) Driver.field(e, "txtWeight")).getText());
		Driver.type(e, "txtReps", "12");
		Driver.press(e, "Save");
		waitRows("and weight = 80 and reps = 12", 1);

		// Complete (Edit > Complete), archive, the archived view, delete.
		Driver.select(3, new Integer(80));
		Driver.menu(main, "Complete");
		waitRows("and weight = 80 and completed = true", 1);
		Driver.select(3, new Integer(80));
		Driver.press(Driver.panel(), "Archive");
		waitRows("and isArchived = true", 1);
		JComboBox view = (JComboBox) Driver.field(Driver.panel(), "cmbView");
		final JComboBox v = view;
		// View 1 shows only the archived row. View 0 shows 4 rows: three at weight 100 plus the
		// one at 80.
		Driver.choose(v, 1);
		assertEquals(1, t.getRowCount());
		Driver.choose(v, 0);
		assertEquals(4, t.getRowCount());
		Driver.select(3, new Integer(80));
		Driver.press(Driver.panel(), "Delete");
		Driver.answer("Confirm delete", "Yes");
		waitRows("and isDeleted = true", 1);
		// After the delete is confirmed, the record is flagged deleted and 3 rows are left in the
		// table.
		assertEquals(3, t.getRowCount());

		// Apply routine: one row per set, with the seat positions of the last Bench.
		RoutineTypeDB routine = new RoutineTypeDB();
		routine.setName("Upper");
		routine.setHotSyncUser("Trainer");
		RoutineItemDB item = new RoutineItemDB();
		item.setName("Bench");
		item.setPun("Upper");
		item.setWeight(new Integer(50));
		item.setReps(new Integer(8));
		item.setSets(new Integer(2));
		Driver.save(routine, item);
		Driver.press(Driver.panel(), "Apply routine");
		Driver.answer("Apply routine", "OK");
		// Each set becomes its own row, so 2 rows of weight 50 must appear, with seat positions 4
		// and 5 copied from the last Bench.
		waitRows("and weight = 50", 2);
		for (Object o : bench("and weight = 50")) {
			assertEquals(new Integer(4), ((SRWorkDB) o).getPos1());
			assertEquals(new Integer(5), ((SRWorkDB) o).getPos2());
		}
		// At least 5 rows: the 3 left after the delete plus the 2 applied.
		assertTrue(t.getRowCount() >= 5);
	}
}
