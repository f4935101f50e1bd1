/*
 * Drives the running program through its Courses, Categories and Clients dialogs, and checks each
 * step both on screen and in the database rows counted through Driver. All three tests share the
 * one program started in start, so rows made in one test stay in the database for the others. The
 * helpers select, text, keyTyped and click stand in for user input by acting on the event dispatch
 * thread through Driver.onEdt. Of these, select, text and click then call Driver.idle before they
 * return.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.data.ClientProfileDB;
import com.mimelio.data.ClientsDB;
import com.mimelio.data.CourseDBAC20;
import com.mimelio.data.NotesDBAC20;
import com.mimelio.data.WEWorkDB;

/** Edit > Courses, Edit > Categories and File > Change user. */
public class EditorsTest {

	/**
	 * Set once in start and shared by every test in the class, so all tests run against one
	 * program and one database.
	 */
	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = Driver.launch();
	}

	/**
	 * Selects the entry of list whose toString equals name, on the event dispatch thread.
	 */
	static void select(final JList list, final String name) throws Exception {
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				for (int i = 0; i < list.getModel().getSize(); i++) {
					// There is no break: with duplicate names the last match stays selected, and
					// with no match the selection is left as it was.
					if (name.equals(list.getModel().getElementAt(i).toString())) list.setSelectedIndex(i);
				}
				return null;
			}
		});
		Driver.idle();
	}

	/**
	 * Types value into the named field, then calls focusLost on each of its focus listeners with a
	 * synthetic event. Logic that runs when the field loses focus, such as storing the age below,
	 * then runs without moving real focus.
	 */
	static void text(Object owner, String field, String value) throws Exception {
		Driver.type(owner, field, value);
		final JTextField f = Driver.field(owner, field);
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				for (java.awt.event.FocusListener l : f.getFocusListeners()) {
					l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
				}
				return null;
			}
		});
		Driver.idle();
	}

	@Test
	public void coursesAreAddedRenamedAndRemoved() throws Exception {
		Driver.menu(main, "Courses");
		JDialog d = Driver.waitDialog("Edit Courses");
		Driver.press(d, "Add");
		// Add alone already makes a row, tagged with the current HotSync user 'Trainer'.
		Driver.count("from CourseDBAC20 where hotSyncUser = 'Trainer'", 1);
		Driver.type(d, "txtCourseName", "Park");
		Driver.press(d, "Update");
		Driver.count("from CourseDBAC20 where exType = 'Park' and isDeleted = false", 1);
		Driver.press(d, "Add");
		Driver.count("from CourseDBAC20", 2);
		// The lower-case 'park' must be refused as a duplicate of 'Park', so the check ignores
		// case and the list keeps its two entries.
		Driver.type(d, "txtCourseName", "park");
		Driver.press(d, "Update");
		Driver.answer("Duplicate name", "OK");
		Driver.idle();
		JList list = Driver.field(d, "lstCourses");
		assertEquals(2, list.getModel().getSize());
		// The first Remove is declined, so neither the list nor the table shrinks; only the
		// second, confirmed, deletes a row.
		Driver.press(d, "Remove");
		Driver.answer("Confirm delete", "No");
		Driver.idle();
		assertEquals(2, list.getModel().getSize());
		Driver.count("from CourseDBAC20", 2);
		Driver.press(d, "Remove");
		Driver.answer("Confirm delete", "Yes");
		Driver.count("from CourseDBAC20", 1);
		assertEquals(1, list.getModel().getSize());
		Driver.close(d, "OK");

		Driver.tab("Aerobic");
		Driver.press(Driver.panel(), "New");
		JDialog ar = Driver.waitDialog("Aerobic workout");
		JComboBox courses = Driver.field(ar, "cmbCourse");
		// The course kept by this test must be item 1 of the workout dialog's course combo.
		assertEquals("Park", courses.getItemAt(1).toString());
		Driver.close(ar, "Cancel");
	}

	@Test
	public void categoriesReachTheLogBook() throws Exception {
		Driver.menu(main, "Categories");
		JDialog d = Driver.waitDialog("Categories");
		SRPanel sr = Driver.all(d, SRPanel.class).get(0);
		// Update and Remove with no category chosen change nothing.
		keyTyped(sr, "txtExType");
		Driver.press(sr, "Update");
		Driver.press(sr, "Remove");
		Driver.answer("Confirm delete", "Yes");
		Driver.idle();
		// Driver.errors is passed as the message, so a failure prints whatever was raised while
		// Update and Remove ran with nothing chosen.
		assertTrue(Driver.errors.toString(), Driver.errors.isEmpty());
		Driver.press(sr, "Add");
		Driver.type(sr, "txtExType", "Bench", "txtInstructions", "Flat");
		// The panel and combo are looked up again inside the call, so they are read on the event
		// dispatch thread; index 5 is stored as classification 5, as the query below expects.
		Driver.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((JComboBox) Driver.field(Driver.all(Driver.dialog("Categories"), SRPanel.class).get(0), "cmbClassification"))
						.setSelectedIndex(5);
				return null;
			}
		});
		Driver.press(sr, "Save");
		Driver.count("from SRCatDB where exType = 'Bench' and instructions = 'Flat' and classification = 5", 1);
		// Tab 1 of the dialog holds the aerobic categories panel.
		final JTabbedPane tabs = Driver.all(d, JTabbedPane.class).get(0);
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				tabs.setSelectedIndex(1);
				return null;
			}
		});
		ARPanel ar = Driver.all(d, ARPanel.class).get(0);
		keyTyped(ar, "txtName");
		Driver.press(ar, "Update");
		Driver.idle();
		assertTrue(Driver.errors.toString(), Driver.errors.isEmpty());
		Driver.press(ar, "Add");
		Driver.idle();
		// The coefficient is kept as text: the query compares calorieCoEff with the string '080',
		// leading zero included.
		Driver.type(ar, "txtName", "Rower", "txtCoEff", "080");
		keyTyped(ar, "txtName");
		Driver.press(ar, "Save");
		Driver.count("from ACCatDB where exType = 'Rower' and calorieCoEff = '080'", 1);
		// An Add saved with no name still makes a row, which gives two; the confirmed Remove then
		// takes one away.
		Driver.press(ar, "Add");
		Driver.idle();
		keyTyped(ar, "txtName");
		Driver.press(ar, "Save");
		Driver.count("from ACCatDB", 2);
		Driver.press(ar, "Remove");
		Driver.answer("Confirm delete", "Yes");
		Driver.count("from ACCatDB", 1);
		Driver.close(d, "OK");

		Driver.tab("Strength");
		// Item 1 of each log book type combo must be the category saved above, which shows the
		// edits reach the main window once the dialog closes.
		JComboBox types = Driver.field(Driver.panel(), "cmbType");
		assertEquals("Bench", types.getItemAt(1).toString());
		Driver.tab("Aerobic");
		types = Driver.field(Driver.panel(), "cmbType");
		assertEquals("Rower", types.getItemAt(1).toString());
	}

	@Test
	public void clientsAreManagedWithTheirRecords() throws Exception {
		Driver.menu(main, "Change user...");
		final JDialog d = Driver.waitDialog("Clients");
		Driver.press(d, "New client");
		JDialog name = Driver.waitDialog("New client");
		// setText goes straight to the first text field of the name dialog, with no typing events.
		Driver.all(name, JTextField.class).get(0).setText("Ann");
		Driver.close(name, "OK");
		Driver.count("from ClientsDB where name = 'Ann' and hotSyncUser = 'Trainer'", 1);
		Driver.press(d, "New client");
		name = Driver.waitDialog("New client");
		Driver.all(name, JTextField.class).get(0).setText("ann");
		Driver.close(name, "OK");
		// 'ann' differs from 'Ann' only in case and is refused. The name dialog opens again and is
		// closed, and the count stays at two: Ann plus First Client.
		Driver.answer("Name exists", "OK");
		Driver.close(Driver.waitDialog("New client"), "OK");
		Driver.count("from ClientsDB", 2);

		// The profile of a new client: age, then the target heart rate range.
		JList users = Driver.field(d, "lstUsers");
		select(users, "Ann");
		text(d, "txtAge", "40");
		// The age is stored by the focusLost that text fires.
		Driver.count("from ClientProfileDB where pun = 'Ann' and age = 40", 1);
		ClientProfileDB p = (ClientProfileDB) Driver.rows("from ClientProfileDB where pun = 'Ann'").get(0);
		// The profile's health text must be something other than the text used when no user is
		// selected.
		assertFalse("No User Selected".equals(p.getHealth()));
		// A single click on the entry select just chose.
		click(users, 1);
		// The range is reckoned from 220 less the age, whatever Ann weighs.
		WEWorkDB weighed = new WEWorkDB();
		weighed.setPun("Ann");
		weighed.setDaysNum(Main.getSelectedDaysNum());
		weighed.setWeight(new Integer(80));
		Driver.save(weighed);
		// With age 40 the base is 220 less 40, which is 180; with 60 typed into the dialog, the
		// stored bounds must be 126 and 162.
		Driver.press(d, "Calculate THRR");
		JDialog rhr = Driver.waitDialog("Target heart rate range");
		Driver.all(rhr, JTextField.class).get(0).setText("60");
		Driver.close(rhr, "OK");
		Driver.count("from ClientProfileDB where pun = 'Ann' and thrrl = 126 and thrrr = 162", 1);
		// Cancel keeps the range.
		Driver.press(d, "Calculate THRR");
		rhr = Driver.waitDialog("Target heart rate range");
		Driver.all(rhr, JTextField.class).get(0).setText("70");
		Driver.close(rhr, "Cancel");
		Driver.idle();
		Driver.count("from ClientProfileDB where pun = 'Ann' and thrrl = 126 and thrrr = 162", 1);
		// A client with no profile cannot have a range reckoned.
		JButton calculate = Driver.field(d, "btnCalculateTHRR");
		assertTrue(calculate.isEnabled());
		select(users, "First Client");
		// No profile row was saved for First Client in this test, so selecting it disables the
		// button.
		assertFalse(calculate.isEnabled());

		// Rename: the records follow the client.
		NotesDBAC20 note = new NotesDBAC20();
		note.setPun("Ann");
		note.setDaysNum(Main.getSelectedDaysNum());
		// This note is saved straight to the database, so the Rename below can be checked against
		// a table other than the clients.
		Driver.save(note);
		select(users, "Ann");
		Driver.press(d, "Rename");
		JDialog input = Driver.waitDialog("Input");
		Driver.all(input, JTextField.class).get(0).setText("Anna");
		Driver.close(input, "OK");
		Driver.count("from ClientsDB where name = 'Anna'", 1);
		// The note's and the profile's pun both follow the new name.
		Driver.count("from NotesDBAC20 where pun = 'Anna'", 1);
		Driver.count("from ClientProfileDB where pun = 'Anna'", 1);

		// Double-click makes Anna current.
		select(users, "Anna");
		// A click count of two is a double-click. It must make Anna the current client and put her
		// name in the window title.
		click(users, 2);
		assertEquals("Anna", Main.getClient().getName());
		assertEquals("Log Book [Anna]", main.getTitle());

		// Delete, archiving the records.
		select(users, "Anna");
		Driver.press(d, "Delete");
		Driver.answer("Delete client", "Yes");
		// Delete flags rows instead of removing them: the client is marked deleted and its note
		// archived, which leaves only First Client listed.
		Driver.count("from ClientsDB where name = 'Anna' and isDeleted = true", 1);
		Driver.count("from NotesDBAC20 where pun = 'Anna' and isArchived = true", 1);
		assertEquals(1, users.getModel().getSize());
		Driver.close(d, "OK");

		// Another HotSync user, as a sync brings it: the main window's combos and the dialog follow.
		ClientsDB bob = new ClientsDB();
		bob.setName("Bob");
		bob.setHotSyncUser("Other");
		NotesDBAC20 bobsNote = new NotesDBAC20();
		bobsNote.setPun("Bob");
		bobsNote.setTitle("Bob's note");
		bobsNote.setDaysNum(Main.getSelectedDaysNum());
		// Bob and his note are saved straight under HotSync user 'Other', as a sync would bring
		// them.
		Driver.save(bob, bobsNote);
		final JComboBox hotSync = hotSyncCombo();
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				// Adding 'Other' to the HotSync combo and selecting it switches the user; Bob, the
				// only client of that user, must become current.
				hotSync.addItem("Other");
				hotSync.setSelectedItem("Other");
				return null;
			}
		});
		Driver.idle();
		assertEquals("Bob", Main.getClient().getName());
		Driver.tab("Notes");
		// The Notes tab must now list Bob's note.
		Driver.select(1, "Bob's note");
		Driver.menu(main, "Change user...");
		Driver.waitDialog("Clients");
		Driver.idle();
		// users belongs to the dialog d from before, so this check relies on Change user...
		// showing that same dialog again, now listing only Bob.
		assertEquals(1, users.getModel().getSize());
		assertEquals("Bob", users.getModel().getElementAt(0).toString());
		Driver.close(d, "OK");
		List<?> firsts = Driver.rows("from ClientsDB where name = 'First Client'");
		// Switching the HotSync user must not mark the other user's First Client deleted.
		assertTrue(!((ClientsDB) firsts.get(0)).isIsDeleted());
	}

	/** A (non-printing) key typed in a field, which enables a category tab's Update button. */
	static void keyTyped(Object tab, String field) throws Exception {
		// KEY_TYPED events must carry VK_UNDEFINED as their key code. dispatchEvent runs the
		// field's listeners before it returns, so the Update button is enabled when the caller
		// goes on.
		final JTextField name = Driver.field(tab, field);
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				name.dispatchEvent(new java.awt.event.KeyEvent(name, java.awt.event.KeyEvent.KEY_TYPED,
						System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, (char) 1));
				return null;
			}
		});
	}

	static void click(final JList list, final int count) throws Exception {
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				// The list must have a selection; with none, the index is -1 and r is null. The
				// point 2 pixels inside the cell keeps the click on that entry, and count sets
				// single or double click.
				java.awt.Rectangle r = list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex());
				list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, r.x + 2, r.y + 2, count, false));
				return null;
			}
		});
		Driver.idle();
	}

	/**
	 * Finds the HotSync user combo as the one in the main window whose selected item is 'Trainer'.
	 * This only works while 'Trainer' is still selected there.
	 */
	static JComboBox hotSyncCombo() {
		for (JComboBox c : Driver.all(main, JComboBox.class)) {
			if ("Trainer".equals(c.getSelectedItem())) return c;
		}
		// Reached when no combo in the window shows 'Trainer'.
		throw new AssertionError("no HotSync combo");
	}
}
