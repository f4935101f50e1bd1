/*
 * Builds the application's menu bar and toolbar from one set of Swing actions and wires the menu
 * commands that are not actions. The constructor creates the actions first and then places them,
 * and several of them sit on both the toolbar and a menu. Components built from the same Action
 * share its enabled state, so disabling it greys out every place it appears. getMenu and
 * getToolBar hand out the finished bars. chartsActive, logBookActive and reportsActive switch
 * which item commands are visible, and registrationComplete disables the registration command.
 */
package com.mimelio;

import com.mimelio.action.Chart;
import com.mimelio.action.DeleteAction;
import com.mimelio.action.EditCourse;
import com.mimelio.action.EditSRCategory;
import com.mimelio.action.LogBook;
import com.mimelio.action.MainPanelSwitchAction;
import com.mimelio.action.ManageUser;
import com.mimelio.action.MuscleChart;
import com.mimelio.action.NewItem;
import com.mimelio.action.Registration;
import com.mimelio.action.Reports;
import com.mimelio.action.SaveChart;
import com.mimelio.action.ShipDBAction;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class ActionController
{
  /**
   * Logger used only for the debug message when the About box opens.
   */
  private static final Logger _log = Logger.getLogger(ActionController.class);

  /**
   * Owner window given to the constructor; completeItem forwards to it and the toolbar checkbox
   * relays it out.
   */
  private Main main;

  private JMenuBar menu;
  private JToolBar toolbar;
  private JMenuItem miSaveChart;

  /**
   * Null until initMenu creates it; its checked state starts from the toolbar.visible preference.
   */
  private JCheckBoxMenuItem miToolbar = null;

  private LogBook lba;
  private Chart chart;
  private Reports reports;
  private MuscleChart mc;
  private EditCourse course;
  private EditSRCategory cat;
  private ManageUser mu;
  private SaveChart sc;
  private Registration reg;
  private ShipDBAction shipDB;
  /**
   * Top-level menus, added to the bar in the order File, Edit, View, Help.
   */
  private JMenu help,
                edit,
                view,
                file;

  /**
   * Panel-switch actions placed only on the toolbar, each built from a bundle title and a
   * bundle-named icon path.
   */
  private MainPanelSwitchAction srWorkoutTB;
  private MainPanelSwitchAction caWorkoutTB;
  private MainPanelSwitchAction measurementsTB;
  private MainPanelSwitchAction healthTB;
  private MainPanelSwitchAction paymentsTB;
  private MainPanelSwitchAction notesTB;

  private JMenuItem delete;
  private JMenuItem newItem;
  private JMenuItem complete;
  private JMenuItem exit;
  private JMenuItem props;
  private JMenuItem about;

  /**
   * This field initializer runs before the constructor assigns main, which works because main is
   * read only when the action fires.
   */
  AbstractAction completeItem = new AbstractAction(getStr("menu.complete.item")) {

    public void actionPerformed(ActionEvent event)
    {
      main.completeItem();
    }

  };

  /**
   * The order is required. initActions creates the actions that initMenu and initToolbar add.
   * initMenu creates exit, props, about and miToolbar, which initListeners and setAccelerators
   * dereference. logBookActive runs last so the log-book items start visible.
   */
  public ActionController(Main m)
  {
    main = m;
    menu = new JMenuBar();
    toolbar = new JToolBar();
    initActions();
    initMenu();
    initToolbar();
    initListeners();
    setAccelerators();
    logBookActive();
  }

  /**
   * Disabling the action also greys out its entry in the Help menu.
   */
  public void registrationComplete()
  {
    reg.setEnabled(false);
  }

  /**
   * Looks up a label in Main's resource bundle by key.
   */
  private String getStr(String s)
  {
    return Main.getBundle().getString(s);
  }

  private void initListeners()
  {
    // Toggling the checkbox shows or hides the toolbar, relays out the main window, and stores the
    // choice under toolbar.visible, the key initMenu reads for the checkbox's starting state.
    miToolbar.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event)
      {
        toolbar.setVisible(miToolbar.getState());
        main.doLayout();
        Main.getApplicationPreferences().putBoolean("toolbar.visible",
            miToolbar.getState());
      }
    });

    exit.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt)
      {
        // Exit delegates to the parent reference's shutdown.
        Main.getParentReference().shutdown();
      }
    });

    props.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt)
      {
        // A new preferences dialog is built on each click, and the same goes for the About box
        // below.
        PrefPane pp = new PrefPane();
        pp.setVisible(true);
      }
    });

    about.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt)
      {
        _log.debug("About box being displayed");
        AboutBox ab = new AboutBox();
        ab.setVisible(true);
      }
    });
  }

  public JMenuBar getMenu()
  {
    return menu;
  }

  public JToolBar getToolBar()
  {
    return toolbar;
  }

  private void initToolbar()
  {
    toolbar.setFloatable(false);
    toolbar.setRollover(false);
    toolbar.add(lba);
    toolbar.add(chart);
    toolbar.add(reports);
    // One bundle width serves both separators, each width by 1 pixel; a non-numeric value makes
    // parseInt throw out of the constructor.
    int width = Integer.parseInt(Main.getBundle().getString(
        "toolbar.separator.size"));
    toolbar.addSeparator(new Dimension(width, 1));
    // The toolbar has three groups: views (log book, chart, reports), editors (course, category),
    // then the six panel switches.
    toolbar.add(course);
    toolbar.add(cat);
    toolbar.addSeparator(new Dimension(width, 1));
    toolbar.add(srWorkoutTB);
    toolbar.add(caWorkoutTB);
    toolbar.add(measurementsTB);
    toolbar.add(healthTB);
    toolbar.add(paymentsTB);
    toolbar.add(notesTB);
  }

  private void initActions()
  {
    lba = new LogBook(main.loadIcon("/logbook32.png"));
    chart = new Chart(main.loadIcon("/graph32.png"));
    reports = new Reports(main.loadIcon("/report32.png"));
    mc = new MuscleChart(main.loadIcon("/musclechart32.png"));
    course = new EditCourse(main.loadIcon("/editcourse32.png"));
    cat = new EditSRCategory(main.loadIcon("/editcategory32.png"));
    mu = new ManageUser(main.loadIcon("/user.png"));
    sc = new SaveChart(main.loadIcon("/save32.png"));
    // Registration and ShipDBAction are built with a null icon and placed only in the Help menu.
    reg = new Registration(null);
    shipDB = new ShipDBAction(null);
    srWorkoutTB = new MainPanelSwitchAction(Main.getBundle().getString(
        "main.srworkout.title"), main.loadIcon(Main.getBundle().getString(
        "srworkout.toolbar.icon")));
    caWorkoutTB = new MainPanelSwitchAction(Main.getBundle().getString(
        "main.arworkout.title"), main.loadIcon(Main.getBundle().getString(
        "caworkout.toolbar.icon")));
    measurementsTB = new MainPanelSwitchAction(Main.getBundle().getString(
        "main.measure.title"), main.loadIcon(Main.getBundle().getString(
        "measurements.toolbar.icon")));
    healthTB = new MainPanelSwitchAction(Main.getBundle().getString(
        "main.health.title"), main.loadIcon(Main.getBundle().getString(
        "health.toolbar.icon")));
    paymentsTB = new MainPanelSwitchAction(Main.getBundle().getString(
        "main.payment.title"), main.loadIcon(Main.getBundle().getString(
        "payments.toolbar.icon")));
    notesTB = new MainPanelSwitchAction(Main.getBundle().getString(
        "main.notes.title"), main.loadIcon(Main.getBundle().getString(
        "notes.toolbar.icon")));
  }

  private void initMenu()
  {
    file = new JMenu(getStr("menu.file"));
    help = new JMenu(getStr("menu.help"));
    edit = new JMenu(getStr("menu.edit"));
    view = new JMenu(getStr("menu.view"));

    // Delete and New are wrapped in menu items here so setAccelerators and the visibility methods
    // can reach the items.
    delete = new JMenuItem(new DeleteAction());
    newItem = new JMenuItem(new NewItem());
    exit = new JMenuItem(getStr("menu.file.exit"));
    props = new JMenuItem(getStr("menu.file.properties"));
    // Save Chart has its own menu item so it can be hidden on its own; it starts hidden.
    miSaveChart = new JMenuItem(sc);
    about = new JMenuItem(getStr("menu.help.about"));

    complete = new JMenuItem(completeItem);

    menu.add(file);
    file.add(mu);
    file.add(miSaveChart);
    file.add(newItem);
    miSaveChart.setVisible(false);
    help.add(shipDB);

    // Properties, Exit and About are added only when the mrj.version system property is absent;
    // otherwise those items still get listeners but sit in no menu.
    if (System.getProperty("mrj.version") == null) {
      file.add(new JSeparator());
      file.add(props);
      file.add(new JSeparator());
      file.add(exit);
      help.add(about);
    }

    help.add(reg);

    menu.add(edit);
    edit.add(course);
    edit.add(cat);
    edit.add(new JSeparator());
    edit.add(delete);
    edit.add(complete);

    menu.add(view);
    view.add(lba);
    view.add(chart);
    view.add(reports);
    view.add(mc);

    menu.add(help);

    // Created last and placed at the end of the View menu; it defaults to checked when no
    // preference is stored.
    miToolbar = new JCheckBoxMenuItem(getStr("menu.view.toolbar"));
    miToolbar.setState(Main.getApplicationPreferences().getBoolean(
        "toolbar.visible", true));
    view.add(miToolbar);
  }

  private void setAccelerators()
  {
    // With the toolkit's menu shortcut modifier, New uses the platform's usual shortcut key plus
    // N; Delete needs no modifier and Complete uses Alt+C.
    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    delete.setAccelerator(KeyStroke
        .getKeyStroke(KeyEvent.VK_DELETE, 0));
    KeyStroke newKey = KeyStroke.getKeyStroke(KeyEvent.VK_N, mask);
    newItem.setAccelerator(newKey);

    KeyStroke completeKey = KeyStroke.getKeyStroke(KeyEvent.VK_C,
        InputEvent.ALT_MASK);
    complete.setAccelerator(completeKey);
  }
  
  /**
   * Charts and reports both hide the three log-book item commands, and logBookActive shows them
   * again. Save Chart shows with the charts alone.
   */
  protected void chartsActive()
  {
    complete.setVisible(false);
    newItem.setVisible(false);
    delete.setVisible(false);
    miSaveChart.setVisible(true);
  }

  /**
   * Also hides Save Chart again when leaving the chart view.
   */
  protected void logBookActive()
  {
    complete.setVisible(true);
    newItem.setVisible(true);
    delete.setVisible(true);
    miSaveChart.setVisible(false);
  }
  
  /**
   * Reports hide all four commands, Save Chart included.
   */
  protected void reportsActive()
  {
    complete.setVisible(false);
    newItem.setVisible(false);
    delete.setVisible(false);
    miSaveChart.setVisible(false);
  }
}
