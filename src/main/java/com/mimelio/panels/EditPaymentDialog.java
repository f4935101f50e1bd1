/*
 * Modal dialog that creates or edits one payment record of type PaymentsDBAC20. The constructor
 * builds the widgets, lays them out, wires Save and Cancel, then packs, and that order matters
 * because the layout adds widgets that must already exist. setCurrentItem either resets the form
 * for a new payment or copies an existing record into it, and populateObject later copies the form
 * back, creating the record on first use. The note field is capped by the inner
 * LimitedPlainDocument and the sessions field is held to integers by a formatter.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.PaymentsDBAC20;
import com.mimelio.util.NumberDocument;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.NumberFormatter;
import javax.swing.text.PlainDocument;

public class EditPaymentDialog extends AbstractEditDialog {

    private JButton btnSave, btnCancel;
    private JTextField txtAmount, txtSessions;
    private JTextArea txtNote;
    private JComboBox cmbMethod;
    /**
     * Stays null while the form describes a payment that does not exist yet; populateObject
     * replaces it with a new record at that point.
     */
    private PaymentsDBAC20 currentItem;
    private NumberFormat currencyNF;
    /**
     * Formatter base for the sessions field, set to at most five integer digits and no fraction.
     */
    private NumberFormat integerNF;

    public EditPaymentDialog(JFrame parent, String[] paymentMethods) {
        super(parent, Main.getBundle().getString("payment.title"), true);
        setResizable(false);
        initComponents(paymentMethods);
        layoutComponents();
        initListeners();
        pack();
    }

    /**
     * Get item we are working on.
     *
     * @return DAO object for display (populate) or null if this is a new item.
     */
    public PaymentsDBAC20 getCurrentItem() {
        return currentItem;
    }

    /**
     * Set the item we will be working on. If null, this is new, if non-null, the item is filled in
     *
     * @param payment object to populate display
     */
    public void setCurrentItem(PaymentsDBAC20 payment) {
        // A null payment does not create a record here; the form is reset and the record is only
        // built later in populateObject.
        if (payment == null) {
            currentItem = null;
            clearDisplay();
        } else {
            currentItem = payment;
            populateDisplay();
        }
    }

    /**
     * Move data from display to object.
     */
    protected void populateObject() {        
        // Only a brand-new record gets its pun, dirty flag and HotSync user set here; an existing
        // record keeps the values it was loaded with, and only the fields below are overwritten.
        if (currentItem == null) {
            currentItem = new PaymentsDBAC20();
            currentItem.setPun(Main.getClient().getName());
            currentItem.setIsDirty(true);
            currentItem.setHotSyncUser(Main.getHotSyncUser());
        }
        // The picked date becomes a day number through Main and is narrowed from long to int, the
        // reverse of the conversion that populateDisplay applies.
        currentItem.setDaysNum(new Integer((int) Main.calculateDaysNum(datePicker.getSelectedDate())));
        // Amount is stored as the raw text of the field, not as a parsed number.
        currentItem.setAmount(txtAmount.getText());
        currentItem.setSessions(parseInt(txtSessions));
        currentItem.setaNote(txtNote.getText());
        // The method is stored as the combo index, so the order of the paymentMethods array decides
        // what each stored number means.
        currentItem.setMethod(new Integer(cmbMethod.getSelectedIndex()));
    }

    /**
     * Move data from object to display.
     */
    protected void populateDisplay() {
        // Requires daysNum, sessions and method to be non-null, and method to be a valid index
        // into paymentMethods.
        datePicker.setSelectedDate(Main.calculateDate(currentItem.getDaysNum().longValue()));
        txtAmount.setText(currentItem.getAmount());
        txtSessions.setText(currentItem.getSessions().toString());
        txtNote.setText(currentItem.getaNote());
        cmbMethod.setSelectedIndex(currentItem.getMethod().intValue());
    }

    /**
     * Clear display
     */
    protected void clearDisplay() {
        // A cleared form defaults to today's date, whereas a freshly built dialog starts on
        // Main.getSelectedDate().
        datePicker.setSelectedDate(new Date());
        txtAmount.setText(null);
        txtSessions.setText(null);
        txtNote.setText(null);
        // Needs paymentMethods to have at least one entry. JComboBox rejects index 0 on an empty
        // list.
        cmbMethod.setSelectedIndex(0);
    }


    private void initListeners() {
        btnSave.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                save();
            }
        });

        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancel();
            }
        });
    }

    public void setVisible(boolean visible) {
        if (visible) {
            Rectangle parentBounds = getParent().getBounds();
            Rectangle dialogBounds = getBounds();

            // Centres the dialog on its parent. For example, a parent at x 100 and 800 wide has
            // centre 500, and a dialog 300 wide gets x = 500 - 150 = 350; the half width uses
            // integer division, so 301 also gives 150.
            int x = (int) (parentBounds.getCenterX() - (dialogBounds.width / 2));
            int y = (int) (parentBounds.getCenterY() - (dialogBounds.height / 2));
            setLocation(x, y);
        }
        super.setVisible(visible);
    }

    private void layoutComponents() {
        ArrayList focusOrder = new ArrayList();
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // RELATIVE gridx puts each add in the next column of the current row, so every row is a
        // label in column 0 followed by its field in column 1.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JLabel(Main.getBundle().getString("epd.date.label"), JLabel.RIGHT), gbc);
        // The date picker is laid out but never added to focusOrder, so it is left out of the tab
        // order passed to setTabOrder.
        panel.add(datePicker, gbc);

        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("epd.sessions.label"), JLabel.RIGHT), gbc);
        panel.add(txtSessions, gbc);
        focusOrder.add(txtSessions);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("epd.amount.label"), JLabel.RIGHT), gbc);
        panel.add(txtAmount, gbc);
        focusOrder.add(txtAmount);
        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("epd.method.label"), JLabel.RIGHT), gbc);
        panel.add(cmbMethod, gbc);
        focusOrder.add(cmbMethod);
        gbc.gridy++;
        // The note area spans both columns and takes all spare width and height, so it is the part
        // that grows.
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        JScrollPane jsp = new JScrollPane(txtNote);
        jsp.setBorder(BorderFactory.createTitledBorder(Main.getBundle().getString("epd.note.label")));
        panel.add(jsp, gbc);
        // Weights are reset so the button row below does not share the spare space; gridwidth
        // stays 2, so the buttons also span both columns.
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        focusOrder.add(txtNote);
        gbc.gridy++;

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnSave);
        buttons.add(btnCancel);
        panel.add(buttons, gbc);
        // Tab order starts at the sessions field and then runs amount, method, note.
        setTabOrder(focusOrder, txtSessions);
        setContentPane(panel);
    }

    private NumberFormatter buildNF(NumberFormat nf) {
        NumberFormatter nff = new NumberFormatter(nf);
        // With invalid edits disallowed, the field refuses any keystroke that would leave text the
        // integer format cannot parse.
        nff.setAllowsInvalid(false);
        return nff;
    }

    private void initComponents(String[] paymentMethods) {
        currencyNF = NumberFormat.getNumberInstance();
        integerNF = NumberFormat.getIntegerInstance();
        integerNF.setMaximumIntegerDigits(5);
        currencyNF.setMaximumIntegerDigits(5);
        currencyNF.setMaximumFractionDigits(2);
        currencyNF.setMinimumFractionDigits(2);
        btnSave = new JButton(Main.getBundle().getString("save.button.label"));
        btnCancel = new JButton(Main.getBundle().getString("cancel.button.label"));
        cmbMethod = new JComboBox(paymentMethods);
        // Amount uses NumberDocument rather than a formatter, starts at "0" and is 8 columns wide.
        txtAmount = new JTextField(new NumberDocument(8, 2), "0", 8);
        txtSessions = new JFormattedTextField(buildNF(integerNF));
        datePicker = new JDatePicker();
        datePicker.setSelectedDate(Main.getSelectedDate());
        txtNote = new JTextArea(5, 20);
        // Caps the note at 255 characters.
        txtNote.setDocument(new LimitedPlainDocument(255));
        txtNote.setWrapStyleWord(true);
        txtNote.setLineWrap(true);
    }

    class LimitedPlainDocument extends PlainDocument {

        private int maxLen = -1;

        public LimitedPlainDocument() {
        }

        public LimitedPlainDocument(int maxLength) {
            maxLen = maxLength;
        }

        public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
            if (text != null) {
                // The whole insertion is refused, not trimmed. With 250 characters present,
                // pasting 10 gives 260 > 255, so the toolkit beeps and nothing is inserted. A
                // limit of 0 or the default -1 means no limit, and null text always passes through
                // to the superclass.
                if (maxLen > 0 && getLength() + text.length() > maxLen) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }
            super.insertString(offset, text, attributes);
        }
    }
}
