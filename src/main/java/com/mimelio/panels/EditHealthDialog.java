/*
 * Provides a modal dialog for entering or editing one health record for the current client, held
 * as a WEWorkDB item: date, blood pressure, resting and maximum heart rate, LDL and HDL
 * cholesterol, body fat, BMI, weight and VO2 max. setCurrentItem chooses the path: with null it
 * clears the form and starts a background lookup that refills it from the client's latest
 * non-deleted record, otherwise it copies the given item into the fields. populateObject copies
 * the fields back into the current item, creating one first if none was set. Leaving the LDL or
 * HDL field recomputes the displayed cholesterol total, and the max HR button fills in an
 * age-based estimate. The constructor must build the components before it lays them out and wires
 * listeners, since both steps use the fields.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.WEWorkDB;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;

public class EditHealthDialog extends AbstractEditDialog {
    private static final Logger log = Logger.getLogger(EditHealthDialog.class);

    private JTextField txtDias;
    private JTextField txtBPSyst;
    private JTextField txtRestingHR;
    private JTextField txtCholesterolLDL;
    private JTextField txtCholesterolHDL;
    private JTextField txtBFPercent;
    private JTextField txtBMI;
    private JTextField txtMaxHR;
    private JTextField txtVO2Max;
    private JTextField txtWeight;
    private JButton btnSave;
    private JButton btnCancel;
    private JButton btnCalcMaxHR;
    private JLabel lblCalculatedTotalCholesterol;

    /**
     * Parses the LDL and HDL text and formats the displayed cholesterol total. It is set up in
     * initComponents.
     */
    private NumberFormat integerNF;

    /**
     * The record being edited. It is null for a new entry until populateObject creates it, and it
     * is replaced by each call to setCurrentItem.
     */
    private WEWorkDB currentItem;

    /**
     * The order matters: layout and listeners use the components made by initComponents. pack must
     * run after layout, because setVisible centres the dialog using the size that pack gives it.
     */
    public EditHealthDialog(JFrame parent) {
        super(parent, Main.getBundle().getString("ehd.title"), true);
        setResizable(false);
        initComponents();
        initLayout();
        initListeners();
        pack();
    }

    private void initListeners() {
        btnSave.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    log.debug("saving");
                    save();
                }
            });
        btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    cancel();
                }
            });
        btnCalcMaxHR.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    calculateMaxHR();
                }
            });
        // One shared listener on both cholesterol fields, so leaving either of them refreshes the
        // total.
        FocusAdapter fl = new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                calculateTotal();
            }
        };
        txtCholesterolHDL.addFocusListener(fl);
        txtCholesterolLDL.addFocusListener(fl);
    }

    /**
     * Shows LDL plus HDL in the total label. For example, 130 and 50 show 180. If either field
     * fails to parse, the label keeps its previous text and the exception is logged at debug
     * level.
     */
    private void calculateTotal() {
        try {
            int ldl = integerNF.parse(txtCholesterolLDL.getText()).intValue();
            int hdl = integerNF.parse(txtCholesterolHDL.getText()).intValue();
            int total = ldl + hdl;
            lblCalculatedTotalCholesterol.setText(integerNF.format(total));
        } catch (ParseException e) {
            log.debug("This should not be possible", e);
        }
    }

    // Estimates max heart rate as 220 minus the client's age (18 if unknown)
    private void calculateMaxHR() {
        int age;
        if(Main.getClient().getProfile() != null &&
           Main.getClient().getProfile().getAge() != null) {
            age = Main.getClient().getProfile().getAge().intValue();
        } else {
            age = 18;
        }
        // For example, age 40 gives 180, and an unknown age gives 220 minus 18, which is 202.
        int max = 220 - age;
        txtMaxHR.setText(String.valueOf(max));
    }

    protected void populateObject() {
        // Only a new entry takes its client name and sync user from here. The chosen date is
        // applied to new and existing items alike.
        if(currentItem == null) {
            currentItem = new WEWorkDB();
            currentItem.setPun(Main.getClient().getName());
            currentItem.setHotSyncUser(Main.getHotSyncUser());
        }
        // The selected date is stored as a day number from Main.calculateDaysNum, narrowed from
        // long to int.
        currentItem.setDaysNum(new Integer((int) Main.calculateDaysNum(datePicker.getSelectedDate())));
        currentItem.setBpDias(parseInt(txtDias));
        currentItem.setBpSyst(parseInt(txtBPSyst));
        currentItem.setRestingHR(parseInt(txtRestingHR));
        currentItem.setCholesterolLDL(parseInt(txtCholesterolLDL));
        currentItem.setCholesterolHDL(parseInt(txtCholesterolHDL));
        currentItem.setBfPercent(parseInt(txtBFPercent));
        currentItem.setBmi(parseDouble(txtBMI));
        currentItem.setMaxHR(parseInt(txtMaxHR));
        currentItem.setVo2Max(parseInt(txtVO2Max));
        currentItem.setWeight(parseInt(txtWeight));
    }

    /**
     * A value that was never recorded shows as an empty field.
     */
    protected void populateDisplay() {
        // The item must carry a day number here, because it is unboxed with longValue.
        datePicker.setSelectedDate(Main.calculateDate(currentItem.getDaysNum().longValue()));
        txtDias.setText(text(currentItem.getBpDias()));
        txtBPSyst.setText(text(currentItem.getBpSyst()));
        txtRestingHR.setText(text(currentItem.getRestingHR()));
        txtCholesterolLDL.setText(text(currentItem.getCholesterolLDL()));
        txtCholesterolHDL.setText(text(currentItem.getCholesterolHDL()));
        txtBFPercent.setText(text(currentItem.getBfPercent()));
        txtBMI.setText(text(currentItem.getBmi()));
        txtMaxHR.setText(text(currentItem.getMaxHR()));
        txtVO2Max.setText(text(currentItem.getVo2Max()));
        txtWeight.setText(text(currentItem.getWeight()));
        // Brings the total label in line with the loaded LDL and HDL values.
        calculateTotal();
    }

    protected void clearDisplay() {
        datePicker.setSelectedDate(new Date());
        txtDias.setText(null);
        txtBPSyst.setText(null);
        txtRestingHR.setText(null);
        // The cholesterol fields start at "0" rather than empty, so the total computed right after
        // can parse them.
        txtCholesterolLDL.setText("0");
        txtCholesterolHDL.setText("0");
        txtBFPercent.setText(null);
        txtBMI.setText(null);
        txtMaxHR.setText(null);
        txtVO2Max.setText(null);
        txtWeight.setText(null);
        // The lookup runs in the background, so calculateTotal below sees the values set here, and
        // the lookup's result computes the total again.
        prepopulate();
        calculateTotal();
    }

    // Fills the fields from the client's most recent non-deleted entry
    protected void prepopulate() {
        // construct does the database work, and finished applies the result to the fields.
        new SwingWorker() {
                public Object construct() {
                    Session session = null;
                    try {
                        session = Main.getSessionFactory().openSession();
                        // The subquery finds the latest day number among the client's non-deleted
                        // rows. The outer query returns every non-deleted row of that client on
                        // that day, so there can be more than one.
                        Query q = session.createQuery("from WEWorkDB sr where sr.isDeleted = :d and sr.pun = :pun "+
                                                      "and sr.daysNum = (select max(temp.daysNum) from "+
                                                      "WEWorkDB temp where temp.isDeleted = :d and "+
                                                      "temp.pun = :pun)");
                        q.setBoolean("d", false);
                        q.setString("pun", Main.getClient().getName());
                        List l  = q.list();
                        // A client with no records leaves the cleared form as it is.
                        if(l.size() == 0) {
                            return null;
                        }
                        // When several rows share the latest day, the first one in the returned
                        // list is used.
                        WEWorkDB last = (WEWorkDB)  l.get(0);
                        return last;
                    } catch(HibernateException e) {
                        // On a query failure the method falls through to return null, so finished
                        // changes nothing.
                        log.error("Hibernate Error", e);
                    } finally {
                        // The session is closed whether the query succeeded or failed. Errors from
                        // closing are swallowed so they cannot replace the result.
                        try {
                            if(session != null)
                                session.close();
                        } catch (Throwable e) {
                        }
                    }
                    return null;
                }

                // A null result, whether from no rows or from an error, leaves the form untouched.
                public void finished() {
                    if(get() == null) {
                        return;
                    }
                    WEWorkDB s = (WEWorkDB) get();
                    // Each field is overwritten only when the stored value is non-null. Otherwise
                    // the cleared value stays, for example "0" for LDL.
                    if(s.getBpDias() != null) {
                        txtDias.setText(s.getBpDias().toString());
                    }
                    if(s.getBpSyst() != null) {
                        txtBPSyst.setText(s.getBpSyst().toString());
                    }
                    if(s.getRestingHR() != null) {
                        txtRestingHR.setText(s.getRestingHR().toString());
                    }
                    if(s.getCholesterolLDL() != null) {
                        txtCholesterolLDL.setText(s.getCholesterolLDL().toString());
                    }
                    if(s.getCholesterolHDL() != null) {
                        txtCholesterolHDL.setText(s.getCholesterolHDL().toString());
                    }
                    if(s.getBfPercent() != null) {
                        txtBFPercent.setText(s.getBfPercent().toString());
                    }
                    if(s.getBmi() != null) {
                        txtBMI.setText(s.getBmi().toString());
                    }
                    if(s.getMaxHR() != null) {
                        txtMaxHR.setText(s.getMaxHR().toString());
                    }
                    if(s.getVo2Max() != null) {
                        txtVO2Max.setText(s.getVo2Max().toString());
                    }
                    if(s.getWeight() != null) {
                        txtWeight.setText(s.getWeight().toString());
                    }
                    // Runs again because LDL and HDL may have just changed without any focus
                    // event.
                    calculateTotal();

                }
            }.start();
    }

    public WEWorkDB getCurrentItem() {
        return this.currentItem;
    }

    /**
     * Both the caller's item and null are accepted. Null means a new entry, which also triggers
     * the prepopulate lookup.
     */
    public void setCurrentItem(WEWorkDB ci) {
        this.currentItem = ci;
        if(currentItem == null) {
            clearDisplay();
        } else {
            populateDisplay();
        }
    }


    /**
     * Builds a two-column grid with a label on the left and its input on the right, one row per
     * measure. al gathers the editable fields in on-screen order for the tab order.
     */
    private void initLayout() {
        ArrayList al = new ArrayList();

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        // With RELATIVE, each add goes to the next column of the current row, so a label and its
        // input need no explicit column.
        gbc.gridx =GridBagConstraints.RELATIVE;
        gbc.weightx =1.0;
        gbc.insets = new Insets(2,2,2,2);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(new JLabel(getStr("ehd.date.label"), SwingConstants.RIGHT), gbc);
        p.add(datePicker, gbc);

        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.bp.label"), SwingConstants.RIGHT), gbc);
        JPanel bpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bpPanel.add(txtDias);
        al.add(txtDias);
        bpPanel.add(new JLabel("/"));
        bpPanel.add(txtBPSyst);
        al.add(txtBPSyst);
        bpPanel.add(new JLabel("mmHg"));
        p.add(bpPanel, gbc);

        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.restinghr.label"), SwingConstants.RIGHT), gbc);
        JPanel restHRPanel =  new JPanel(new FlowLayout(FlowLayout.LEFT));
        restHRPanel.add(txtRestingHR);
        restHRPanel.add(new JLabel("bpm"));
        al.add(txtRestingHR);
        p.add(restHRPanel, gbc);

        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.maxhr.label"), SwingConstants.RIGHT), gbc);
        JPanel maxHRPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        maxHRPanel.add(txtMaxHR);
        maxHRPanel.add(btnCalcMaxHR);
        al.add(txtMaxHR);
        p.add(maxHRPanel, gbc);

        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.cholesterol.label"), SwingConstants.RIGHT), gbc);
        // The cholesterol heading takes a row of its own, with only a label. LDL, HDL and the
        // total follow on separate rows.
        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.ldl.label"), SwingConstants.RIGHT), gbc);
        p.add(txtCholesterolLDL, gbc);
        al.add(txtCholesterolLDL);
        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.hdl.label"), SwingConstants.RIGHT), gbc);
        p.add(txtCholesterolHDL, gbc);
        al.add(txtCholesterolHDL);
        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.cholesterol.total.label"), SwingConstants.RIGHT), gbc);
        p.add(lblCalculatedTotalCholesterol, gbc);
        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.bf.label"), SwingConstants.RIGHT), gbc);
        p.add(txtBFPercent, gbc);
        al.add(txtBFPercent);
        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.bmi.label"), SwingConstants.RIGHT), gbc);
        p.add(txtBMI, gbc);
        al.add(txtBMI);
        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.weight.label"), SwingConstants.RIGHT), gbc);
        p.add(txtWeight, gbc);
        al.add(txtWeight);
        gbc.gridy++;
        p.add(new JLabel(getStr("ehd.v02max.label"), SwingConstants.RIGHT), gbc);
        p.add(txtVO2Max, gbc);
        al.add(txtVO2Max);

        gbc.gridy++;
        // The button row spans both columns so the buttons can sit flush right across the whole
        // dialog.
        gbc.gridwidth = 2;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnSave);
        buttons.add(btnCancel);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(buttons, gbc);

        // The tab list holds only the text fields. The date picker, the max HR button and the save
        // and cancel buttons are not in it.
        setTabOrder(al, txtDias);
        setContentPane(p);
    }

    /**
     * When shown, the dialog is centred on its parent. For example, a parent at (0,0) sized
     * 800x600 and a dialog sized 300x400 give x = 400 - 150 = 250 and y = 300 - 200 = 100.
     */
    public void setVisible(boolean b) {
        if(b) {
            Rectangle d = getParent().getBounds();
            Rectangle m = getBounds();
            int x = (int) (d.getCenterX() - m.width/2);
            int y = (int) (d.getCenterY() - m.height/2);
            setLocation(x, y);
            // Each time the dialog opens, the max HR button is re-enabled and its tooltip is
            // cleared.
            btnCalcMaxHR.setEnabled(true);
            btnCalcMaxHR.setToolTipText(null);
        }
        super.setVisible(b);
    }

    private String getStr(String s) {
        return Main.getBundle().getString(s);
    }

    private void initComponents() {
        // Integer-only parsing and formatting. The maximum of three integer digits applies to the
        // formatted total.
        integerNF = NumberFormat.getIntegerInstance();
        integerNF.setMaximumIntegerDigits(3);
        datePicker = new JDatePicker();
        datePicker.setDateFormat(DateFormat.SHORT);
        btnSave = new JButton(getStr("save.button.label"));
        btnCancel  = new JButton(getStr("cancel.button.label"));
        btnCalcMaxHR = new JButton(getStr("ehd.maxhr.button.label"));

        // Every field is three columns wide. BMI alone gets a NumberDocument with a second
        // argument, 2, and its value is read with parseDouble in populateObject.
        txtDias = new JTextField(new NumberDocument(3), "", 3);
        txtBPSyst = new JTextField(new NumberDocument(3), "", 3);
        txtRestingHR = new JTextField(new NumberDocument(3), "", 3);
        txtCholesterolLDL = new JTextField(new NumberDocument(3), "", 3);
        txtCholesterolHDL = new JTextField(new NumberDocument(3), "", 3);
        txtBFPercent = new JTextField(new NumberDocument(3), "",3);
        txtBMI = new JTextField(new NumberDocument(3, 2), "", 3);
        txtMaxHR = new JTextField(new NumberDocument(3), "", 3);
        txtVO2Max = new JTextField(new NumberDocument(3), "", 3);
        txtWeight = new JTextField(new NumberDocument(3), "", 3);
        // The placeholder stays until calculateTotal first succeeds.
        lblCalculatedTotalCholesterol = new JLabel("----");
    }

}
