/*
 * Starts and runs the desktop application. The constructor sets up logging and a splash window,
 * then makes sure an HSQLDB script exists on disk and patches it. It starts an embedded HSQLDB
 * server on that script and builds the Hibernate SessionFactory that the queries here use. It then
 * checks registration or demo status, chooses the current client, builds the window and shows it.
 * Most state is static (client, hotSyncUser, the shown date range, preferences, session factory),
 * so other classes reach it through static getters, and static helpers reach the single frame
 * through parentReference. Day numbers count days from local midnight on 1 January 1904, using
 * constants that calculateDates sets in the constructor.
 */
package com.mimelio;

import com.mimelio.charts.ChartPanel;
import com.mimelio.data.ClientProfileDB;
import com.mimelio.data.ClientsDB;
import com.mimelio.data.PaymentsDBAC20;
import com.mimelio.panels.RSSPanel;
import com.mimelio.panels.RegistrationDialog;
import com.mimelio.panels.SelectSingleDateDialog;
import com.mimelio.panels.SelectTwoDatesDialog;
import com.mimelio.reports.ReportPanel;
import com.mimelio.util.RegistrationUtil;
import com.mimelio.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.cfg.Configuration;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hsqldb.Server;

/**
 * The single application frame. Its constructor is private and only main creates it, storing the
 * result in parentReference once construction has finished.
 */
