/*
 * Provides a modal dialog for entering or editing one ACWorkDB workout record. The constructor
 * builds the fields, lays them out, attaches listeners and fills the category, course and program
 * combo boxes from Hibernate queries. setCurrentItem either clears the form or copies a record
 * into it with populateDisplay, and populateObject copies the form back into currentItem, creating
 * a new record when there is none. Choosing a category starts a PrepopulateWorker, which finds the
 * latest saved record of that category and, only for a new record, copies its values into the
 * form. Heart-rate percentages and calories are derived from the newest WEWorkDB entry, read
 * through getLatestWEWork.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.ACCatDB;
import com.mimelio.data.ACWorkDB;
import com.mimelio.data.WEWorkDB;
import com.mimelio.util.BoundDocument;
import com.mimelio.util.NumberDocument;
import com.mimelio.util.SwingWorker;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;

/**
 * The save and cancel methods inherited from AbstractEditDialog are bound to the two buttons, and
 * save is also bound to Enter in every text field.
 */
public class EditARDialog extends AbstractEditDialog {

    private static final Logger log = Logger.getLogger(EditARDialog.class);

    private JTextField txtTimeH;
    private JTextField txtDistance;
    private JTextField txtHeartRateA;
    private JTextField txtHeartRateB;
    private JTextField txtInclineB;
    private JTextField txtLevelB;
    private JTextField txtTimeM;
    private JTextField txtTimeS;
    private JTextField txtCalories;
    private JTextField txtLevelA;
    private JTextField txtInclineA;
    private JTextField txtSpeed;
    private JTextField txtAvgHeartRate;
    /**
     * Course and program combos always hold an empty-string entry at index 0, added by loadData
     * before the queried rows, so index 0 stands for "none chosen".
     */
    private JComboBox cmbCourse;
    private JComboBox cmbProgram;
    /**
     * Holds ACCatDB objects; calculateCalories casts the selected item to ACCatDB, while
     * populateObject and findIndex only use its toString text.
     */
    private JComboBox cmbCategory;
    /**
     * Show the lower and upper heart-rate range as a share of the latest stored maximum heart
     * rate, set by calculatePercentageOfMax.
     */
    private JLabel lblPercentageOfMaxA;
    private JLabel lblPercentageOfMaxB;

    private JButton btnSave;
    private JButton btnCancel;
    private JButton btnCalcCalories;

    /**
     * Null while a new record is being entered; populateObject creates it on demand, and
     * PrepopulateWorker.finished checks it so that only a new record is prepopulated.
     */
    private ACWorkDB currentItem;

    /**
     * Shared by both percentage labels; it formats with the default locale, so a ratio of 0.8 is
     * shown as a percent such as 80%.
     */
    private static final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    /**
     * The order matters: components must exist before layout adds them, and listeners are attached
     * before loadData, so the category listener is already in place when the combo boxes are
     * filled; pack runs last so the size reflects the finished layout.
     */
    public EditARDialog(final JFrame parent) {
        super(parent, Main.getBundle().getString("editardialog.title"), true);
        setResizable(false);

        // Init various Swing components
        initComponents();

        // Place the components on the form
        layoutComponents();

        initListeners();

        // Prepopulate the combo boxes
        loadData();

        // Set the size
        pack();
    }

