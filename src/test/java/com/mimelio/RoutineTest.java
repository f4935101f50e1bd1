/*
 * Drives the Routines tab through the whole life of routines and their items, checking each step
 * against the stored rows. Setup saves one strength exercise for the HotSync user Trainer, so the
 * item dialog has a type to choose. The single test runs in a fixed order, and each step relies on
 * the rows the earlier steps left. Routine names are matched through the items' pun field.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.data.RoutineItemDB;
import com.mimelio.data.SRCatDB;

/** The routines tab: add, rename and delete routines; new, edit, archive and delete items. */
public class RoutineTest {

	/**
	 * Bench must be saved before the tab opens so that the item dialog's type list has it at index
	 * 0.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Driver.launch();
		SRCatDB bench = new SRCatDB();
		bench.setExType("Bench");
		bench.setHotSyncUser("Trainer");
		Driver.save(bench);
		Driver.tab("Routines");
	}

	/**
	 * Presses a button on the current panel, then types the text into the first field of the Input
	 * dialog that follows and confirms with OK.
	 */
	static void input(String button, String text) throws Exception {
		Driver.press(Driver.panel(), button);
		JDialog d = Driver.waitDialog("Input");
		Driver.all(d, JTextField.class).get(0).setText(text);
		Driver.close(d, "OK");
	}

	@Test
	public void routinesAndTheirItems() throws Exception {
		input("Add routine", "Upper");
		Driver.count("from RoutineTypeDB where name = 'Upper' and hotSyncUser = 'Trainer'", 1);
		// The item dialog once opened still offers a routine added afterwards.
		Driver.press(Driver.panel(), "New item");
		Driver.close(Driver.waitDialog("Routine item"), "Cancel");
		input("Add routine", "Lower");
		Driver.press(Driver.panel(), "New item");
		final JDialog d = Driver.waitDialog("Routine item");
		final JComboBox routines = Driver.field(d, "cmbRoutine");
		// Lower was added last, so it is expected as the final entry; the assertion below confirms
		// that the list was refreshed.
		Driver.choose(routines, routines.getItemCount() - 1);
		assertEquals("Lower", routines.getSelectedItem().toString());
		Driver.choose((JComboBox) Driver.field(d, "cmbType"), 0);
		Driver.type(d, "txtWeight", "50", "txtReps", "8", "txtSets", "3");
		Driver.close(d, "Save");
		// pun holds the name of the item's routine, so this row belongs to Lower.
		Driver.count("from RoutineItemDB where pun = 'Lower' and name = 'Bench' and sets = 3", 1);

		JTable t = Driver.select(0, "Bench");
		Driver.doubleClick(t);
		JDialog e = Driver.waitDialog("Routine item");
		// Lets queued event work finish before typing, so the new sets value is not overwritten by
		// values loaded into the dialog.
		Driver.idle();
		Driver.type(e, "txtSets", "4");
		Driver.close(e, "Save");
		Driver.count("from RoutineItemDB where pun = 'Lower' and sets = 4", 1);

		Driver.select(0, "Bench");
		Driver.press(Driver.panel(), "Archive");
		Driver.count("from RoutineItemDB where isArchived = true", 1);
		JComboBox view = Driver.field(Driver.panel(), "cmbView");
		// View index 2 must hide the archived row and index 1 must show it; index 0 restores the
		// default view for the later steps.
		Driver.choose(view, 2);
		assertEquals(0, t.getRowCount());
		Driver.choose(view, 1);
		assertEquals(1, t.getRowCount());
		Driver.choose(view, 0);

		input("Rename routine", "Legs");
		// A rename changes the routine row and also the pun of its items, so both counts must move
		// to Legs.
		Driver.count("from RoutineItemDB where pun = 'Legs'", 1);
		Driver.count("from RoutineTypeDB where name = 'Legs'", 1);

		Driver.select(0, "Bench");
		Driver.press(Driver.panel(), "Delete");
		Driver.count("from RoutineItemDB where isDeleted = true", 1);
		assertEquals(0, t.getRowCount());

		// Delete both routines; with none left, Delete and Rename do nothing.
		JComboBox combo = Driver.field(Driver.panel(), "cmbRoutine");
		// Each pass deletes the selected routine after confirming, so the count of deleted
		// routines goes from 1 to 2.
		for (int i = 0; i < 2; i++) {
			Driver.press(Driver.panel(), "Delete routine");
			Driver.answer("Select an Option", "Yes");
			Driver.count("from RoutineTypeDB where isDeleted = true", i + 1);
		}
		assertEquals(0, combo.getItemCount());
		Driver.press(Driver.panel(), "Delete routine");
		Driver.press(Driver.panel(), "Rename routine");
		Driver.idle();
		// With the list empty, neither button may open a confirmation or an input dialog.
		assertNull(Driver.dialog("Select an Option"));
		assertNull(Driver.dialog("Input"));
		List<?> items = Driver.rows("from RoutineItemDB");
		// Delete only flags the item, so its row is still stored.
		assertEquals(true, ((RoutineItemDB) items.get(0)).isIsDeleted());
	}
}