public class Main extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Created near the end of the constructor; a failure there exits with status 1. shutdown stops
	 * it first and skips it when it is still null.
	 */
	private SocketListener socketListener;
	
	public static boolean DEBUG = false;

	/**
	 * Embedded HSQLDB server for the pdabs database in the data directory. It is started before
	 * the Hibernate configuration is built and is stopped last in shutdown.
	 */
	private org.hsqldb.Server hypersonicServer;
	
	/**
	 * Class name of the look and feel that main installs when not on OS X. It is loaded by
	 * reflection, so a missing class only prints a stack trace and the default look stays.
	 */
	static String lnf = "com.birosoft.liquid.LiquidLookAndFeel";

	/**
	 * Used for writing information to the command line
	 */
	private static final Logger log 
			= Logger.getLogger(Main.class);
	
	/** The preferences for the application */
	private static Preferences storedPreferences;
	/** The application bundle */
	private static ResourceBundle appBundle;
	/** The user whose data we are working with */
	private static ClientsDB client = null;

	/**
	 * The hotSyncUser of the current client. It is set by selectClient (directly or through
	 * loadClient) and by changeHotsyncUser, and loadUserData uses it to choose which clients fill
	 * cmbCurrentUser.
	 */
	private static String hotSyncUser = null;

	/** The status line at the base of the window */
	private JLabel mainStatus;
	/** A summary of the key details from the database */
	private Summary summary;
	/** The log book panel */
	private LogPanel mainPanel;
	private ReportPanel reportPanel;
	private ChartPanel chartPanel;

	
	/**
	 * Switches primaryPanel between the log book, report and chart panels, which initCenter adds
	 * under the card names below.
	 */
	private CardLayout cards;
	private JPanel primaryPanel;
	
	public static final String LOGBOOK = "logbook";
	public static final String CHARTS = "charts";
	public static final String REPORTS = "reports";
	public static final String PAYMENTS = "payments";
	
	
	/** Boolean indicating if American measures are to be used instead of
	 * metric.  This value is loaded at start, and updated in preferencesChanged.
	 */
	private static boolean americanMeasures = true;
	
	/** Controls the enabling/disabling of data specific actions */
	private static ActionController actionController;
	
	
	/**
	 * The one frame, assigned in main only after the constructor returns. Static helpers such as
	 * syncRefresh, show and databaseUpdated dereference it, so they must not run before then.
	 */
	private static Main parentReference;
	
	/**
	 * Used when the mrj.version property is present. Otherwise WINDATABASEDIR is resolved against
	 * the working directory.
	 */
	public static final String OSXDATABASEDIR = "/Users/Shared/com.mimelio.pdabs";
	public static final String WINDATABASEDIR = "data";
	
	/**
	 * Set by handleRegistration and saveDemo. demoStart and demoEnd are epoch milliseconds 15
	 * calendar days apart; they stay 0 when no demo is loaded, and daysLeftInDemo treats 0 as no
	 * demo.
	 */
	private static boolean demoMode = false;
	private static long demoStart;
	private static long demoEnd;
	
	
	/** 
	 * Reference for database access.  This must be static so we can access it
	 * without a reference to the main class itself.
	 */
	private static SessionFactory hyperFactory = null;
	
	
	
	private JComboBox cmbHotSyncUser;
	private JComboBox cmbCurrentUser;
	/**
	 * Items 0 to 8 are added by initComponents in the order that processDateChange switches on.
	 */
	private JComboBox cmbDateRange;
	private JLabel lblPeriod;
	
	/**
	 * Index restored when the range or single-date dialog is cancelled, so the combo goes back to
	 * the range that is actually shown.
	 */
	private int previousDateSelectIndex;
		
	/**
	 * Range read by getSelectedDate and getLastSelectionDate. Both start as the instant the class
	 * was loaded and change only in processDateChange.
	 */
	private static Date showStartDate = new Date();
	private static Date showEndDate = new Date();
	private JLabel versionStatus;


	public static boolean MSZDebug = false;
		

	/**
	 * Makes the log book reload for the current date range; parentReference must already be set.
	 */
	public static void syncRefresh() {
		parentReference.mainPanel.dateChanged();
	}
	
	public static void showLogPanel(String title) {
		getParentReference().mainPanel.showTab(title);
	}
	
	/**
	 * Finds the ClientProfileDB whose pun equals the client's name, using a session opened and
	 * closed here. Returns the first match, or null when there is no match or the query throws;
	 * the finally block closes the session on every path.
	 */
	public static ClientProfileDB loadProfile(ClientsDB client) {
		Session sess = null;
		
		try {	
			sess = getSessionFactory().openSession();
			Query query = sess.createQuery("from ClientProfileDB where pun = :p");
			query.setString("p", client.getName());
			List records = query.list();
			
			if (records.size() >= 1) {
				return (ClientProfileDB) records.get(0);
			}
			return null;
			
			
		} catch (HibernateException he) {
			log.error("Hibernate Error", he);
		} finally {
			try {
				if (sess != null) sess.close();
			} catch (Throwable t) {
				log.warn("Error while shutting down session", t);
			}
		}
		return null;		
	}
	
	/**
	 * Returns an integer representing the number of days left in your demo.  If
	 * there is no demo, 15 will be returned.
	 */
	public static int daysLeftInDemo() {
		// demoEnd stays 0 until a demo is loaded, so the full 15 days is reported.
		if (demoEnd == 0) return 15;

		// Integer division drops part of a day. For example, 164,160,000 ms (1.9 days) gives 1,
		// and anything under one day, or a time past the end, gives 0.
		long leftTime = demoEnd - System.currentTimeMillis();
		long oneDay = 24l * 60l * 60l * 1000l;
		leftTime = (leftTime / oneDay);
		
		if (leftTime > 0) {
			return (int) leftTime;
		}
		return 0;
	}
	
	/**
	 * A HashSet, so a listener added twice is notified only once, and the order of notification is
	 * unspecified.
	 */
	private static HashSet listeners = new HashSet();
	 
	public static void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	
	public static void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * Calls every listener in turn on the calling thread, then refreshes the title so it shows the
	 * current client's name.
	 */
	public static void databaseUpdated() {
		ChangeListener l;
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			l = (ChangeListener) iter.next();
			l.databaseUpdated();
		}
		
		// Update the main title quickly...
		parentReference.updateTitle();
	}
	
	private void updateTitle() {
		// getClient must be non-null here; the title becomes the bundle title followed by the
		// client name in brackets.
		setTitle(getBundle().getString("main.frame.title") + " [" + getClient().getName() + "]");
	}

	/**
	 * Used for determining if American units of measure are to be used or not.
	 * If this returns false, the metric system should be used.
	 */
	public static boolean isUsingAmericanMeasure() {
		return americanMeasures;
	}
	
	
	
	/**
	 * Reloads the measurement flag at once, before any listener runs. The listeners are then
	 * notified from the construct method of a SwingWorker started here, not directly in this call.
	 */
	public static void preferencesChanged() {
		Preferences prefs = getApplicationPreferences();
		americanMeasures = prefs.getBoolean("measurement.system", true);
		/*
		 * Split this into Swing Worker to avoid locking up the app if something
		 * should take a really long time to process
		 */
		SwingWorker w = new SwingWorker() {
			public Object construct() {
				ChangeListener l;
				Iterator iter = listeners.iterator();
				while (iter.hasNext()) {
					l = (ChangeListener) iter.next();
					l.preferencesChanged();
					
				}
				return null;
			}
		};
		w.start();
	}
	
	/**
	 * Calculates the date whose offset in days from 1/1/1904 is the daysNum
	 * 
	 * @param daysNum
	 */
	public static Date calculateDate(long daysNum) {
		/* 
		 * Approximate calculation assumes no leap second and does not correct
		 * for daylight savings.  This could create problems if someone uses day
		 * numbers during days of from and to daylight savings.
		 */

		long timeInMillis = (daysNum * dayInMillis);
		// Adds whole days to the anchor. For example, daysNum 36525 (100 years plus 25 leap days)
		// gives local midnight on 1 January 2004. It needs calculateDates to have run, since both
		// constants are 0 before that.
		timeInMillis = timeInMillis + _01011904;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		return cal.getTime();
	}

	/**
	 * Inverse of calculateDate: the date is cut back to local midnight and its distance from the
	 * anchor is divided by one day. For example, any time on 1 January 2004 gives 36525.
	 */
	public static long calculateDaysNum(Date d) {
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long diff = cal.getTimeInMillis() - _01011904;
		
		// Rounded to the nearest day, so a summer-time hour does not move the date.
		return Math.round((double) diff / dayInMillis);
	}
	
	public static long dayInMillis() {
		return dayInMillis;
	}
	
	/** Milliseconds in a day */
	private static long dayInMillis;

	/** Used for 19040000 - Start of AC20 */
	private static long _01011904;

	
	
	/**
	 * Makes selected the current client, attaches its profile (null if none exists) and saves its
	 * oid so selectClient reloads it at the next start. It does not update hotSyncUser or notify
	 * listeners; callers follow it with databaseUpdated.
	 */
	public static void setClient(ClientsDB selected) {
		client = selected;
		client.setProfile(loadProfile(selected));
		getApplicationPreferences().putInt("clientdb.oid", client.getOid());
	}

	/**
	 * Initializes various reference dates and constants used for date
	 * calculations.  January 1st, 1904 is the anchor date.
	 */
	private void calculateDates() {
		// The anchor is local midnight in the default time zone, so day numbers depend on the zone
		// the program runs in.
		dayInMillis = 24l * 60l * 60l * 1000l;
		
		// Calendar.getInstance starts at the current time, so every field down to milliseconds is
		// set to avoid carrying today's time into the anchor.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1904);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		_01011904 = cal.getTimeInMillis();
	}
	
	/**
	 * Verifies that the database has been installed for the underlying
	 * system and a preference key pointing to its installed location exists.
	 * If the database is not installed in the normal location, it is initialized
	 * so the application can load.  The database path is stored in the
	 * preferences key: dbLocation
	 *
	 */
	private String initialDatabaseCheck() {
		File db;
		String dbPath;
		// See if we are running on OS X
		if (System.getProperty("mrj.version") != null) {
			// The mrj.version property marks the Mac OS X Java runtime, so this branch uses the
			// shared directory.
			db = new File(OSXDATABASEDIR, "pdabs.script");
			dbPath = OSXDATABASEDIR;
	
		} else {
			db = new File(WINDATABASEDIR, "pdabs.script");
			// The directory is relative to the working directory; its absolute path is what the
			// server and the script patch receive.
			dbPath = db.getParentFile().getAbsolutePath();
	
		}
		
		// Only the script file is checked. When it is missing, both the script and the properties
		// file are copied from the classpath.
		if (!db.exists()) {
			// This means we need to create a new database
			createNewDatabase(db);
		}
		
		// dbLocation is written only when absent, so an older stored value is kept. The returned
		// dbPath, not that key, is what the constructor uses.
		if (getApplicationPreferences().get("dbLocation", null) == null) {
			getApplicationPreferences().put("dbLocation", dbPath);
		}
		return dbPath;
	}
	
	private void createNewDatabase(File script) {
		// The splash label must already exist; displaySplashScreen runs before this in the
		// constructor.
		splashStatus.setText(getBundle().getString("splash.create.database"));
		File dir = new File(script.getParent());
		if (!dir.exists()) {
			// mkdir creates only the last directory level. If it fails, the program exits with
			// status 100 before any file is written.
			if (!dir.mkdir()) {
				log.error("Unable to create data directory: " + dir.toString());
				System.exit(100);
			}
		}
		BufferedReader reader;
		BufferedWriter writer;

		try {
			// Both resources are copied line by line, so every line written ends with the platform
			// line separator. A missing resource or an IO error exits with status 100.
			URL scriptURL = getClass().getResource("/initial.script");
			if (scriptURL == null) {
				log.error("Unable to locate initial.script");
				System.exit(100);
			}
			File nDB = new File(dir, "pdabs.script");
			reader = new BufferedReader(new InputStreamReader(scriptURL.openStream()));
			writer = new BufferedWriter(new FileWriter(nDB));
			String data = reader.readLine();
			while (data != null) {
				writer.write(data);
				writer.newLine();
				data = reader.readLine();
			}
			writer.flush();
			writer.close();
			reader.close();

			// Now the properties file
			scriptURL = getClass().getResource("/initial.properties");
			if (scriptURL == null) {
				log.error("Unable to locate initial.properties");
				System.exit(100);
			}
			nDB = new File(dir, "pdabs.properties");
			reader = new BufferedReader(new InputStreamReader(scriptURL.openStream()));
			writer = new BufferedWriter(new FileWriter(nDB));
			data = reader.readLine();
			while (data != null) {
				writer.write(data);
				writer.newLine();
				data = reader.readLine();
			}
			writer.flush();
			writer.close();
			reader.close();
		} catch (IOException ioe) {
			log.error("Error creating new database", ioe);
			System.exit(100);
		}
		// On OS X the shared directory and its files are made readable and writable by all users.
		// A failure of this step is only logged.
		if (System.getProperty("mrj.version") != null) {
			try {
				Runtime.getRuntime().exec("chmod -R uog+rwX " + OSXDATABASEDIR);
			} catch (IOException ioe) {
				log.warn("Error chmodding database directory");
			}
		}
	}
	
	public static boolean isDemoMode() {
		return demoMode;
	}
	
	/**
	 * Strict bounds, so a time equal to demoStart or demoEnd fails. With no demo loaded both
	 * bounds are 0 and every value fails.
	 */
	public static boolean isValidDemoDate(long chk) {
		return (chk > demoStart && chk < demoEnd);
	}

	/**
	 * Decides between registered, first run, running demo and expired demo. It uses the preference
	 * keys username, keycode, dsd (demo start in millis) and uc (start count), plus a marker row
	 * in the database.
	 */
	private void handleRegistration() {
		String username = storedPreferences.get("username", null);

		RegistrationDialog rd;
		// Any stored username means registered and skips the demo logic.
		if (username == null) {
			String uid = storedPreferences.get("keycode", null);
			if (uid == null) {
				// keycode is generated once and then kept, because calculateKey combines it with
				// dsd both when saving and when validating.
				uid = RegistrationUtil.genKeyCode();
				storedPreferences.put("keycode", uid);
			}
			
			long dsd = storedPreferences.getLong("dsd", -1);
			int usageCount = storedPreferences.getInt("uc", -1);

			// First run: no dsd is stored and no marker row exists.
			if (dsd == -1 && !hasDemoBeenInjected()) {
				// The program hasn't been registered and no demo information
				// has been stored, so this is the first time running it
				rd = new RegistrationDialog(this, true, uid);
				rd.setVisible(true);
				// State 0 starts the demo, 1 saves the registration and 2 quits; no other state is
				// handled, which leaves demoMode as it was.
				switch (rd.getState()) {
				case 0: 
					// Begin the demo period
					saveDemo();
					demoMode = true;
					break;
					
				case 1:
					// Save the registration information
					
					saveRegistration(rd.getUserName(),
							rd.getLicenseKey());
					demoMode = false;
					break;
					
				case 2:
					shutdown();
					break;
				}
					
			} else {
				// dsd exists, or we have a demo injection, so load the dsd
				demoMode = true;
				// The bounds are rebuilt as 15 calendar days from dsd. If the marker row exists
				// but dsd does not, dsd is -1, the range ends in January 1970, and the expiry
				// branch below is taken.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(dsd);
				demoStart = cal.getTime().getTime();
				cal.add(Calendar.DAY_OF_MONTH, 15);
				demoEnd = cal.getTime().getTime();
				
				
				// Verify the dsd was not tampered, and the demo date range
				// is still valid.  If the demo dates are no longer valid,
				// bring up the registration
				if (demoEnd < System.currentTimeMillis() 
						|| System.currentTimeMillis() < demoStart
						|| validateDemoDate(dsd, usageCount) == false
						|| usageCount < 1
						|| usageCount > 45
						|| hasDemoBeenInjected()) {
					// Reached when the range has expired or not begun, the stored key or mirrored
					// count does not match, the count is outside 1 to 45, or the marker row
					// exists. The marker row is recorded and registration is required: state 2
					// shuts down, and any other state saves what the dialog returned.
					injectDemoExpired();
					rd = new RegistrationDialog(this, uid);
					rd.setVisible(true);
					if (rd.getState() == 2) {
						shutdown();
					} else {
						saveRegistration(rd.getUserName(), 
								rd.getLicenseKey());
					}
				} else {
					// Each accepted start adds one to the count and writes it to both uc and
					// install.sn, which validateDemoDate compares at the next start. A count of 45
					// passes, becomes 46 and fails next time.
					usageCount++;
					storedPreferences.putInt("uc", usageCount);
					updateUC(usageCount);
				}
				
			}
			
		} else if (actionController != null){
			// During construction actionController is still null, because initToolbar runs later
			// and enables registered actions itself.
			actionController.registrationComplete();
		}

		
		
	}
	
	/**
	 * The marker is a PaymentsDBAC20 row with daysnum 1. It counts as present only when exactly
	 * one such row exists, and a failed query counts as absent.
	 */
	private boolean hasDemoBeenInjected() {
		Session sess = null;
		try {
			sess = getSessionFactory().openSession();
			
			Query query = sess.createQuery("from PaymentsDBAC20 where daysnum = 1");
			List list = query.list();
			
			return (list.size() == 1);
		} catch (HibernateException e) {
			log.error("Error checking for demo injection", e);
			return false;
		} finally {
			if (sess != null) {
				try {
					sess.close();
				} catch (Throwable t) {
					log.warn("Error closing session", t);
				}
			}
		}
	}
	
	private void injectDemoExpired() {
		// Returning early keeps a second call from adding a second row, which hasDemoBeenInjected
		// would no longer count.
		if (hasDemoBeenInjected()) {
			return;
		}
		
		Session sess = null;
		try {
			sess = getSessionFactory().openSession();
			Transaction trans = sess.beginTransaction();
			
			PaymentsDBAC20 pdb = new PaymentsDBAC20();
			pdb.setDaysNum(new Integer(1));
			
			sess.save(pdb);
			trans.commit();
		} catch (HibernateException he) {
			log.error("Error executing database call", he);
		} finally {
			if (sess != null) {
				try {
					sess.close();
				} catch (Throwable t) {
					log.warn("Failed to close session", t);
				}
			}
		}
	}
	
	private void updateUC(int serial) {
		// The count is mirrored in the node for the java.util.prefs package, separate from the
		// application's own node.
		Preferences pref = Preferences.userNodeForPackage(Preferences.class);
		pref.putInt("install.sn", serial);

	}
	
	/**
	 * Valid only when install.key equals calculateKey(dsd, keycode), ignoring case, and install.sn
	 * equals usageCount. A missing install.key makes equalsIgnoreCase false.
	 */
	private boolean validateDemoDate(long dsd, int usageCount) {
		Preferences pref = Preferences.userNodeForPackage(Preferences.class);
		String key = pref.get("install.key", null);
		String kc = storedPreferences.get("keycode", null);
		
		String compare = RegistrationUtil.calculateKey(
						String.valueOf(dsd), kc);
		
		int uc = pref.getInt("install.sn", -1);
		return (compare.equalsIgnoreCase(key) && uc == usageCount); 
	}

	private void saveDemo() {
		// Store the current date as the DSD and demo start date
		long dsd = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dsd);
		demoStart = cal.getTime().getTime();
		cal.add(Calendar.DAY_OF_MONTH, 15);
		demoEnd = cal.getTime().getTime();
		
		storedPreferences.putLong("dsd", (dsd));
		
		// Store the usage count in the default container.
		storedPreferences.putInt("uc", 1);
		
		String kc = storedPreferences.get("keycode", null);
		
		Preferences pref = Preferences.userNodeForPackage(Preferences.class);
		
		// Save a key derived from the DSD and the DSD usage count to the
		// java.util.prefs node to validate that changing the system time
		// will not allow for the demo to be perpetual.
		String key = RegistrationUtil.calculateKey(String.valueOf(dsd), kc);
		pref.put("install.key", key);
		// Stored as the string "1"; getInt parses it, so validateDemoDate reads 1 at the next
		// start, matching uc.
		pref.put("install.sn", "1");
		
		// Both nodes are flushed before the demo begins. A store failure shows a message and exits
		// with status 10.
		try {
			storedPreferences.sync();
			pref.sync();
			
		} catch (BackingStoreException e) {
			String msg = getBundle().getString("pref.store.error.msg");
			String title = getBundle().getString("pref.store.error.title");
			JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
			log.error("This should not happen", e);
			System.exit(10);
		}
		
	}

	/**
	 * Stores the username and key, leaves demo mode and flushes preferences, exiting with status
	 * 10 on failure. parentReference is still null when this runs during construction, so the
	 * error dialog then has no owner; the controller is notified only if it exists.
	 */
	public static void saveRegistration(String u, String k) {
		storedPreferences.put("username", u);
		storedPreferences.put("key", k);
		demoMode = false;
		try {
			storedPreferences.sync();
		} catch (BackingStoreException e) {
			String msg = getBundle().getString("pref.store.error.msg");
			String title = getBundle().getString("pref.store.error.title");
			JOptionPane.showMessageDialog(parentReference, msg, title, JOptionPane.ERROR_MESSAGE);
			log.error("This should not happen", e);
			System.exit(10);
		}
		if (actionController != null) {
			actionController.registrationComplete();
		}
	}
	
	/**
	 * Checks the database script file to verify that the WEWORKDB table
	 * definition contains the BMI column.  If not, the script file is
	 * rewritten with the correct table definition.
	 * 
	 * pdabs.script is renamed to pdabs.script.bak as a backup.
	 * @param dir
	 */
	private void databaseErrorCheck(String dir) {
		// The first pass reads only up to the first line that begins the WEWORKDB definition. If
		// that line already has a BMI CHAR column, nothing is changed. If no such line exists,
		// updated stays false and the file is rewritten and swapped unchanged.
		File f = new File(dir, "pdabs.script");
		File bf = new File(dir, "pdabs.script.new");
		
		if (!f.exists()) {
			log.warn("Unable to find script file");
			return;
		}

		BufferedReader r = null;
		BufferedWriter w = null;
		String line;
		boolean updated = false;
		try {
			r = new BufferedReader(new FileReader(f));
			line = r.readLine();
			while (line != null) {
				if (line.startsWith("CREATE MEMORY TABLE WEWORKDB")) {
					// indexOf greater than 0 is enough here, since a line starting with CREATE
					// cannot hold the column at position 0.
					if (line.indexOf("BMI CHAR") > 0) {
						updated = true;
						break;
					} else {
						break;
					}
				}
				line = r.readLine();
			}
		} catch (IOException ioe) {
			log.error("Error updating script", ioe);
		
		} finally {
			try {
				r.close();
			} catch (Exception e) { 
				log.error("Error shutting down reader for file check", e);
			}
		}
		if (updated) return;
		
		
		try {
			r = new BufferedReader(new FileReader(f));
			// The rewritten copy goes to pdabs.script.new, with each line ending in a newline
			// character regardless of platform.
			w = new BufferedWriter(new FileWriter(bf));
			line = r.readLine();
			while (line != null) {
				// The entire WEWORKDB line is replaced by a fixed definition that includes BMI
				// CHAR(5); every other line is copied as read.
				if (line.startsWith("CREATE MEMORY TABLE WEWORKDB")) {
					w.write("CREATE MEMORY TABLE WEWORKDB("
							+ "OID INTEGER GENERATED BY DEFAULT AS IDENTITY(START WITH 0) NOT NULL PRIMARY KEY,"
							+ "HOTSYNCUSER CHAR(200),"
							+ "UNIQUEID CHAR(200),"
							+ "ISDIRTY CHAR(1),"
							+ "ISDELETED CHAR(1),"
							+ "ISARCHIVED CHAR(1),"
							+ "ISHISTORY CHAR(1),"
							+ "DAYSNUM INTEGER,"
							+ "WEIGHT SMALLINT,"
							+ "PUN CHAR(21),"
							+ "BLOODPRESSUREDIAS INTEGER,"
							+ "BLOODPRESSURESYST INTEGER,"
							+ "RESTINGHEARTRATE INTEGER,"
							+ "CHOLESTEROLLDL INTEGER,"
							+ "CHOLESTEROLHDL INTEGER,"
							+ "BODYFATPERCENTAGE INTEGER,"
							+ "BMI CHAR(5),"
							+ "MAXHEARTRATE INTEGER,"
							+ "VO2MAX INTEGER)\n");
				} else {
					w.write(line);
					w.write('\n');
				}
				line = r.readLine();
			}

		} catch (IOException ioe) {
			log.error("Error updating script", ioe);
			// The script is left as it was.
			return;
		} finally {
			try {
				r.close();
			} catch (Exception e) {
				log.error("Error creating new file", e);
			}
			try {
				w.close();
			} catch (Exception e) {
				log.error("Error creating new file", e);
			}
		}
		f = new File(dir, "pdabs.script");
		File backup = new File(dir, "pdabs.script.bak");
		
		// The original moves to the backup name first. If that fails, the new file is left beside
		// it and pdabs.script stays unchanged.
		if (!f.renameTo(backup)) {
			log.warn("Failed to rename file to backup, aborting");
			return;
		}
		
		if (!bf.renameTo(f)) {
			log.warn("Failed to rename newFile to pdabs.script, rolling back and aborting");
			// Restore the original script from the backup
			backup.renameTo(f);
		}
	}
	
	private Main() {
		super(getBundle().getString("main.frame.title"));
		
		// Logging is configured from the classpath file before any other step logs.
		URL log4j = getClass().getResource("/log4j.properties");
		PropertyConfigurator.configure(log4j);

		// The day-number constants are set before the registration and GUI steps that may compute
		// dates.
		calculateDates();
		displaySplashScreen();
		
		// The node must exist before initialDatabaseCheck and handleRegistration read it.
		storedPreferences = Preferences.userNodeForPackage(Main.class);
		americanMeasures = storedPreferences.getBoolean("measurement.system", true);
		
		String dir  = initialDatabaseCheck();
		// The script is patched before the server starts, because HSQLDB reads the script file
		// when it opens the database.
		databaseErrorCheck(dir);
		
		// Load the Hibernate session factory and initialize a hypersonic server instance
		splashStatus.setText(getBundle().getString("splash.load.database"));

		
		// With the OS X directory this becomes
		// "database.0=file:/Users/Shared/com.mimelio.pdabs/pdabs;dbname.0=pdabs". HSQLDB adds
		// .script and .properties to that base name, so these are the files createNewDatabase
		// writes and databaseErrorCheck patches.
		String serverProps = "database.0=file:" + dir + "/pdabs;dbname.0=pdabs";
		hypersonicServer = new org.hsqldb.Server();
		// Null writers turn off the server's log and error output.
		hypersonicServer.setLogWriter(null);
		hypersonicServer.setErrWriter(null);
		hypersonicServer.putPropertiesFromString(serverProps);
		hypersonicServer.start();

		try {			
			URL config = getClass().getResource("/system.cfg.xml");
			Configuration con = new Configuration();
			con.configure(config);

			hyperFactory = con.buildSessionFactory();
			
			
		} catch (HibernateException e) {
			
			log.error("Error connecting to the database, system halted", e);
			// Show the dialog saying there is an error and quit
			// Do not stage a shutdown, simply system.exit()
			JOptionPane.showMessageDialog(this, getBundle().getString("error.database.load.message"),
					getBundle().getString("error.database.load.title"), JOptionPane.ERROR_MESSAGE);
			// Exits directly without calling shutdown, so the server started above is not stopped
			// through it.
			System.exit(1);
		}

		// Runs after the factory exists because the demo marker lives in the database. Choosing to
		// quit here ends the process before the window is built.
		handleRegistration();
		
		splashStatus.setText(getBundle().getString("splash.init.gui"));
		// Sets client and hotSyncUser. loadUserData inside initGUI needs both of them to fill
		// and select the combo boxes.
		selectClient();
		initGUI();
		initListeners();
		
		splashStatus.setText("Going visible");
		updateTitle();
		hideSplashScreen();
		
		// Check for updates after hiding the splash screen.
		new UpdateChecker();
		
		try {
			// Created just before the frame is shown; any exception exits with status 1.
			socketListener = new SocketListener();
		} catch (Exception e) {
			log.error("Error initializing socket listener", e);
			System.exit(1);
		}
		setVisible(true);
	}


	public static ClientsDB getClient() {
		return client;
	}


	/**
	 * Loads the saved client by oid. With no saved oid, it prompts with every ClientsDB row and
	 * exits with status 0 on cancel. When a saved oid matches no row, the oid is reset to -1 and
	 * the method calls itself, which then takes the prompt branch once.
	 */
	private void selectClient() {
		int id = getApplicationPreferences().getInt("clientdb.oid", -1);
		
		if (id == -1) {
			// Not specified, so we need to prompt for one
			ClientsDB[] names = getClientNames();
			if (names == null) {
				log.error("names is null");
				return;
			}
			
			// An empty list is only logged; the prompt still opens, has nothing to select, and its
			// result leads to the exit below.
			if (names.length == 0) {
				log.error("names has no values");
			}
			
			String msg = getBundle().getString("select.client.message");
			String title = getBundle().getString("select.client.title");

			// With no clients there is nothing to choose, and the prompt gives null.
			ClientsDB selection =  (ClientsDB) JOptionPane.showInputDialog(
					null, msg, title,
					JOptionPane.QUESTION_MESSAGE, null, names,
					names.length > 0 ? names[0] : null);
			
			if (selection == null) {
				log.info("User canceled selection so exiting");
				System.exit(0);
			}

			client = selection;
			hotSyncUser = client.getHotSyncUser();
			getApplicationPreferences().putInt("clientdb.oid", client.getOid());

			
		} else {
			client = loadClient(id);
			// For some reason, this id was not found, so it was probably deleted
			// or the preferences were updated to a bogus value.  Either way, we
			// really need a valid one.
			if (client == null) {
				getApplicationPreferences().putInt("clientdb.oid", -1);
				selectClient();
			}
		}
		client.setProfile(loadProfile(client));
	}
	
	public static String getHotSyncUser() {
		return hotSyncUser;
	}

	/**
	 * Returns the client with that oid, or null when none matches or the query throws.
	 * uniqueResult throws when several rows match, and that is logged and returns null. A found
	 * client also sets hotSyncUser.
	 */
	private ClientsDB loadClient(int id) {
		ClientsDB result = null;
		
		Session sess = null;
		Query query;
		try {			
			sess = hyperFactory.openSession();
			
			query = sess.createQuery("from com.mimelio.data.ClientsDB where Oid = :oid");
			query.setInteger("oid", id);
			result = (ClientsDB) query.uniqueResult();
			if (result != null) {
				hotSyncUser = result.getHotSyncUser();
			}
		} catch (HibernateException e) {
			log.error("Hibernate Error", e);
		} finally {
			try {
				if (sess != null) sess.close();
			} catch (Throwable t) {
				log.warn("Error shutting down session", t);
			}
		}
		return result;
	}
	
	/**
	 * Lists every ClientsDB row, archived and deleted ones included; it returns null if the query
	 * throws.
	 */
	private ClientsDB[] getClientNames() {
		ClientsDB[] result = null;
		
		Session sess = null;
		Query query;
		try {			
			sess = hyperFactory.openSession();
			
			query = sess.createQuery("from com.mimelio.data.ClientsDB");
			List list = query.list();
			result = new ClientsDB[list.size()];
			list.toArray(result);
			
		} catch (HibernateException e) {
			log.error("Error accessing database", e);
		} finally {
			try {
				if (sess != null) sess.close();
			} catch (Throwable t) {
				log.warn("Error shutting down session", t);
			}
		}
		return result;
	}

	/**
	 * Stops the socket listener, sends SHUTDOWN over a Hibernate connection so HSQLDB closes the
	 * database, closes the factory, then stops the server. It can run before the listener exists,
	 * since handleRegistration calls it during construction.
	 */
	public void shutdown() {
		if (socketListener != null) {
			socketListener.shutdown();
		}
		// Without a server there is nothing left to close, so the process ends at once.
		if (hypersonicServer == null) {
			System.exit(0);
		}
		if (hyperFactory != null) {
			log.info("Shutting Down Hibernate Factory");
			// This isn't ideal, but we force the shutdown command
			try {
				Session sess = hyperFactory.openSession();
				Connection con = sess.connection();
				Statement stmt = con.createStatement();
				
				stmt.execute("SHUTDOWN");
				sess.close();
				if (hyperFactory != null) hyperFactory.close();
			} catch (HibernateException e) {
				log.error("Failed to close Factory", e);
			} catch (SQLException sqle) {
				log.error("Failed to close Factory", sqle);
			}
			
		}
		if (hypersonicServer != null) {
			hypersonicServer.signalCloseAllServerConnections();
			hypersonicServer.stop();
			// Polls every 100 ms until the server's state description contains SHUTDOWN, then
			// exits.
			while (hypersonicServer.getStateDescriptor().indexOf("SHUTDOWN") == -1 ) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					log.error("Error waiting for the database");
				}
			}
		}	
		System.exit(0);
	}
	
	/**
	 * Maps the cmbDateRange index to a range. Fixed days start and end at local midnight, while
	 * the rolling ranges end at the current instant. For example, "last 7 days" chosen on 10 March
	 * runs from 3 March 00:00 to now, and "All" spans ten years either side of today.
	 */
	private void processDateChange() {
		Date startDate = null;
		Date endDate = null;
		
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		
		switch (cmbDateRange.getSelectedIndex()) {
		case 0: // All
			start.add(Calendar.YEAR, -10);
			startDate = start.getTime();

			end.add(Calendar.YEAR, 10);
			endDate = end.getTime();
			
			break;
		case 1: // Tomorrow
			start.add(Calendar.DAY_OF_MONTH, 1);
			startDate = start.getTime();
			endDate = startDate;
			break;

		case 2: // Today
			startDate = start.getTime();
			endDate = startDate;
			break;
			
		case 3: // Yesterday
			start.add(Calendar.DAY_OF_MONTH, -1);
			startDate = start.getTime();
			endDate = startDate;
			break;

		case 4: // Last 7 days
			start.add(Calendar.DAY_OF_MONTH, -7);
			startDate = start.getTime();
			endDate = new Date();
			break;

		case 5: // Last 30 days
			start.add(Calendar.DAY_OF_MONTH, -30);
			startDate = start.getTime();
			endDate = new Date();
			break;

		case 6: // Last 90 days
			start.add(Calendar.DAY_OF_MONTH, -90);
			startDate = start.getTime();
			endDate = new Date();
			break;
			
		case 7: // Select Range...
			// Display a dialog and process results
			Date[] dateArray = SelectTwoDatesDialog.showDialog();
			if (dateArray == null) {
				// reset the previous selected index because
				// user cancelled range dialog, unless it was already this choice
				if (previousDateSelectIndex != 7) cmbDateRange.setSelectedIndex(previousDateSelectIndex);
				return;
			}
			
			startDate = dateArray[0];
			endDate = dateArray[1];
			break;
		
		// Single date chosen in a dialog; start and end are the same day.
		case 8:
			startDate = SelectSingleDateDialog.showDialog();
			if (startDate == null) {
				// reset the previous selected index because user
				// cancelled single date dialog, unless it was already this choice
				if (previousDateSelectIndex != 8) cmbDateRange.setSelectedIndex(previousDateSelectIndex);
				return;
			}
			endDate = startDate;
			break;
		}
		// Reached only once a range is set. It records the index for later cancels, stores the
		// range for the static getters, reloads the log book and shows the dates.
		previousDateSelectIndex = cmbDateRange.getSelectedIndex();
		showStartDate = startDate;
		showEndDate = endDate;
		
		
		// Refresh the data tables
		mainPanel.dateChanged();

		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		lblPeriod.setText(df.format(showStartDate) + " -- " + df.format(showEndDate));

	}
	
	private void initListeners() {
		cmbHotSyncUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				changeHotsyncUser((String) cmbHotSyncUser.getSelectedItem());
				// Listeners are notified even when changeHotsyncUser returned early because
				// nothing changed.
				databaseUpdated();
			}
		});
		
		cmbDateRange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				processDateChange();
			}
		});
		
		cmbCurrentUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ClientsDB client = (ClientsDB) cmbCurrentUser.getSelectedItem();
				// Guards the events fired while changeHotsyncUser empties and refills this combo.
				// The comparison is by reference, so the same client row loaded in a different
				// session is set again.
				if (client == null) return;
				if (client == getClient()) return;
				setClient(client);
				databaseUpdated();
			}
		});
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				shutdown();
			}
		});

		
		addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
            	// Size and position are saved only while the frame is not maximized, so the last
            	// normal bounds survive; initGUI reads these keys at start-up.
            	int state = getExtendedState();
            	if (state != JFrame.MAXIMIZED_BOTH) {
                    getApplicationPreferences().putInt("frame.width", getBounds().width);
                    getApplicationPreferences().putInt("frame.height", getBounds().height);
                    getApplicationPreferences().putBoolean("frame.maximized", false);                	
            	} else {
                    getApplicationPreferences().putBoolean("frame.maximized", true);                	
            	}
            }    
            public void componentMoved(ComponentEvent e) {
            	int state = getExtendedState();
            	if (state != JFrame.MAXIMIZED_BOTH) {
                    getApplicationPreferences().putInt("frame.x", getBounds().x);
                    getApplicationPreferences().putInt("frame.y", getBounds().y);
            	}
            }
        });        
	}


	private JWindow splash;
	/** Displays the status on the splash screen */
	private JLabel splashStatus;
	
	private String getSplashFilename() {
		return getBundle().getString("splash.image.filename");
	}
	
	/**
	 * Centred on the screen. If the image resource is missing, a 250 by 250 red panel with the
	 * title is shown instead.
	 */
	private void displaySplashScreen() {
		splash = new JWindow();
		splash.getContentPane().setLayout(new BorderLayout());
		splashStatus = new JLabel(getBundle().getString("splash.initial.message"));
		splashStatus.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		JComponent imageLabel;
		
		URL file = getClass().getResource(getSplashFilename());
		if (file != null) {
			ImageIcon img = new ImageIcon(file);
			imageLabel = new JLabel(img);
		} else {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBackground(Color.RED);
			JLabel titleLabel = new JLabel(getBundle().getString("main.frame.title"));
			JLabel noLogo = new JLabel("Logo Image Unavailable");
			panel.add(titleLabel, BorderLayout.CENTER);
			panel.add(noLogo, BorderLayout.NORTH);
			panel.setMinimumSize(new Dimension(250, 250));
			panel.setMaximumSize(new Dimension(250, 250));
			panel.setPreferredSize(new Dimension(250, 250));
			
			imageLabel = panel;
		}
		
		splash.getContentPane().add(splashStatus, BorderLayout.SOUTH);
		splash.getContentPane().add(imageLabel, BorderLayout.CENTER);
		splash.pack();
		
		Dimension sSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (sSize.width - splash.getWidth()) / 2;
		int y = (sSize.height - splash.getHeight()) / 2;
		
		splash.setLocation(x, y);
		splash.setVisible(true);
	}
	
	/**
	 * @return the storedPreferences
	 */
	public static Preferences getApplicationPreferences() {
		return storedPreferences;
	}

	public static ResourceBundle getBundle() {
		// Loaded here too for the side programs (Transfer), which do not start through main().
		if (appBundle == null) appBundle = ResourceBundle.getBundle("Resources");
		return appBundle;
	}
	
	
	
	private void hideSplashScreen() {
		splash.setVisible(false);
		splash.dispose();
		splash = null;
	}
	
	public static SessionFactory getSessionFactory() {
		return hyperFactory;
	}

	
	/** Enable various GUI Features */
	private void initGUI() {
		initComponents();
		initToolbar();
		initFrame();
		loadUserData();
		
		// Now set the frame properties from the preferences
		int w = getApplicationPreferences().getInt("frame.width", 600);
		int h = getApplicationPreferences().getInt("frame.height", 400);
		int x = getApplicationPreferences().getInt("frame.x", 0);
		int y = getApplicationPreferences().getInt("frame.y", 0);
		if (getApplicationPreferences().getBoolean("frame.maximized", false)) {
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		setLocation(x, y);
		setSize(w, h);
		
		doLayout();
	}
	
	private void initComponents() {
		cmbCurrentUser = new JComboBox();
		cmbHotSyncUser = new JComboBox();
		cmbDateRange = new JComboBox();
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		// Shows the start-up instants, because no range has been computed yet.
		lblPeriod = new JLabel(df.format(showStartDate) + " -- " + df.format(showEndDate));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.all"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.tomorrow"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.today"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.yesterday"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.last7days"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.last30days"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.last90days"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.selectRange"));
		cmbDateRange.addItem(getBundle().getString("date.range.combo.selectDate"));
		
		// Selecting Today fires no handler, since listeners are added later. The shown dates stay
		// at the start-up instants until the user changes the range.
		cmbDateRange.setSelectedItem(getBundle().getString("date.range.combo.today"));
		previousDateSelectIndex = cmbDateRange.getSelectedIndex();
		
		mainStatus = new JLabel(getBundle().getString("main.copyright"));
		mainStatus.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		String version = getBundle().getString("appVersion") + " [" + getBundle().getString("buildNumber") + "]";
		versionStatus = new JLabel(version, JLabel.RIGHT);
		versionStatus.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 20));

		summary = new Summary();
		rss = new RSSPanel();
		mainPanel = new LogPanel();
		reportPanel = new ReportPanel();
		chartPanel = new ChartPanel();
		
		cards = new CardLayout();
		primaryPanel = new JPanel(cards);
	}
	
	/**
	 * actionController is told which view is active before the card switches. PAYMENTS gets no
	 * notification and no card, so showing it changes nothing.
	 */
	public static void show(String name) {
		if (name.equals(CHARTS)) {
			actionController.chartsActive();
		} else if (name.equals(LOGBOOK)) {
			actionController.logBookActive();
		} else if (name.equals(REPORTS)) {
			actionController.reportsActive();
		}
		parentReference.cards.show(parentReference.primaryPanel, name);
	}

	public static Integer getSelectedDaysNum() {
		Date d = getSelectedDate();
		// Day number of the range start, narrowed to int.
		return new Integer((int) calculateDaysNum(d));
	}
	
	public static long getLastSelectedDaysNum() {
		Date d = getLastSelectionDate();
		return calculateDaysNum(d);
	}

	public static Date getLastSelectionDate() {
		return showEndDate;
	}
	
	public static Date getSelectedDate() {
		return showStartDate;
	}

	private RSSPanel rss;
	
	public static Collection getFeeds() {
		// A new list with one fixed feed address is built on every call.
		ArrayList feeds = new ArrayList();
		feeds.add("http://www.macnn.com/macnn.rss");
		return feeds;
	}
	
	public static void refreshRSS() {
		getParentReference().rss.refresh();
	}
	
	/**
	 * Column 0 holds the summary (rows 0 and 1), the RSS scroller (row 2, weighty 0.25) and, in
	 * demo mode only, a buy button in row 3. Column 1 holds the switch panel in row 0 and the card
	 * panel in rows 1 to 3, which takes all the extra width and height.
	 */
	private JPanel initCenter() {
		cards.addLayoutComponent(mainPanel, LOGBOOK);
		
		primaryPanel.add(mainPanel, LOGBOOK);
		primaryPanel.add(reportPanel, REPORTS);
		primaryPanel.add(chartPanel, CHARTS);
		
		cards.show(primaryPanel, LOGBOOK);
		JScrollPane rssScroll = new JScrollPane(rss);
		rss.setScroller(rssScroll);
		
		JPanel main = new JPanel(new GridBagLayout());
	
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 2;
				
		main.add(summary, gbc);
		
		
		gbc.gridy = gbc.gridy + 2;
		gbc.gridheight = 1;
		gbc.weighty = 0.25;
		main.add(rssScroll, gbc);

		// Reset so the demo row and the switch panel take no extra height.
		gbc.weighty = 0;
		
		if (demoMode) {
			gbc.gridy++;
			JPanel demoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JButton buyNow = new JButton(getBundle().getString("demo.buynow.button"));
			buyNow.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					openURL(getBundle().getString("demo.buynow.url"));
				}
			});
			demoPanel.add(buyNow);
			main.add(demoPanel, gbc);
		}
		
		// gbc is reused, so fields set above carry over unless reset here; fill stays BOTH for
		// column 1.
		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.gridheight = 1;
		
		main.add(buildSwitchPanel(), gbc);
		
		gbc.gridy++;
		gbc.gridheight = 3;
		gbc.weightx = 1;
		gbc.weighty = 1;
		main.add(primaryPanel, gbc);
		
		
		
		
		return main;
	}
	
	/**
	 * Date range controls sit on the left and the user combos on the right.
	 */
	private JPanel buildSwitchPanel() {
		JPanel p = new JPanel(new BorderLayout());
		JPanel east = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		JPanel west = new JPanel(new FlowLayout());
		p.add(west, BorderLayout.WEST);
		p.add(east, BorderLayout.EAST);
		
		
		east.add(new JLabel(getBundle().getString("mud.current.label")));
		east.add(cmbCurrentUser);
		east.add(new JLabel(getBundle().getString("mud.hotsync.label")));
		east.add(cmbHotSyncUser);
		
		west.add(new JLabel(getBundle().getString("date.range.label")));
		west.add(cmbDateRange);
		west.add(lblPeriod);
		
		
		
		
		return p;
	}

	/**
	 * Ignores null and the current value. Otherwise it stores hsu first, reloads the clients with
	 * that hotSyncUser while skipping archived or deleted ones, and makes the first one the
	 * current client. When none qualify, the combo is left empty and client keeps its old value.
	 */
	private void changeHotsyncUser(String hsu) {
		if (hsu == null) {
			return;
		}
		
		if (hsu.equals(hotSyncUser)) {
			return;
		}
		
		log.debug("Loading users for hotsyncuser: " + hsu);
		Session sess = null;
		Query query;
		
		hotSyncUser = hsu;
		
		try {			
			sess = getSessionFactory().openSession();
			query = sess.createQuery("from ClientsDB c where c.hotSyncUser = :hsu");
			query.setString("hsu", hsu);
			List queryList = query.list();
			log.debug("users obtained, total count: " + queryList.size());
			cmbCurrentUser.removeAllItems();
			Iterator iter = queryList.iterator();
			while (iter.hasNext()) {
				ClientsDB db = (ClientsDB) iter.next();
				if (!db.isIsArchived() && !db.isIsDeleted()) {
					log.debug("Adding: " + db.toString());
					cmbCurrentUser.addItem(db);
				} else {
					log.debug("user is archived or deleted, skipping, " + db.getName());
				}
			}
			if (cmbCurrentUser.getItemCount()>0) {
				cmbCurrentUser.setSelectedIndex(0);
				setClient((ClientsDB) cmbCurrentUser.getSelectedItem());
			}
		} catch (HibernateException ex) {
			log.error("Error reloading users", ex);
		} finally {
			try {
				if (sess != null) sess.close();
			} catch (HibernateException ex) {
				log.error("Error closing session", ex);
			}
		}
	}
	
	
	/**
	 * Fills cmbHotSyncUser with the distinct hotSyncUser values sorted by the TreeSet and selects
	 * the current one. It then lists that user's clients that are not archived or deleted and
	 * selects the one whose name matches the current client's, ignoring case, or else the first.
	 */
	private void loadUserData() {

		Session sess = null;
		Query query;
		
		try {			
			sess = getSessionFactory().openSession();
			query = sess.createQuery("select distinct c.hotSyncUser from ClientsDB c");
			TreeSet list = new TreeSet(query.list());
			Iterator iter = list.iterator();
			
			while (iter.hasNext()) {
				cmbHotSyncUser.addItem(iter.next());
			}
			
			cmbHotSyncUser.setSelectedItem(hotSyncUser);
						
			query = sess.createQuery("from ClientsDB where hotSyncUser = :hsu");
			query.setString("hsu", hotSyncUser);
			
			// A TreeSet without a comparator needs ClientsDB to be Comparable, and two clients
			// that compare equal keep only one entry.
			list = new TreeSet(query.list());
			iter = list.iterator();
			while (iter.hasNext()) {
				ClientsDB db = (ClientsDB) iter.next();
				if (!db.isIsArchived() && !db.isIsDeleted()) {
					cmbCurrentUser.addItem(db);
					// If several names match, the last match stays selected.
					if (db.getName().equalsIgnoreCase(getClient().getName())) {
						cmbCurrentUser.setSelectedItem(db);
					}
				}
			}
			
			// Make sure we select a current user
			if (cmbCurrentUser.getSelectedIndex() < 0) {
				if (cmbCurrentUser.getItemCount() > 0) {
					cmbCurrentUser.setSelectedIndex(0);
				}
			}
			
		} catch (HibernateException ex) {
			log.error("Error loading hotsync users", ex);
		} finally {
			try {
				if (sess != null) sess.close();
			} catch (HibernateException ex) {
				log.error("Error closing session", ex);
			}
		}
	}
	
	private void initFrame() {
		JPanel content = new JPanel(new BorderLayout());
		
		InputMap im = new InputMap();
		
		
			
		content.getInputMap().setParent(im);
		
		JPanel center = initCenter();
		content.add(center, BorderLayout.CENTER);
		
		JPanel p = new JPanel(new GridLayout(1, 2));
		p.add(mainStatus);
		p.add(versionStatus);
		
		content.add(p, BorderLayout.SOUTH);		
		// actionController must exist already; initGUI calls initToolbar before initFrame.
		content.add(actionController.getToolBar(), BorderLayout.PAGE_START);
		if (!getApplicationPreferences().getBoolean("toolbar.visible", true)) {
			actionController.getToolBar().setVisible(false);
		}
		
		setContentPane(content);		
	}
	
	/**
	 * Passes the address to the operating system: open on OS X and cmd /c start elsewhere. Nothing
	 * waits for the process, and errors are only logged.
	 */
	public static void openURL(String url) {
		try {
			if (System.getProperty("mrj.version") != null) {
				Runtime.getRuntime().exec(new String[] {"open", url});
			} else {
				Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", url});
			}
		} catch (Exception e) {
			log.warn("Error opening external URL", e);
		}		
	}
	
	protected Icon loadIcon(String loc) {
		URL url = getClass().getResource(loc);
		// Returns null when the resource is missing, so callers must accept a null icon.
		if (url == null) { return null; }

		return new ImageIcon(url);
	}
	
	/**
	 * registrationComplete is called here for registered users, because handleRegistration ran
	 * before the controller existed.
	 */
	private void initToolbar() {
		actionController = new ActionController(this);

		if (!isDemoMode()) {
			actionController.registrationComplete();
		}
		
		setJMenuBar(actionController.getMenu());
	}
	
	/**
	 * Works to select the proper panel and have attempt to have it display a
	 * new item entry.
	 *
	 */
	public static void newItem() {
		// Acts only while the log book panel is visible; otherwise the request is dropped.
		if (parentReference.mainPanel.isVisible()) {
			parentReference.mainPanel.newItem();
		}
	}
	
	public static void deleteOccurred() {
		// Acts only while the log book panel is visible, like newItem.
		if (parentReference.mainPanel.isVisible()) {
			parentReference.mainPanel.deleteAction();
		}
	}
	
	public static String getKeyCode() {
		return storedPreferences.get("keycode", null);
	}
	
	public static void main(String[] args) {
		// The bundle is loaded first because the constructor's super call reads the frame title
		// from it.
		appBundle = ResourceBundle.getBundle("Resources");

		if (System.getProperty("mrj.version") != null) {
			try {
				// On OS X an OSXHandler is created by reflection; elsewhere the look and feel is
				// installed before any Swing component exists.
				Class c = Class.forName("com.mimelio.OSXHandler");
				c.newInstance();
			} catch (Exception e) {
				log.error("Error loading OSXHandler", e);
			}
		} else {
			try
			{
			  Class c = Class.forName(lnf);
			  UIManager.setLookAndFeel((LookAndFeel) c.newInstance());
			}
			catch (Exception e)
			{
			  e.printStackTrace();
			}
		}
		// Assigned only after the whole constructor, including setVisible, has returned.
		parentReference = new Main();
	}

	public static Main getParentReference() {
		// Null until main's constructor call returns.
		return parentReference;
	}

	public static ActionController getAC() {
		return actionController;
	}

	public static void showSaveChartDialog() {
		parentReference.chartPanel.showSaveChartDialog();
	}

	protected void completeItem() {
		// Acts only while the log book panel is visible.
		if (mainPanel.isVisible()) {
			mainPanel.completeItem();
		}
	}
}