    /**
     * Gets the WEWorkDB with the last Day number.
     *
     * @return WE work object with the last Day Number or null if no objects
     *         exist.
     */
    private WEWorkDB getLatestWEWork() {
        // Each call opens and closes its own session, so callers may invoke it repeatedly, for
        // example on every focus loss of a heart-rate field.
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            // The subquery picks the highest daysNum among the client's non-deleted rows; if
            // several rows share that day, the first one in the result list is returned.
            final Query q = session
                    .createQuery("from WEWorkDB sr where sr.isDeleted = :d and sr.pun = :pun and sr.daysNum = (select max(temp.daysNum) from WEWorkDB temp where temp.isDeleted = :d and temp.pun = :pun)");
            q.setBoolean("d", false);
            q.setString("pun", Main.getClient().getName());

            final List results = q.list();
            // No weight entries yet gives null, which callers turn into defaults: a maximum heart
            // rate of 0 and a weight of 150.
            if (results.size() == 0) { return null; }

            return (WEWorkDB) results.get(0);
        } catch (final HibernateException e) {
            // A query failure is logged and treated like "no entry", so the dialog keeps working
            // with the defaults.
            log.error("Hibernate Error", e);
            return null;
        } finally {
            // Closing is guarded separately so an error on close is only logged and never replaces
            // the value already being returned.
            try {
                if (session != null) {
                    session.close();
                }
            } catch (final Throwable e) {
                log.error("Error", e);
            }
        }

    }

    /*
     * Retrieves the latest saved item based on the selected category and
     * prepopulates the display with its values.
     */
    protected void prepopulate() {
        // With no category selected there is no name to look up, and the worker would fail on
        // getSelectedItem().toString().
        if (cmbCategory.getSelectedIndex() == -1) {
            return;
        }

        // The worker runs the query in construct and applies the result to the fields in finished.
        new PrepopulateWorker().start();
    }

    protected void clearDisplay() {
        // Blanks the entry fields for a new record; setCurrentItem calls it only after currentItem
        // is set to null, so the category selection below can trigger prepopulation.
        txtTimeH.setText(null);
        txtTimeM.setText(null);
        txtTimeS.setText(null);
        txtDistance.setText(null);
        txtHeartRateA.setText(null);
        txtHeartRateB.setText(null);
        txtLevelA.setText(null);
        txtLevelB.setText(null);
        txtInclineA.setText(null);
        txtInclineB.setText(null);
        txtSpeed.setText(null);
        txtAvgHeartRate.setText(null);
        // Calories and the percentages start as they do in a new dialog.
        txtCalories.setText("0");
        lblPercentageOfMaxA.setText("0.00%");
        lblPercentageOfMaxB.setText("0.00%");
        // Index 0 always exists here because loadData adds the empty-string entry first.
        cmbCourse.setSelectedIndex(0);
        cmbProgram.setSelectedIndex(0);
        // An empty category list has no index 0, so the selection is cleared instead; with one or
        // more categories the first is selected, which fires the category listener.
        if (cmbCategory.getModel().getSize() == 0) {
            cmbCategory.setSelectedItem(null);
        } else {
            cmbCategory.setSelectedIndex(0);
        }
        // The date resets to today for a new entry.
        datePicker.setSelectedDate(new Date());
    }

    protected void populateObject() {
        // For a new record the owner fields pun and hotSyncUser are set once; on later calls the
        // existing object is reused and only its data fields are overwritten.
        if (currentItem == null) {
            currentItem = new ACWorkDB();
            currentItem.setPun(Main.getClient().getName());
            currentItem.setHotSyncUser(Main.getHotSyncUser());
        }
        currentItem.setSpeed(txtSpeed.getText());
        currentItem.setDistance(parseDouble(txtDistance));
        Main.MSZDebug = true;
        // The selected date is turned into a day count by Main.calculateDaysNum and narrowed from
        // long to int before being stored, with Main.MSZDebug switched on around the conversion.
        final int daysNum = (int) Main.calculateDaysNum(datePicker.getSelectedDate());
        currentItem.setDaysNum(new Integer(daysNum));
        Main.calculateDate(daysNum);
        Main.MSZDebug = false;
        // Combos store their displayed text, so an unselected course or program saves the empty
        // string from index 0.
        currentItem.setCourse(cmbCourse.getSelectedItem().toString());
        currentItem.setProgramType(cmbProgram.getSelectedItem().toString());
        currentItem.setName(cmbCategory.getSelectedItem().toString());
        currentItem.setHeartRate(parseInt(txtAvgHeartRate));
        currentItem.setInclinea(parseInt(txtInclineA));
        currentItem.setInclineb(parseInt(txtInclineB));
        currentItem.setLevela(parseInt(txtLevelA));
        currentItem.setLevelb(parseInt(txtLevelB));
        currentItem.setHeartRateRangeA(parseInt(txtHeartRateA));
        currentItem.setHeartRateRangeB(parseInt(txtHeartRateB));
        currentItem.setTimeH(parseInt(txtTimeH));
        currentItem.setTimeM(parseInt(txtTimeM));
        currentItem.setTimeS(parseInt(txtTimeS));
        currentItem.setCalories(parseInt(txtCalories));
    }

    protected void populateDisplay() {
        // Every getter here is dereferenced without a null check, so each numeric field of the
        // record is expected to hold a value.
        datePicker.setSelectedDate(Main.calculateDate(currentItem.getDaysNum().longValue()));
        txtSpeed.setText(currentItem.getSpeed());
        txtDistance.setText(String.valueOf(currentItem.getDistance()));
        txtAvgHeartRate.setText(currentItem.getHeartRate().toString());
        txtInclineA.setText(currentItem.getInclinea().toString());
        txtInclineB.setText(currentItem.getInclineb().toString());
        txtLevelA.setText(currentItem.getLevela().toString());
        txtLevelB.setText(currentItem.getLevelb().toString());
        txtHeartRateA.setText(currentItem.getHeartRateRangeA().toString());
        txtHeartRateB.setText(currentItem.getHeartRateRangeB().toString());
        txtTimeH.setText(currentItem.getTimeH().toString());
        txtTimeM.setText(currentItem.getTimeM().toString());
        txtTimeS.setText(currentItem.getTimeS().toString());
        // findIndex matches exact text; a stored value absent from the list gives -1, which leaves
        // that combo with no selection.
        cmbCourse.setSelectedIndex(findIndex(cmbCourse, currentItem.getCourse()));
        cmbProgram.setSelectedIndex(findIndex(cmbProgram, currentItem.getProgramType()));
        // Selecting the category fires the category listener, which leaves an existing record's
        // values as they are.
        cmbCategory.setSelectedIndex(findIndex(cmbCategory, currentItem.getName()));
        // Calories are set after the category so nothing triggered by the category selection can
        // overwrite them, and the percentages are recomputed last, once both heart-rate fields
        // hold the record's values.
        txtCalories.setText(currentItem.getCalories().toString());
        calculatePercentageOfMax();
    }

    /**
     * Linear scan comparing each item's toString with the value, case-sensitively; returns the
     * first match or -1, for example "Bike" against items "", "Bike" gives 1.
     */
    private int findIndex(final JComboBox combo, final String value) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).toString().equals(value)) { return i; }
        }
        return -1;
    }

    /**
     * Fills the three combo boxes in one session; categories get no empty entry, while course and
     * program each start with one.
     */
    private void loadData() {
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            // Rows are limited to the current HotSync user and sorted by exType, which fixes the
            // order the user sees and which category is index 0.
            Query q = session.createQuery("from ACCatDB where hotsyncuser = :hsu order by exType");
            q.setString("hsu", Main.getHotSyncUser());
            for (final Iterator categories = q.list().iterator(); categories.hasNext();) {
                cmbCategory.addItem(categories.next());
            }
            cmbCourse.addItem("");
            q = session.createQuery("from CourseDBAC20 where hotsyncuser = :hsu order by exType");
            q.setString("hsu", Main.getHotSyncUser());
            for (final Iterator courses = q.list().iterator(); courses.hasNext();) {
                cmbCourse.addItem(courses.next());
            }
            cmbProgram.addItem("");
            q = session.createQuery("from ProgramTypeDBAC20 where hotsyncuser = :hsu order by exType");
            q.setString("hsu", Main.getHotSyncUser());
            for (final Iterator programs = q.list().iterator(); programs.hasNext();) {
                cmbProgram.addItem(programs.next());
            }
        } catch (final HibernateException e) {
            // A failure leaves whatever was added so far; the empty course and program entries may
            // already be present.
            log.error("Hibernate Error", e);
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (final Throwable e) {
                log.warn("Error", e);
            }
        }
    }

    /**
     * Wires save and cancel, category prepopulation, Enter-to-save on the text fields, the calorie
     * button and percentage recalculation.
     */
    private void initListeners() {
        btnSave.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent evt) {
                save();
            }
        });

        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent evt) {
                cancel();
            }
        });

        // When choosing a category, prepopulate the entries with the previous
        // set values
        cmbCategory.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent evt) {
                log.debug("Prepopulating");
                prepopulate();
            }
        });

        // One listener instance is shared by all text fields, so pressing Enter in any of them
        // saves the dialog.
        final ActionListener enterListener = new ActionListener() {

            public void actionPerformed(final ActionEvent event) {
                log.debug("enterListener activated");
                save();
            }
        };

        // Shared by both heart-rate range fields so that leaving either one refreshes both
        // percentage labels.
        final FocusListener heartRateListener = new FocusListener() {

            public void focusGained(final FocusEvent focusEvent) {
                log.info("Focus gained");
            }

            public void focusLost(final FocusEvent focusEvent) {
                calculatePercentageOfMax();
            }

        };

        txtHeartRateA.addFocusListener(heartRateListener);
        txtHeartRateB.addFocusListener(heartRateListener);

        txtTimeH.addActionListener(enterListener);
        txtDistance.addActionListener(enterListener);
        txtHeartRateA.addActionListener(enterListener);
        txtHeartRateB.addActionListener(enterListener);
        txtInclineB.addActionListener(enterListener);
        txtLevelB.addActionListener(enterListener);
        txtTimeM.addActionListener(enterListener);
        txtTimeS.addActionListener(enterListener);
        txtLevelA.addActionListener(enterListener);
        txtInclineA.addActionListener(enterListener);
        txtSpeed.addActionListener(enterListener);
        txtAvgHeartRate.addActionListener(enterListener);
        txtCalories.addActionListener(enterListener);

        btnCalcCalories.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent evt) {
                calculateCalories();
            }
        });

    }

    /**
     * Ratio of each range bound to the latest stored maximum; for example a maximum of 190 with
     * bounds 133 and 152 gives 0.7 and 0.8. A missing maximum is treated as 0 and both labels then
     * show zero instead of dividing.
     */
    private void calculatePercentageOfMax() {
        final WEWorkDB work = getLatestWEWork();
        // getMaxHR is reduced to an int first, so any fractional part of the stored maximum is
        // dropped.
        final double maxHR = (work == null) ? 0d : work.getMaxHR().intValue();

        final double hrA = parseInt(txtHeartRateA.getText());
        final double hrB = parseInt(txtHeartRateB.getText());
        lblPercentageOfMaxA.setText(percentFormat.format((maxHR == 0d) ? 0d : hrA / maxHR));
        lblPercentageOfMaxB.setText(percentFormat.format((maxHR == 0d) ? 0d : hrB / maxHR));
    }

    /**
     * Calculates the calories burned value based on weight, time and coeff.
     * Weight is retrieved from last weight entry in weight window or 150
     * if no weights are stored. Time is the sum of minutes and
     * hours as minutes. Coeff is retrieved from selected categories
     * coEfficient.
     * <p>
     * Calories = (weight(lbs|kg)*time(minutes))/ 1000) * coeff
     * </p>
     */
    private void calculateCalories() {
        // Seconds are not counted. Example with American measure: 150 lbs becomes 68.04 kg, 1 h 30
        // min gives 90 minutes, coefficient 5 gives 68.04 * 90 * 5 / 1000 = 30.618, which the int
        // cast truncates to 30.
        log.debug("calculating calories");
        final ACCatDB category = (ACCatDB) cmbCategory.getSelectedItem();
        final WEWorkDB workout = getLatestWEWork();
        // The coefficient is parsed with Double.parseDouble directly, not through the lenient
        // parseDouble helper, and is 0 when no category is selected, making the result 0.
        final double coeff = (category == null) ? 0d : Double.parseDouble(category.getCalorieCoEff());
        log.debug("coeff " + coeff);
        // Empty or unparsable minute and hour fields count as 0 through parseDouble.
        final double time = (parseDouble(txtTimeM.getText()) + parseDouble(txtTimeH.getText()) * 60d);
        log.debug("time " + time);
        double weight = (workout == null) ? 150d : workout.getWeight().doubleValue();
        log.debug("stored weight " + weight);

        // Convert from lbs to kgs if using American Measure
        if (Main.isUsingAmericanMeasure()) {
            // The stored weight is treated as pounds in this mode and converted to kilograms, as
            // the existing comment says.
            weight *= 0.4536d;
        }
        log.debug("final weight " + weight);
        // The cast truncates toward zero, so any fraction of a calorie is dropped.
        final int answer = (int) ((weight * time * coeff) / 1000D);
        log.debug("answer is " + answer);
        final String answerString = String.valueOf(answer);
        log.debug("Answer string " + answerString);
        txtCalories.setText(answerString);
    }

    /**
     * Parses a String for a double value.
     * 
     * @param text
     *            The text to parse.
     * @return The double value of the text, or 0d if the text is null or cannot
     *         be parsed as a double.
     */
    private double parseDouble(final String text) {
        // Null, empty and whitespace-only text all give 0 without logging; only text that fails to
        // parse, such as "1.2.3", is logged as a warning.
        if (text == null) { return 0d; }
        if (text.trim().length() == 0) { return 0d; }
        try {
            return Double.parseDouble(text);
        } catch (final NumberFormatException e) {
            log.warn("Error parsing number", e);
            return 0d;
        }
    }

    /**
     * Parses a String for an int value.
     * 
     * @param text
     *            The text to parse.
     * @return The int value of the text, or 0 if the text is null or cannot be
     *         parsed as an int.
     */
    private int parseInt(final String text) {
        // Unlike Double.parseDouble, Integer.parseInt does not trim, so text such as " 12" falls
        // into the catch and yields 0.
        if (text == null) { return 0; }
        if (text.trim().length() == 0) { return 0; }
        try {
            return Integer.parseInt(text);
        } catch (final NumberFormatException e) {
            log.warn("Error parsing number", e);
            return 0;
        }
    }

    public ACWorkDB getCurrentItem() {
        return currentItem;
    }

    /**
     * currentItem is assigned before the display is updated, so during clearDisplay it is already
     * null and the prepopulation triggered by the category selection is allowed to apply.
     */
    public void setCurrentItem(final ACWorkDB item) {
        currentItem = item;
        if (currentItem == null) {
            clearDisplay();
        } else {
            populateDisplay();
        }
    }

    /**
     * Builds a two-column grid of right-aligned labels and editors, one row per field, and
     * collects the focusable editors in display order for setTabOrder; the date picker and the
     * calorie button are not in that list.
     */
    private void layoutComponents() {
        final ArrayList tabOrder = new ArrayList();
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        // With RELATIVE gridx each add on the same gridy lands in the next column, so the
        // label-then-editor pattern yields label in column 0 and editor in column 1.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel.add(new JLabel(Main.getBundle().getString("ardialog.date"), SwingConstants.RIGHT), gbc);
        panel.add(datePicker, gbc);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("ardialog.category"), SwingConstants.RIGHT), gbc);
        panel.add(cmbCategory, gbc);
        tabOrder.add(cmbCategory);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("ardialog.distance"), SwingConstants.RIGHT), gbc);
        panel.add(txtDistance, gbc);
        tabOrder.add(txtDistance);
        gbc.gridy++;
        final JPanel time = new JPanel(new FlowLayout(FlowLayout.LEFT));
        time.add(txtTimeH);
        tabOrder.add(txtTimeH);
        time.add(new JLabel(":"));
        time.add(txtTimeM);
        tabOrder.add(txtTimeM);
        time.add(new JLabel(":"));
        time.add(txtTimeS);
        tabOrder.add(txtTimeS);
        panel.add(new JLabel(Main.getBundle().getString("ardialog.time"), SwingConstants.RIGHT), gbc);
        panel.add(time, gbc);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("ardialog.course"), SwingConstants.RIGHT), gbc);
        panel.add(cmbCourse, gbc);
        tabOrder.add(cmbCourse);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("acwork.table.column.calories"), SwingConstants.RIGHT), gbc);
        final JPanel caloriePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        caloriePanel.add(btnCalcCalories);
        caloriePanel.add(txtCalories);
        panel.add(caloriePanel, gbc);
        tabOrder.add(txtCalories);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("ardialog.avghr"), SwingConstants.RIGHT), gbc);
        panel.add(txtAvgHeartRate, gbc);
        tabOrder.add(txtAvgHeartRate);
        gbc.gridy++;
        final JPanel thr = new JPanel(new FlowLayout(FlowLayout.LEFT));
        thr.add(txtHeartRateA);
        tabOrder.add(txtHeartRateA);
        thr.add(new JLabel(" - "));
        thr.add(txtHeartRateB);
        tabOrder.add(txtHeartRateB);
        panel.add(new JLabel(Main.getBundle().getString("ardialog.hrrange"), SwingConstants.RIGHT), gbc);
        panel.add(thr, gbc);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("acwork.table.column.percentageofmax"), SwingConstants.RIGHT),
                gbc);
        final JPanel maxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        maxPanel.add(lblPercentageOfMaxA);
        maxPanel.add(new JLabel(" - "));
        maxPanel.add(lblPercentageOfMaxB);
        panel.add(maxPanel, gbc);
        gbc.gridy++;
        final JPanel level = new JPanel(new FlowLayout(FlowLayout.LEFT));
        level.add(txtLevelA);
        tabOrder.add(txtLevelA);
        level.add(new JLabel(" - "));
        level.add(txtLevelB);
        tabOrder.add(txtLevelB);
        panel.add(new JLabel(Main.getBundle().getString("ardialog.level"), SwingConstants.RIGHT), gbc);
        panel.add(level, gbc);
        gbc.gridy++;
        final JPanel incline = new JPanel(new FlowLayout(FlowLayout.LEFT));
        incline.add(txtInclineA);
        tabOrder.add(txtInclineA);
        incline.add(new JLabel(" - "));
        incline.add(txtInclineB);
        tabOrder.add(txtInclineB);
        panel.add(new JLabel(Main.getBundle().getString("ardialog.incline"), SwingConstants.RIGHT), gbc);
        panel.add(incline, gbc);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("ardialog.speed"), SwingConstants.RIGHT), gbc);
        panel.add(txtSpeed, gbc);
        tabOrder.add(txtSpeed);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("ardialog.program"), SwingConstants.RIGHT), gbc);
        panel.add(cmbProgram, gbc);
        tabOrder.add(cmbProgram);
        gbc.gridy++;
        // The button row spans both columns so the right-aligned flow panel sits under the whole
        // form.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnSave);
        buttons.add(btnCancel);
        panel.add(buttons, gbc);
        setContentPane(panel);
        // cmbCategory is passed along with the ordered list; the list order defines how Tab moves
        // through the editors.
        setTabOrder(tabOrder, cmbCategory);
    }

    /**
     * Centering is done on every show, not just the first, so the dialog returns to the parent's
     * centre even if it was moved.
     */
    public void setVisible(final boolean b) {
        // Code to force the dialog to display in the center of the parent
        // application window
        if (b) {
            final Rectangle parentBounds = getParent().getBounds();
            final Rectangle bounds = getBounds();
            // Example: a parent at (0,0) of size 800x600 has centre (400,300); a 300x200 dialog is
            // placed at (250,200).
            final int x = (int) (parentBounds.getCenterX() - (bounds.width / 2));
            final int y = (int) (parentBounds.getCenterY() - (bounds.height / 2));
            setLocation(x, y);
        }
        super.setVisible(b);
    }

    /*
     * Initialize the GUI components used.
     */
    private void initComponents() {
        // Must run before layoutComponents and initListeners, which use every component created
        // here.
        datePicker = new JDatePicker();
        datePicker.setDateFormat(DateFormat.SHORT);
        btnSave = new JButton(Main.getBundle().getString("save.button.label"));
        btnCancel = new JButton(Main.getBundle().getString("cancel.button.label"));
        btnCalcCalories = new JButton(Main.getBundle().getString("ehd.maxhr.button.label"));
        // Every numeric field uses a NumberDocument and starts at "0"; the speed field uses a
        // BoundDocument and starts empty, and it is stored as text rather than parsed.
        txtTimeH = new JTextField(new NumberDocument(2), "0", 2);
        txtTimeM = new JTextField(new NumberDocument(2), "0", 2);
        txtTimeS = new JTextField(new NumberDocument(2), "0", 2);
        txtDistance = new JTextField(new NumberDocument(3, 2), "0", 3);
        txtHeartRateA = new JTextField(new NumberDocument(3), "0", 3);
        txtHeartRateB = new JTextField(new NumberDocument(3), "0", 3);
        txtAvgHeartRate = new JTextField(new NumberDocument(3), "0", 3);
        txtLevelA = new JTextField(new NumberDocument(3), "0", 3);
        txtLevelB = new JTextField(new NumberDocument(3), "0", 3);
        txtInclineA = new JTextField(new NumberDocument(3), "0", 3);
        txtInclineB = new JTextField(new NumberDocument(3), "0", 3);
        txtSpeed = new JTextField(new BoundDocument(5), "", 5);
        txtCalories = new JTextField(new NumberDocument(5), "0", 5);
        lblPercentageOfMaxA = new JLabel("0.00%");
        lblPercentageOfMaxB = new JLabel("0.00%");
        cmbCourse = new JComboBox();
        cmbProgram = new JComboBox();
        cmbCategory = new JComboBox();
    }

    /**
     * Looks up the most recent non-deleted record of the selected category for the current client
     * and copies its values into a form that is still editing a new record.
     */
    class PrepopulateWorker extends SwingWorker {

        public Object construct() {
            log.debug("starting construct");
            Session session = null;
            // The category name is read once at start, so the lookup uses the selection current
            // when the worker began.
            final String name = cmbCategory.getSelectedItem().toString();
            try {
                session = Main.getSessionFactory().openSession();
                // The subquery finds the highest daysNum for that category; ties return whichever
                // matching row comes first.
                final Query q = session
                        .createQuery("from ACWorkDB sr where sr.name = :name and sr.isDeleted = :d and sr.pun = :pun and sr.daysNum = (select max(temp.daysNum) from ACWorkDB temp where temp.name = :name and temp.isDeleted = :d and temp.pun = :pun)");
                q.setString("name", name);
                q.setBoolean("d", false);
                q.setString("pun", Main.getClient().getName());
                final List results = q.list();
                // Null here makes finished return without touching the form.
                if (results.size() == 0) { return null; }
                log.debug("finished construct");
                return results.get(0);
            } catch (final HibernateException e) {
                log.error("Hibernate Error", e);
                return null;
            } finally {
                try {
                    if (session != null) {
                        session.close();
                    }
                } catch (final Throwable e) {
                    log.error("Error", e);
                }
            }
        }

        public void finished() {
            // Only a new record is prepopulated; an existing one keeps its own values.
            if (get() == null || currentItem != null) { return; }
            // Each field is copied only when the saved value is non-null, so empty values in the
            // saved record leave the form's current text in place.
            final ACWorkDB saved = (ACWorkDB) get();
            // Distance is copied together with the hours, under the same null check.
            if (saved.getTimeH() != null) {
                txtTimeH.setText(saved.getTimeH().toString());
                txtDistance.setText(String.valueOf(saved.getDistance()));
            }
            if (saved.getHeartRateRangeA() != null) {
                txtHeartRateA.setText(saved.getHeartRateRangeA().toString());
            }
            if (saved.getHeartRateRangeB() != null) {
                txtHeartRateB.setText(saved.getHeartRateRangeB().toString());
            }
            if (saved.getInclineb() != null) {
                txtInclineB.setText(saved.getInclineb().toString());
            }
            if (saved.getLevelb() != null) {
                txtLevelB.setText(saved.getLevelb().toString());
            }
            if (saved.getTimeM() != null) {
                txtTimeM.setText(saved.getTimeM().toString());
            }
            if (saved.getTimeS() != null) {
                txtTimeS.setText(saved.getTimeS().toString());
            }
            if (saved.getLevela() != null) {
                txtLevelA.setText(saved.getLevela().toString());
            }
            if (saved.getInclinea() != null) {
                txtInclineA.setText(saved.getInclinea().toString());
            }
            if (saved.getSpeed() != null) {
                txtSpeed.setText(saved.getSpeed());
            }
            if (saved.getHeartRate() != null) {
                txtAvgHeartRate.setText(saved.getHeartRate().toString());
            }
            String combo;
            combo = saved.getCourse();
            if (combo != null) {
                // Course and program are matched case-insensitively here, unlike findIndex; with
                // no match the current selection is left unchanged.
                for (int i = 0; i < cmbCourse.getModel().getSize(); i++) {
                    if (cmbCourse.getModel().getElementAt(i).toString().equalsIgnoreCase(combo)) {
                        cmbCourse.setSelectedIndex(i);
                        break;
                    }
                }
            }
            combo = saved.getProgramType();
            if (combo != null) {
                for (int i = 0; i < cmbProgram.getModel().getSize(); i++) {
                    if (cmbProgram.getModel().getElementAt(i).toString().equalsIgnoreCase(combo)) {
                        cmbProgram.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

}
