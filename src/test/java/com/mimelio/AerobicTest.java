/*
 * Drives the Aerobic tab through Driver, the way a user would, on a fresh database. Setup saves
 * the exercise, course and program choices and a health record for today. The one test then walks
 * three records through new, calorie calculation, edit, type and view filters, complete, archive
 * and delete. After each step it polls the database with HQL until the expected rows appear. The
 * steps depend on their order, since each one acts on the records the earlier steps left.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.data.ACCatDB;
import com.mimelio.data.CourseDBAC20;
import com.mimelio.data.ProgramTypeDBAC20;
import com.mimelio.data.WEWorkDB;
import com.mimelio.panels.EditARDialog;

/** The aerobic tab: new with the calorie calculation, edit, type and view filters, complete, archive, delete. */
public class AerobicTest {

	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = Driver.launch();
		// Only Treadmill gets a calorie coefficient, "100", which the Calculate step's expected
		// 136 is built on.
		ACCatDB run = new ACCatDB();
		run.setExType("Treadmill");
		run.setCalorieCoEff("100");
		run.setHotSyncUser("Trainer");
		ACCatDB bike = new ACCatDB();
		bike.setExType("Bike");
		bike.setHotSyncUser("Trainer");
		CourseDBAC20 park = new CourseDBAC20();
		park.setExType("Park");
		park.setHotSyncUser("Trainer");
		ProgramTypeDBAC20 hills = new ProgramTypeDBAC20();
		hills.setExType("Hills");
		hills.setHotSyncUser("Trainer");
		// Weight 100 feeds the calorie calculation, and max heart rate 200 gives the 75% label
		// (150 of 200).
		WEWorkDB health = new WEWorkDB();
		health.setPun("First Client");
		health.setDaysNum(Main.getSelectedDaysNum());
		health.setWeight(new Integer(100));
		health.setMaxHR(new Integer(200));
		Driver.save(run, bike, park, hills, health);
		Driver.tab("Aerobic");
	}

	/**
	 * The extra condition is appended to the query, so it must start with "and".
	 */
	static List<?> rows(String where) throws Exception {
		return Driver.rows("from ACWorkDB where name = 'Treadmill' " + where);
	}

	/**
	 * Polls until the count is exactly n, failing after Driver.WAIT, then idles so the table
	 * catches up with the database.
	 */
	static void waitRows(final String where, final int n) throws Exception {
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rows(where).size() == n;
			}
		});
		Driver.idle();
	}

	/**
	 * Returns the dialog still open and unsaved: the category is chosen, the date is daysAhead
	 * days from now, the time is 30 minutes and the high heart rate is 100 plus the calories.
	 */
	static EditARDialog newRecord(String category, int daysAhead, String calories) throws Exception {
		Driver.press(Driver.panel(), "New");
		final EditARDialog d = (EditARDialog) Driver.waitDialog("Aerobic workout");
		Driver.idle();
		Driver.choose((JComboBox) Driver.field(d, "cmbCategory"), category);
		final java.util.Date day = new java.util.Date(System.currentTimeMillis() + daysAhead * Main.dayInMillis());
		Driver.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((com.standbysoft.datepicker.JDatePicker) Driver.field(d, "datePicker")).setSelectedDate(day);
				return null;
			}
		});
		// Deriving the high heart rate from the calories keeps each record distinct: "50" gives
		// 150 and "70" gives 170.
		Driver.type(d, "txtTimeH", "0", "txtTimeM", "30", "txtHeartRateA", "100", "txtHeartRateB",
				String.valueOf(100 + Integer.parseInt(calories)), "txtCalories", calories);
		return d;
	}

	@Test
	public void aerobicRecordsGoThroughTheirWholeLife() throws Exception {
		EditARDialog d = newRecord("Treadmill", 0, "50");
		Driver.choose((JComboBox) Driver.field(d, "cmbCourse"), "Park");
		Driver.choose((JComboBox) Driver.field(d, "cmbProgram"), "Hills");
		Driver.press(d, "Calculate");
		Driver.idle();
		// 100 lb is 45.36 kg; 45.36 * 30 min * 100 / 1000 = 136
		assertEquals("136", ((JTextField) Driver.field(d, "txtCalories")).getText());
		Driver.close(d, "Save");
		// The calculated 136 replaced the typed 50, but the high heart rate stays 150, set from
		// that 50 earlier.
		waitRows("and calories = 136 and course = 'Park' and programType = 'Hills' and heartRateRangeB = 150", 1);
		// Two rides, tomorrow (50 calories, rate 150) and the day after (70, rate 170), so there
		// are three records in all.
		Driver.close(newRecord("Bike", 1, "50"), "Save");
		Driver.close(newRecord("Bike", 2, "70"), "Save");
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Driver.rows("from ACWorkDB where name = 'Bike'").size() == 2;
			}
		});
		// "All" brings the future-dated rides into the table.
		JComboBox range = Driver.rangeCombo();
		Driver.choose(range, "All");

		// Editing tomorrow's ride shows its own values, not the latest ride's.
		JTable t = Driver.select(6, new Integer(50));
		Driver.doubleClick(t);
		d = (EditARDialog) Driver.waitDialog("Aerobic workout");
		Driver.idle();
		Driver.idle();
		assertEquals("150", ((JTextField) Driver.field(d, "txtHeartRateB")).getText());
		assertEquals("75%", ((JLabel) Driver.field(d, "lblPercentageOfMaxB")).getText());
		Driver.type(d, "txtSpeed", "6");
		Driver.press(d, "Save");
		// Calories 50 still matching after the save shows that the edit changed only the speed.
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Driver.rows("from ACWorkDB where speed = '6' and calories = 50").size() == 1;
			}
		});
		Driver.idle();

		// Type filter and view filter.
		JComboBox type = (JComboBox) Driver.field(Driver.panel(), "cmbType");
		Driver.choose(type, "Bike");
		assertEquals(2, t.getRowCount());
		// Item 0 lifts the type filter, so all three rows show again.
		Driver.choose(type, type.getItemAt(0).toString());
		assertEquals(3, t.getRowCount());

		Driver.select(6, new Integer(136));
		Driver.menu(main, "Complete");
		waitRows("and completed = true", 1);
		Driver.select(6, new Integer(136));
		Driver.press(Driver.panel(), "Archive");
		waitRows("and isArchived = true", 1);
		// The archived Treadmill record is hidden here, leaving the two rides.
		Driver.choose((JComboBox) Driver.field(Driver.panel(), "cmbView"), "Not archived");
		assertEquals(2, t.getRowCount());
		// Back to all records so the archived row can be selected for the delete.
		Driver.choose((JComboBox) Driver.field(Driver.panel(), "cmbView"), "All records");
		Driver.select(6, new Integer(136));
		Driver.press(Driver.panel(), "Delete");
		Driver.answer("Confirm delete", "Yes");
		// The delete only flags the row: it stays in the database with isDeleted true, yet drops
		// out of the table.
		waitRows("and isDeleted = true", 1);
		assertEquals(2, t.getRowCount());
	}
}
