/*
 * Modal dialog that creates or edits one routine item: a routine and a type chosen from lists
 * loaded from the database, plus weight, reps and sets. The constructor builds the widgets, lays
 * them out, wires the buttons, then runs loadData to fill both combo boxes from Hibernate queries
 * before pack sizes the window. setCurrentItem clears or fills the form, picking combo entries by
 * case-insensitive text match. populateObject writes the form back into a RoutineItemDB, storing
 * each chosen combo entry as its display text.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.RoutineItemDB;
import com.mimelio.util.NumberDocument;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;

public class EditRoutineItemDialog extends AbstractEditDialog {

    private static final Logger log = Logger.getLogger(EditRoutineItemDialog.class);
    private JTextField txtWeight, txtReps, txtSets;
    private JComboBox cmbRoutine, cmbType;
    private RoutineItemDB currentItem;
    private JButton btnSave, btnCancel;

    public EditRoutineItemDialog(JFrame parent) {
        super(parent, Main.getBundle().getString("erid.title"), true);
        setResizable(false);
        initComponents();
        initLayout();
        initListeners();
        loadData();
        pack();
    }

    /**
     * Runs only once per dialog, so routines or types added to the database afterwards do not
     * appear until a new dialog is built. Each combo entry is a mapped entity object shown by its
     * toString text.
     */
    private void loadData() {
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            Query q = session.createQuery("from RoutineTypeDB");
            for (Iterator routineIt = q.list().iterator(); routineIt.hasNext(); ){
                cmbRoutine.addItem(routineIt.next());
            }
            q = session.createQuery("from SRCatDB");
            for (Iterator typeIt = q.list().iterator(); typeIt.hasNext(); ){
                cmbType.addItem(typeIt.next());
            }
        } catch (HibernateException e) {
            log.error("Hibernate Error", e);
        } finally {
            // Closing happens in finally so the session is released on success and on failure; an
            // error while closing is logged as a warning and not rethrown.
            try {
                if (session != null) {
                    session.close();
                }
            } catch (Throwable e) {
                log.warn("Error closing session", e);
            }
        }
    }

    public void setCurrentItem(RoutineItemDB item) {
        // The item is stored before branching, so a null argument also discards any record held
        // from an earlier edit.
        currentItem = item;
        if (currentItem == null) {
            clearDisplay();
        } else {
            populateDisplay();
        }
    }

    protected void clearDisplay() {
        txtWeight.setText(null);
        txtReps.setText(null);
        txtSets.setText("1");
        // Selecting null leaves both combos with no entry chosen.
        cmbRoutine.setSelectedItem(null);
        cmbType.setSelectedItem(null);
    }

    protected void populateDisplay() {
        txtWeight.setText(currentItem.getWeight().toString());
        txtReps.setText(currentItem.getReps().toString());
        txtSets.setText(currentItem.getSets().toString());
        // The stored pun is matched against routine entries and the stored name against type
        // entries, the same text that populateObject saved.
        selectIndex(cmbRoutine, currentItem.getPun());
        selectIndex(cmbType, currentItem.getName());
    }

    /**
     * Selects the first entry whose toString equals the text ignoring case. For example, stored
     * "bench press" selects an entry shown as "Bench Press". Null text matches nothing.
     */
    private void selectIndex(JComboBox combo, String text) {
        log.debug("Checking for '" + text + "'");
        // When no entry matches, the loop ends without changing the selection, so a choice left
        // from an earlier item can remain.
        for (int i = 0; i < combo.getItemCount(); i ++) {
            String itemText = combo.getItemAt(i).toString();
            log.debug("Against: '" + itemText + "'");
            if (itemText.equalsIgnoreCase(text)) {
                log.debug("MATCH");
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    protected void populateObject() {
        if (currentItem == null) {
            currentItem = new RoutineItemDB();
        }
        // The HotSync user is set on every save, for existing items as well as new ones.
        currentItem.setHotSyncUser(Main.getHotSyncUser());
        currentItem.setWeight(parseInt(txtWeight));
        currentItem.setReps(parseInt(txtReps));
        currentItem.setSets(parseInt(txtSets));
        // Both combos must have a selection, since toString is called on the selected entry; that
        // text is what selectIndex compares against when the item is shown again.
        currentItem.setPun(cmbRoutine.getSelectedItem().toString());
        currentItem.setName(cmbType.getSelectedItem().toString());
    }

    public RoutineItemDB getCurrentItem() {
        return currentItem;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            Rectangle parentBounds = getParent().getBounds();
            Rectangle dialogBounds = getBounds();

            // Centres the dialog on its parent: x is the parent's centre minus half the dialog
            // width, and y likewise uses the heights.
            int x = (int) (parentBounds.getCenterX() - (dialogBounds.width / 2));
            int y = (int) (parentBounds.getCenterY() - (dialogBounds.height / 2));
            setLocation(x, y);
        }
        super.setVisible(visible);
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

    private void initLayout() {
        ArrayList focusOrder = new ArrayList();
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // No insets are set here, so labels and fields sit directly against each other.
        gbc.gridy = 0;
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JLabel(Main.getBundle().getString("erid.routine.label"), JLabel.RIGHT), gbc);
        panel.add(cmbRoutine, gbc);
        focusOrder.add(cmbRoutine);

        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("erid.type.label"), JLabel.RIGHT), gbc);
        panel.add(cmbType, gbc);
        focusOrder.add(cmbType);

        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("erid.weight.label"), JLabel.RIGHT), gbc);
        panel.add(txtWeight, gbc);
        focusOrder.add(txtWeight);

        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("erid.reps.label"), JLabel.RIGHT), gbc);
        panel.add(txtReps, gbc);
        focusOrder.add(txtReps);

        gbc.gridy++;
        panel.add(new JLabel(Main.getBundle().getString("erid.sets.label"), JLabel.RIGHT), gbc);
        panel.add(txtSets, gbc);
        focusOrder.add(txtSets);

        gbc.gridy++;
        // The button row spans both columns and is pushed right by its FlowLayout.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnSave);
        buttons.add(btnCancel);
        panel.add(buttons, gbc);

        // Tab order starts at the routine combo and runs down the form to sets.
        setTabOrder(focusOrder, cmbRoutine);
        setContentPane(panel);
    }

    private void initComponents() {
        btnSave = new JButton(Main.getBundle().getString("save.button.label"));
        btnCancel = new JButton(Main.getBundle().getString("cancel.button.label"));
        // Fields start at "0" and are 3, 2 and 3 columns wide; clearDisplay later blanks weight
        // and reps and sets sets to "1".
        txtWeight = new JTextField(new NumberDocument(3), "0", 3);
        txtReps = new JTextField(new NumberDocument(2), "0", 2);
        txtSets = new JTextField(new NumberDocument(3), "0", 3);
        cmbRoutine = new JComboBox();
        cmbType = new JComboBox();
    }
}
