package com.mimelio.charts;

import com.mimelio.ChangeListener;
import com.mimelio.Main;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ChartPanel extends JPanel {

  private static final Logger _log = Logger.getLogger(ChartPanel.class);

  private JComboBox cmbDateRange;
  private JComboBox cmbCategory;
  private JComboBox cmbDataField;

  JDatePicker dpStart;
  JDatePicker dpEnd;

  DrawingPanel drawingPanel;

  private ArrayList exerciseFilter;

  private static final int SR_CATEGORY = 0;
  private static final int AR_CATEGORY = 1;
  private static final int HEALTH_CATEGORY = 2;

  /** This inner class exists to store category names along with their
   *  internal ID.
   */
  class CatStruct {
    String name;
    int type;

    /**
     * The combo boxes show this text, so the localized name is what the user sees while type holds
     * the internal code.
     */
    public String toString() {
      return name;
    }
  }

  /** This method attaches all the various listeners to the gui components.
   */
  private void initListeners() {
    dpStart.addDateSelectionListener(
        new StartDateListener(this));

    dpEnd.addDateSelectionListener(
        new EndDateListener(this));

    cmbDataField.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            // Repopulating the list calls removeAllItems, which fires this listener with no
            // selection. Adding the first item fires it again with that item.
            if (cmbDataField.getSelectedItem() != null) {
              drawingPanel.setDataField((String)cmbDataField.getSelectedItem());
            }
          }
        }
    );

    cmbDateRange.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            _log.info("Resetting the Date Range----------------------------------");
            CatStruct value = (CatStruct)cmbDateRange.getSelectedItem();
            drawingPanel.setDateRange(value.type);
            // Only the custom range makes the date pickers editable; every other range disables
            // them.
            if (value.type == DrawingPanel.CUSTOM_DATES) {
              dpStart.setEnabled(true);
              dpEnd.setEnabled(true);
            } else {
              dpStart.setEnabled(false);
              dpEnd.setEnabled(false);
            }
          }
        }
    );

    cmbCategory.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            // This passes the index, not cs.type. It only works while each category's position in
            // the combo equals its type (0, 1, 2).
            drawingPanel.setCategory(cmbCategory.getSelectedIndex());
            CatStruct cs = (CatStruct)cmbCategory.getSelectedItem();
            // There is no default branch, so an unknown type leaves the previous data fields in
            // place.
            switch (cs.type) {
              case SR_CATEGORY:
                cmbDataField.removeAllItems();
                cmbDataField.addItem(getStr("chart.datafield.sr.reps"));
                cmbDataField.addItem(getStr("chart.datafield.sr.weight"));
                break;
              case AR_CATEGORY:
                cmbDataField.removeAllItems();
                cmbDataField.addItem(getStr("chart.datafield.ac.distance"));
                cmbDataField.addItem(getStr("chart.datafield.ac.time"));
                cmbDataField.addItem(getStr("chart.datafield.ac.avghr"));
                cmbDataField.addItem(getStr("chart.datafield.ac.calories"));
                cmbDataField.addItem(getStr("chart.datafield.ac.incline"));
                cmbDataField.addItem(getStr("chart.datafield.ac.level"));
                cmbDataField.addItem(getStr("chart.datafield.ac.speed"));
                break;
              case HEALTH_CATEGORY:
                cmbDataField.removeAllItems();
                cmbDataField.addItem(getStr("chart.datafield.health.weight"));
                cmbDataField.addItem(getStr("chart.datafield.health.bp"));
                cmbDataField.addItem(getStr("chart.datafield.health.fat"));
                cmbDataField.addItem(getStr("chart.datafield.health.bmi"));
                cmbDataField.addItem(getStr("chart.datafield.health.hr"));
                cmbDataField.addItem(getStr("chart.datafield.health.chol"));
                cmbDataField.addItem(getStr("chart.datafield.health.vo2max"));
                break;
            }
          }
        }
    );

    // Any database change redraws the chart. Preference changes are ignored.
    Main.addChangeListener(
        new ChangeListener() {
          public void databaseUpdated() {
            drawingPanel.produceChart();
          }

          public void preferencesChanged() {
            //do-nothing
          }
        }
    );
  }

  /** This is the main constructor.
   */
  public ChartPanel() {
    // initComponents must run first, because the listeners and layout use the components it
    // creates. Listeners go before layout, so the category selection made at the end of initLayout
    // reaches them.
    initComponents();
    initListeners();
    initLayout();
  }

  /** This method attempts to hook up the Filter for strength charts.
   *  Only 1 category will have this enabled.
   */
  public void activateFilter() {
    // Index 0 is the strength category, the only one the filter applies to.
    if (cmbCategory.getSelectedIndex() != 0) {
      // Each line of the message becomes its own row in the dialog.
      String []msg = getStr("filter.str.only.message").split("\n");
      String title = getStr("fitler.str.only.title");
      JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The current filter seeds the dialog, and the names it returns replace it.
    FilterDialog fd = new FilterDialog(Main.getParentReference(), exerciseFilter);
    fd.setVisible(true);
    exerciseFilter = fd.getNames();
    drawingPanel.setSRFilterNames(exerciseFilter);
  }

  /** This method attempts to layout all the various GUI components.
   */
  private void initLayout() {
    JPanel north = new JPanel(new GridBagLayout());

    setLayout(new BorderLayout());
    add(north, BorderLayout.NORTH);
    add(drawingPanel, BorderLayout.CENTER);

    GridBagConstraints gbc = new GridBagConstraints();
    // Each add places the component right of the previous one in the current row, so one
    // constraints object serves every cell.
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0f;

    gbc.gridy = 0;

    north.add(new JLabel(getStr("chart.label.daterange"),JLabel.RIGHT), gbc);
    north.add(cmbDateRange, gbc);
    north.add(new JLabel(getStr("chart.label.category"),JLabel.RIGHT), gbc);
    north.add(cmbCategory, gbc);
    north.add(new JLabel(getStr("chart.label.datafield"),JLabel.RIGHT), gbc);
    north.add(cmbDataField, gbc);
    // Second row: start and end pickers, then the filter button.
    gbc.gridy++;
    north.add(new JLabel(getStr("chart.label.startdate"),JLabel.RIGHT), gbc);
    north.add(dpStart, gbc);
    north.add(new JLabel(getStr("chart.label.enddate"),JLabel.RIGHT), gbc);
    north.add(dpEnd, gbc);
    JButton btnFilter = new JButton(getStr("menu.filter.chart"));
    // Blank spacer that puts the filter button in the sixth column, under the data field combo.
    north.add(new JPanel(), gbc);
    north.add(btnFilter, gbc);
    btnFilter.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            activateFilter();
          }
        }
    );
    // This fires the category listener even if index 0 is already selected. That fills the data
    // field combo with the strength fields.
    cmbCategory.setSelectedIndex(0);
  }

  /** Convenience method for getting internationalized strings.
   */
  private String getStr(String key) {
    return Main.getBundle().getString(key);
  }

  /** The initComponents() method sets up the GUI components.  Basically, it
   *  just defines values and selections in drop downs and creates new components
   *  so that they can be laid out by initLayout().
   */
  private void initComponents() {
    drawingPanel = new DrawingPanel();
    cmbDateRange = new JComboBox();
    // "All" comes first so it is the default selection.
    cmbDateRange.addItem(buildStruct("chart.date.all", DrawingPanel.ALL_DATA));
    cmbDateRange.addItem(buildStruct("chart.date.7days", DrawingPanel.LAST_7_DAYS));
    cmbDateRange.addItem(buildStruct("chart.date.14days", DrawingPanel.LAST_14_DAYS));
    cmbDateRange.addItem(buildStruct("chart.date.30days", DrawingPanel.LAST_30_DAYS));
    cmbDateRange.addItem(buildStruct("chart.date.3months", DrawingPanel.LAST_3_MONTHS));
    cmbDateRange.addItem(buildStruct("chart.date.6months", DrawingPanel.LAST_6_MONTHS));
    cmbDateRange.addItem(buildStruct("chart.date.year", DrawingPanel.LAST_1_YEAR));
    cmbDateRange.addItem(buildStruct("chart.date.custom", DrawingPanel.CUSTOM_DATES));

    // Keep these in type order; the category listener relies on index equaling type.
    cmbCategory = new JComboBox();
    cmbCategory.addItem(buildStruct("chart.category.sr", SR_CATEGORY));
    cmbCategory.addItem(buildStruct("chart.category.ac", AR_CATEGORY));
    cmbCategory.addItem(buildStruct("chart.category.health", HEALTH_CATEGORY));

    cmbDataField = new JComboBox();
    dpStart = new JDatePicker();
    dpEnd = new JDatePicker();

    // The default range is not custom, so the pickers start disabled.
    dpStart.setEnabled(false);
    dpEnd.setEnabled(false);
  }


  /** Convenience method for building out data holders to be added to drop down
   *  lists, for setting both the name of the item that is to be displayed as
   *  well as the core ID so that I don't have to map English values to their
   *  numeric constants.
   */
  private CatStruct buildStruct(String key, int type) {
    CatStruct cs = new CatStruct();
    cs.name = getStr(key);
    cs.type = type;
    return cs;
  }

  /** Entry point for the save chart dialog; saves the chart shown as a PNG file the user names.
   */
  public void showSaveChartDialog() {
    _log.debug("Save Chart Dialog called");
    try {
      drawingPanel.cpanel.doSaveAs();
    } catch (IOException e) {
      _log.error("Error saving the chart", e);
    }
  }
}
