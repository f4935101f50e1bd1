package com.mimelio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import com.mimelio.action.MainPanelSwitchAction;

import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

/**
 * Test helper: starts the program as a user does (registration dialog by its Demo button, the
 * client prompt) and drives its windows.
 */
public final class Driver {

	static final long WAIT = 30000;

	/** Whether the last start asked for the client. */
	static boolean prompted;

	/** What reached the end of a thread, the event thread's included, since the launch. */
	static final List<Throwable> errors = new ArrayList<Throwable>();

	/** Starts the program on a fresh database and preferences, and waits for the main window. */
	public static Main launch() throws Exception {
		return launch(3);
	}

	/** The same, with the update check frequency given (3 is never). */
	public static Main launch(int updateFrequency) throws Exception {
		deleteTree(new File("data"));
		Preferences.userNodeForPackage(Main.class).removeNode();
		Preferences.userNodeForPackage(Preferences.class).removeNode();
		Preferences.userNodeForPackage(Main.class).putInt("update.check.frequency", updateFrequency);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				errors.add(e);
			}
		});
		return start();
	}

	/** Starts the program as it stands, answering the dialogs that come up on the way. */
	public static Main start() throws Exception {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Main.main(new String[0]);
			}
		});
		t.setDaemon(true);
		t.start();
		return await();
	}

	/** Answers the dialogs of a start (Demo, the first client) and waits for the main window. */
	public static Main await() throws Exception {
		final long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			JDialog d = dialog("Registration");
			if (d != null) press(d, "Demo");
			d = dialog("Select client");
			if (d != null) {
				prompted = true;
				press(d, "OK");
			}
			Main m = Main.getParentReference();
			if (m != null && m.isVisible()) {
				idle();
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("main window did not appear");
	}

	/** Opens a log-book tab by its toolbar button. */
	public static LogPanel tab(String title) throws Exception {
		Main m = Main.getParentReference();
		final LogPanel log = all(m, LogPanel.class).get(0);
		for (AbstractButton b : all(Main.getAC().getToolBar(), AbstractButton.class)) {
			if (b.getAction() instanceof MainPanelSwitchAction) {
				final AbstractButton button = b;
				onEdt(new Callable<Object>() {
					public Object call() {
						button.doClick();
						return null;
					}
				});
				if (log.getTitleAt(log.getSelectedIndex()).equals(title)) return log;
			}
		}
		// The routines tab has no toolbar button: its tab is clicked.
		final int i = log.indexOfTab(title);
		onEdt(new Callable<Object>() {
			public Object call() {
				log.setSelectedIndex(i);
				return null;
			}
		});
		return log;
	}

	/** The main window's date range combo. */
	public static JComboBox rangeCombo() {
		for (JComboBox c : all(Main.getParentReference(), JComboBox.class)) {
			if (c.getItemCount() == 9 && "All".equals(c.getItemAt(0))) return c;
		}
		throw new AssertionError("no date range combo");
	}

	/** Selects an item of a combo by its index and lets the program act on it. */
	public static void choose(final JComboBox c, final int index) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				c.setSelectedIndex(index);
				return null;
			}
		});
		idle();
	}

	/** Selects an item of a combo by its text and lets the program act on it. */
	public static void choose(JComboBox c, String item) throws Exception {
		for (int i = 0; i < c.getItemCount(); i++) {
			if (item.equals(c.getItemAt(i).toString())) choose(c, i);
		}
	}

	/** Waits until an HQL query gives n rows. */
	public static void count(final String hql, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rows(hql).size() == n;
			}
		});
		idle();
	}

	/** The visible log-book panel. */
	public static Container panel() {
		return (Container) all(Main.getParentReference(), LogPanel.class).get(0).getSelectedComponent();
	}

	/** A field of an object, read by reflection (the dialogs keep their fields private). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Sets the text of text fields on the event thread: name, text, name, text... */
	public static void type(final Object dialog, final String... nameAndText) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				for (int i = 0; i < nameAndText.length; i += 2) {
					((javax.swing.text.JTextComponent) field(dialog, nameAndText[i])).setText(nameAndText[i + 1]);
				}
				return null;
			}
		});
	}

	/** Selects a row of the visible panel's table by the text in one of its columns. */
	public static JTable select(final int column, final Object... values) throws Exception {
		final JTable t = all(panel(), JTable.class).get(0);
		onEdt(new Callable<Object>() {
			public Object call() {
				t.clearSelection();
				for (int r = 0; r < t.getRowCount(); r++) {
					for (Object v : values) {
						if (v.equals(t.getValueAt(r, column))) t.addRowSelectionInterval(r, r);
					}
				}
				return null;
			}
		});
		if (t.getSelectedRowCount() == 0) throw new AssertionError("no row " + values[0]);
		return t;
	}

	/** Double-clicks the selected row of a table, without waiting for what it opens. */
	public static void doubleClick(final JTable t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				java.awt.Rectangle r = t.getCellRect(t.getSelectedRow(), 1, true);
				t.dispatchEvent(new java.awt.event.MouseEvent(t, java.awt.event.MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 2, false));
			}
		});
	}

	/** The visible dialog of that title, or null. */
	public static JDialog dialog(String title) {
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++) {
			if (ws[i] instanceof JDialog && ws[i].isShowing() && title.equals(((JDialog) ws[i]).getTitle())) {
				return (JDialog) ws[i];
			}
		}
		return null;
	}

	/** Waits for the dialog of that title. */
	public static JDialog waitDialog(final String title) throws Exception {
		return waitFor(new Callable<JDialog>() {
			public JDialog call() {
				return dialog(title);
			}
		});
	}

	/** Waits for a dialog to settle, then presses one of its buttons. */
	public static void answer(String title, String button) throws Exception {
		JDialog d = waitDialog(title);
		idle();
		press(d, button);
	}

	/** Presses, on the event thread and without waiting, the button of that text in c. */
	public static void press(Container c, String text) throws Exception {
		final AbstractButton b = button(c, text);
		if (b == null) throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Presses a button of a dialog and waits for the dialog to close. */
	public static void close(final java.awt.Window d, String text) throws Exception {
		press(d, text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !d.isShowing();
			}
		});
		idle();
	}

	public static AbstractButton button(Container c, String text) {
		List<AbstractButton> l = all(c, AbstractButton.class);
		AbstractButton hidden = null;
		for (AbstractButton b : l) {
			if (!text.equals(b.getText())) continue;
			if (b.isShowing()) return b;
			hidden = b;
		}
		return hidden;
	}

	/** Clicks the menu item of that text in the frame's menu bar. */
	public static void menu(JFrame f, String text) throws Exception {
		final JMenuItem item = menuItem(f.getJMenuBar(), text);
		if (item == null) throw new AssertionError("no menu item " + text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	static JMenuItem menuItem(MenuElement e, String text) {
		if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) return (JMenuItem) e;
		MenuElement[] sub = e.getSubElements();
		for (int i = 0; i < sub.length; i++) {
			JMenuItem found = menuItem(sub[i], text);
			if (found != null) return found;
		}
		return null;
	}

	/** Every component of that type under c, in order. */
	public static <T> List<T> all(Component c, Class<T> type) {
		List<T> result = new ArrayList<T>();
		collect(c, type, result);
		return result;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> result) {
		if (type.isInstance(c)) result.add(type.cast(c));
		if (c instanceof JMenuItem) return;
		if (c instanceof Container) {
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) collect(cs[i], type, result);
		}
	}

	/** Runs on the event thread and waits for the result. */
	public static <T> T onEdt(final Callable<T> c) throws Exception {
		final Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r[0] = c.call();
				} catch (Exception e) {
					r[0] = e;
				}
			}
		});
		if (r[0] instanceof Exception) throw (Exception) r[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** Waits until c gives something other than null or false. */
	public static <T> T waitFor(Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** Lets the event queue and the workers run. */
	public static void idle() throws Exception {
		Thread.sleep(700);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** The rows of an HQL query, read through the program's own session factory. */
	public static List<?> rows(String hql, Object... params) throws Exception {
		Session s = Main.getSessionFactory().openSession();
		try {
			Query q = s.createQuery(hql);
			for (int i = 0; i < params.length; i++) {
				q.setParameter(i, params[i]);
			}
			return q.list();
		} finally {
			s.close();
		}
	}

	/** Saves test records through the program's own session factory and tells the program. */
	public static void save(Object... records) throws Exception {
		Session s = Main.getSessionFactory().openSession();
		try {
			net.sf.hibernate.Transaction t = s.beginTransaction();
			for (Object o : records) s.save(o);
			t.commit();
		} finally {
			s.close();
		}
		onEdt(new Callable<Object>() {
			public Object call() {
				Main.databaseUpdated();
				return null;
			}
		});
		idle();
	}

	static void deleteTree(File f) {
		File[] cs = f.listFiles();
		if (cs != null) {
			for (int i = 0; i < cs.length; i++) deleteTree(cs[i]);
		}
		f.delete();
	}
}
