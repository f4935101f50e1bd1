/*
 * Checks the first start from a clean state. Setup deletes the data folder and both preferences
 * nodes, then runs Main.main on its own thread, because startup blocks on the Registration dialog;
 * the test thread waits for that dialog and then for the main window. The other tests share these
 * two handles. Also checks the day-number arithmetic and that FlushKey removes the stored keys.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.data.ClientsDB;

/** The start: licence dialog by Demo, client prompt, main window; FlushKey. */
public class StartTest {

	static Main main;
	static JDialog registration;

	@BeforeClass
	public static void startFresh() throws Exception {
		// Removes the data folder and both preference nodes, so the program has no stored client,
		// key or settings.
		Driver.deleteTree(new File("data"));
		Preferences.userNodeForPackage(Main.class).removeNode();
		Preferences.userNodeForPackage(Preferences.class).removeNode();
		// Sets the update check frequency to 3 after the wipe, so the program starts with that
		// frequency.
		Preferences.userNodeForPackage(Main.class).putInt("update.check.frequency", 3);
		new Thread(new Runnable() {
			public void run() {
				Main.main(new String[0]);
			}
		}).start();
		registration = Driver.waitDialog("Registration");
		// Returns once the main window exists, after the client prompt has been answered.
		main = Driver.await();
	}

	@Test
	public void registrationDialogOffersDemoRegisterBuyAndCancel() {
		for (String b : new String[] { "Demo", "Register", "Buy now", "Cancel" }) {
			assertNotNull(b, Driver.button(registration.getContentPane(), b));
		}
		assertTrue(Main.isDemoMode());
		// A fresh install must report at least 14 demo days left.
		assertTrue(Main.daysLeftInDemo() >= 14);
	}

	@Test
	public void mainWindowShowsTheChosenClientWithItsHotSyncUser() throws Exception {
		assertTrue(Driver.prompted);
		assertEquals("Log Book [First Client]", main.getTitle());
		assertEquals("Trainer", Main.getHotSyncUser());
		List<JComboBox> combos = Driver.all(main, JComboBox.class);
		boolean hotSyncShown = false;
		for (JComboBox c : combos) {
			if ("Trainer".equals(c.getSelectedItem())) hotSyncShown = true;
		}
		assertTrue(hotSyncShown);
		JTabbedPane tabs = Driver.all(main, JTabbedPane.class).get(0);
		// The main window must have exactly 7 tabs.
		assertEquals(7, tabs.getTabCount());
		for (AbstractButton b : Driver.all(Driver.all(main, JToolBar.class).get(0), AbstractButton.class)) {
			assertNotNull(b.getIcon());
		}
		assertTrue(Driver.all(main, Summary.class).get(0).isShowing());
		ClientsDB c = Main.getClient();
		// The open client's oid must be stored under clientdb.oid for the next start.
		assertEquals(c.getOid().intValue(), Main.getApplicationPreferences().getInt("clientdb.oid", -1));
	}

	@Test
	public void dayNumbersKeepTheDateAtAnyHourAndInSummerTime() throws Exception {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(2026, java.util.Calendar.JULY, 1, 0, 0, 0);
		long midnight = Main.calculateDaysNum(c.getTime());
		c.set(java.util.Calendar.HOUR_OF_DAY, 15);
		assertEquals(midnight, Main.calculateDaysNum(c.getTime()));
		java.util.Calendar back = java.util.Calendar.getInstance();
		back.setTime(Main.calculateDate(midnight));
		assertEquals(1, back.get(java.util.Calendar.DAY_OF_MONTH));
		assertEquals(java.util.Calendar.JULY, back.get(java.util.Calendar.MONTH));
	}

	@Test
	public void flushKeyRemovesTheStoredKeys() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(Main.class);
		// The key exists after startup; FlushKey must remove it along with dsd and the install
		// key, while uc stays.
		assertNotNull(prefs.get("keycode", null));
		FlushKey.main(new String[0]);
		assertNull(prefs.get("keycode", null));
		assertNull(prefs.get("dsd", null));
		assertNull(Preferences.userNodeForPackage(Preferences.class).get("install.key", null));
		assertFalse(prefs.get("uc", null) == null);
	}
}
