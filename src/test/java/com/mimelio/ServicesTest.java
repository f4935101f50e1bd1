/*
 * Exercises the program's network and side features against local servers. Before the program
 * starts, setup launches an HTTP proxy on port 8118 and an SMTP server on port 3025, and points
 * the program at them through system properties. Tests that open web pages check a file that
 * collects the opened URLs, through opened() and waitOpened(). Child JVMs cover the data transfer
 * program and a separate test frame. The feeds test ends by killing the proxy, and any later test
 * that needs it would see it gone.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mimelio.data.NotesDBAC20;
import com.mimelio.panels.RSSPanel;
import com.mimelio.util.SocketTester;

/**
 * Preferences and news feeds, the update checker, opening web pages, Send database, Register,
 * About, the sync listener and the side programs, against the stand-ins in stubs/ on loopback.
 */
public class ServicesTest {

	/**
	 * Project root, taken from the basedir property or two levels up; the proxy, the transfer
	 * program and their files are found relative to it.
	 */
	static final File project = new File(System.getProperty("basedir", "../..")).getAbsoluteFile();
	/**
	 * Opened URLs are expected to be appended to this file in the current folder; it is deleted at
	 * setup so old runs cannot satisfy a wait.
	 */
	static final File urls = new File("opened-urls.txt").getAbsoluteFile();
	static Process feeds;
	static GreenMail mail;
	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		// Runs the proxy straight from its source file on port 8118, with the project root as its
		// working folder so its default files folder resolves.
		feeds = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/FeedServer.java", "8118")
				.directory(project).redirectErrorStream(true).start();
		// Polls until the port accepts a connection, so the program's first feed and update
		// requests do not reach a proxy that is not yet listening.
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					new Socket("127.0.0.1", 8118).close();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});
		// Plain HTTP requests from this JVM now go through the local proxy, which answers them
		// from files by host and path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8118");
		// The mail port must match the GreenMail setup below so that Send database reaches it.
		System.setProperty("mail.smtp.port", "3025");
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		mail.start();
		urls.delete();
		main = Driver.launch(0);
	}

	@AfterClass
	public static void stop() {
		mail.stop();
		feeds.destroy();
	}

	/**
	 * Returns an empty string while nothing has been opened, so contains() simply fails until the
	 * file appears.
	 */
	static String opened() throws Exception {
		return urls.exists() ? new String(Files.readAllBytes(urls.toPath())) : "";
	}

	static void waitOpened(final String url) throws Exception {
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return opened().contains(url);
			}
		});
	}

	/** The text the panel shows. */
	static String text(RSSPanel rss) {
		try {
			// Reads the whole document, from offset 0 to its length; the offsets are always in
			// range, so the exception is only rethrown.
			return rss.getDocument().getText(0, rss.getDocument().getLength());
		} catch (javax.swing.text.BadLocationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void updateCheckerOffersTheNewVersionAndOpensItsPage() throws Exception {
		// Answering Yes makes the program fetch the update status through the proxy and then offer
		// the newer version.
		Driver.answer("Check for updates", "Yes");
		JDialog d = Driver.waitDialog("New version");
		String notes = Driver.all(d, JTextArea.class).get(0).getText();
		assertTrue(notes, notes.contains("Faster reports."));
		Driver.close(d, "Update");
		waitOpened("http://www.example.com/pdabs/download.html");
		// A completed check stores a positive timestamp in last.update.check; 0 would mean the key
		// is missing.
		assertTrue(Main.getApplicationPreferences().getLong("last.update.check", 0) > 0);
	}

	@Test
	public void feedsShowAndFollowThePreferences() throws Exception {
		final RSSPanel rss = Driver.all(main, RSSPanel.class).get(0);
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(rss).contains("Trainer tips for the week");
			}
		});
		// A feed link goes to the system's URL opener.
		rss.hyperlinkUpdate(new HyperlinkEvent(rss, HyperlinkEvent.EventType.ACTIVATED, new URL("http://www.macnn.com/tips.html")));
		waitOpened("http://www.macnn.com/tips.html");

		Driver.menu(main, "Properties...");
		JDialog prefs = Driver.waitDialog("Properties");
		final JComboBox updates = Driver.all(prefs, JComboBox.class).get(0);
		final JTable table = Driver.all(prefs, JTable.class).get(0);
		// Sets the update frequency to index 1 and unticks the first feed in row 0, on the event
		// thread where Swing models must change.
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				updates.setSelectedIndex(1);
				table.setValueAt(Boolean.FALSE, 0, 0);
				return null;
			}
		});
		Driver.close(prefs, "OK");
		assertEquals(1, Main.getApplicationPreferences().getInt("update.check.frequency", -1));
		assertFalse(Main.getApplicationPreferences().getBoolean("rss.macnn.active", true));
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !text(rss).contains("Trainer tips");
			}
		});

		// With the feed on again and its server gone, the panel shows the error line.
		Main.getApplicationPreferences().putBoolean("rss.macnn.active", true);
		// Kills the proxy and waits for it to exit, so the refresh below fails to connect instead
		// of racing the shutdown.
		feeds.destroy();
		feeds.waitFor();
		Main.refreshRSS();
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(rss).contains("Error in feed");
			}
		});
	}

	@Test
	public void buyNowOpensThePage() throws Exception {
		Driver.press(main.getContentPane(), "Buy now");
		waitOpened("http://www.example.com/buy.html");
	}

	@Test
	public void sendDatabaseMailsTheListingAndTheScript() throws Exception {
		Driver.menu(main, "Send database to support");
		Driver.answer("Message", "OK");
		// Waits up to 10000 ms for one message.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("support@example.com", m.getAllRecipients()[0].toString());
		Multipart parts = (Multipart) m.getContent();
		// Normalises line ends so the split and the contains check below work on either line-end
		// style.
		String listing = ((String) parts.getBodyPart(0).getContent()).replace("\r\n", "\n");
		assertEquals("pdabs.script", parts.getBodyPart(1).getFileName());
		// Top-level directories start their line, and what a directory holds is indented 4 more.
		assertTrue(listing, listing.contains("\nDirectory: data\n    "));
		String[] lines = listing.split("\n");
		// For each Directory line that is followed by a non-blank line, the next line must be
		// indented 4 more or at most as far. With Directory at column 0, a next line at 4 passes,
		// as does a sibling at 0; a line at 8 fails.
		for (int i = 0; i + 1 < lines.length; i++) {
			int indent = lines[i].indexOf("Directory: ");
			if (indent >= 0 && lines[i + 1].trim().length() > 0) {
				int next = lines[i + 1].length() - lines[i + 1].replaceAll("^ +", "").length();
				assertTrue(lines[i] + " / " + lines[i + 1], next == indent + 4 || next <= indent);
			}
		}
	}

	@Test
	public void registerRefusesAKeyThatDoesNotMatch() throws Exception {
		Driver.menu(main, "Register...");
		JDialog d = Driver.waitDialog("Registration");
		Driver.all(d, JTextField.class).get(0).setText("Some One");
		// This key does not match the name, so registration must fail and the program must stay in
		// demo mode with no username stored.
		Driver.all(d, JTextField.class).get(1).setText("0123456789ABCDEF");
		Driver.press(d, "Register");
		Driver.answer("Invalid key", "OK");
		Driver.close(d, "Cancel");
		assertTrue(Main.isDemoMode());
		assertNull(Main.getApplicationPreferences().get("username", null));
	}

	@Test
	public void aboutBoxShows() throws Exception {
		Driver.menu(main, "About");
		// The check returns the showing AboutBox or null.
		Driver.waitFor(new Callable<JDialog>() {
			public JDialog call() {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					if (w instanceof AboutBox && w.isShowing()) return (JDialog) w;
				}
				return null;
			}
		});
		// Closes every showing AboutBox, so no window stays open for the later tests.
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (w instanceof AboutBox && w.isShowing()) Driver.close(w, "Close");
		}
	}

	@Test(timeout = 60000)
	public void syncDoneIsAcknowledgedAndReloadsTheLogBook() throws Exception {
		Driver.tab("Notes");
		// Stores a note for First Client on the selected day and commits it through the session's
		// connection, so it is in the database before the sync signal triggers a reload.
		NotesDBAC20 n = new NotesDBAC20();
		n.setPun("First Client");
		n.setTitle("Synced note");
		n.setDaysNum(Main.getSelectedDaysNum());
		net.sf.hibernate.Session s = Main.getSessionFactory().openSession();
		s.save(n);
		s.flush();
		s.connection().commit();
		s.close();
		// Sends standard output into a buffer while SocketTester runs, so its reply can be checked
		// for ACK.
		PrintStream out = System.out;
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		System.setOut(new PrintStream(got, true));
		// A caller that sends nothing does not hold up the next one.
		Socket silent = new Socket("127.0.0.1", 3201);
		try {
			SocketTester.main(new String[0]);
		} finally {
			// Output is restored and the silent socket closed in finally, so a failure cannot
			// leave System.out redirected.
			System.setOut(out);
			silent.close();
		}
		assertTrue(got.toString(), got.toString().contains("ACK"));
		// select throws AssertionError while the note is not yet in column 1, which turns into
		// false until the reload shows it.
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					Driver.select(1, "Synced note");
					return true;
				} catch (AssertionError e) {
					return false;
				}
			}
		});
	}

	@Test
	public void transferCopiesTheRowsOfTheOtherDatabase() throws Exception {
		// Puts stubs/transfer ahead of the test classpath so that the class Transfer comes from
		// there.
		String cp = new File(project, "stubs/transfer").getPath() + File.pathSeparator + System.getProperty("java.class.path");
		Process p = new ProcessBuilder(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens=java.base/java.lang=ALL-UNNAMED", "-cp", cp, "Transfer"))
				.directory(project).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder log = new StringBuilder();
		for (String l = r.readLine(); l != null; l = r.readLine()) log.append(l).append('\n');
		assertEquals(log.toString(), 0, p.waitFor());
		assertEquals(1, Driver.rows("from ClientsDB where name = 'Synced Client' and hotSyncUser = 'Handheld'").size());
		assertEquals(1, Driver.rows("from SRWorkDB where pun = 'Synced Client' and weight = 60").size());
		assertEquals(1, Driver.rows("from NotesDBAC20 where title = 'Handheld note'").size());
		assertEquals(1, Driver.rows("from SRCatDB where exType = 'Row'").size());
		// calorieCoEff is compared as the string '090', so the leading zero must be kept by the
		// copy.
		assertEquals(1, Driver.rows("from ACCatDB where exType = 'Bike' and calorieCoEff = '090'").size());
	}

	@Test
	public void testFrameRunsUnderKunststoff() throws Exception {
		// SideRun prints the name of the current look and feel followed by shown for each
		// TestFrame showing after one second.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SideRun.class.getName()).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder log = new StringBuilder();
		for (String l = r.readLine(); l != null; l = r.readLine()) log.append(l).append('\n');
		assertEquals(log.toString(), 0, p.waitFor());
		assertTrue(log.toString(), log.toString().contains("Kunststoff shown"));
	}
}
