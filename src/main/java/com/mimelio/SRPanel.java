/*
 * Panel, hosted in a dialog, that lists the current HotSync user's SRCatDB categories and edits
 * each one's exercise type name, classification and instructions through Hibernate. loadData fills
 * the Model from the database and attaches matching RoutineItemDB and RoutineTypeDB objects.
 * Selecting a list entry copies its fields into the editors, and update writes them back and saves
 * the entry in its own session and transaction. New entries exist only in the list until they are
 * saved, and removal deletes from the database only entries that already have an oid. Each change
 * calls Main.databaseUpdated().
 */
package com.mimelio;

import com.mimelio.data.RoutineItemDB;
import com.mimelio.data.RoutineTypeDB;
import com.mimelio.data.SRCatDB;
import com.mimelio.util.BoundDocument;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

public class SRPanel extends JPanel {
    private static final Logger log = Logger.getLogger(SRPanel.class);

    private JTextField txtExType;
    private JComboBox cmbClassification;
    private JTextArea txtInstructions;
    private JList lstCategories;
    private JButton btnAdd;
    private JButton btnRemove;
    private JButton btnUpdate;
    private JButton btnOk;
    private Model model;
    /**
     * The entry whose fields the editors show; the list selection listener sets it and update
     * reads it.
     */
    private SRCatDB selected;
    private JDialog parent;

    public SRPanel(JDialog parentDialog) {
        this.parent = parentDialog;
        initComponents();
        initLayout();
        initListeners();
        loadData();
    }

    /**
     * One session serves the whole load and is closed in finally, so the loaded objects are
     * detached afterwards.
     */
    private void loadData() {
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            Query q = session.createQuery("from SRCatDB where hotsyncuser = :hsu");
            q.setString("hsu", Main.getHotSyncUser());
            // TreeSet sorts the categories by SRCatDB's own ordering and drops any entries that
            // compare equal.
            TreeSet set = new TreeSet(q.list());
            // The model is filled before routine items are attached, but it holds the same
            // objects, so the attachments below show through it.
            model.addItems(set);
            Iterator i = set.iterator();
            while (i.hasNext()) {
                SRCatDB db = (SRCatDB) i.next();
                // Routine items are matched to a category when the item name equals the category's
                // exercise type, with one query per category.
                Query q2 = session.createQuery("from RoutineItemDB where name = :n");
                q2.setString("n", db.getExType());
                db.setRoutineItem(q2.list());
                Iterator i2 = db.getRoutineItem().iterator();
                while (i2.hasNext()) {
                    RoutineItemDB itemDB = (RoutineItemDB) i2.next();
                    Query q3 = session.createQuery("from RoutineTypeDB where name = :n");
                    q3.setString("n", itemDB.getPun());
                    // uniqueResult throws a HibernateException when more than one type has this
                    // name, which ends the load in the catch below; with no match the item gets
                    // null.
                    itemDB.setRoutineType((RoutineTypeDB) q3.uniqueResult());
                }
            }
        } catch (HibernateException e) {
            // Errors are only logged, so the list can keep categories whose items were only partly
            // attached.
            log.error("Hibernate Error", e);
        } finally {
            try {
                if (session != null)
                    session.close();
            } catch (HibernateException e) {
                log.error("Error closing session", e);
            }
        }
    }

    public void shutdown() {

    }

    private void addItem() {
        SRCatDB s = new SRCatDB();
        s.setHotSyncUser(Main.getHotSyncUser());
        log.debug("Hotsync user set in SRPanel to " + Main.getHotSyncUser());
        int counter = 1;
        // Tries names built from the bundle's main.default.untitled text U: first U-1, then U-2
        // and so on, each time built from U alone, until no entry has that name ignoring case. The
        // loop runs only while the current name is taken.
        while (model.exists(s.getExType())) {
            String temp = Main.getBundle().getString("main.default.untitled");
            temp += "-" + counter;
            s.setExType(temp);
            counter++;
        }
        model.addItem(s);
        // Selecting the new entry runs the selection listener, which loads its fields into the
        // editors.
        lstCategories.setSelectedValue(s, true);
        // The buttons read Save and Cancel until update restores their labels.
        btnUpdate.setText(getStr("save.button.label"));
        btnOk.setText(getStr("cancel.button.label"));
        Main.databaseUpdated();
    }

    private void removeItem() {
        int answer = JOptionPane.showConfirmDialog(
                this,
                Main.getBundle().getString("confirm.delete.msg"),
                Main.getBundle().getString("confirm.delete.title"),
                JOptionPane.YES_NO_OPTION);
        // The prompt comes before the selection check, so it also appears when nothing is
        // selected.
        if (answer != JOptionPane.YES_OPTION)
            return;
        SRCatDB s = (SRCatDB) lstCategories.getSelectedValue();
        if (s == null)
            return;
        // A null oid means the category was never saved, so it is only removed from the list.
        if (s.getOid() != null) {
            Session session = null;
            try {
                session = Main.getSessionFactory().openSession();
                Transaction t = session.beginTransaction();
                session.delete(s);
                t.commit();
            } catch (HibernateException e) {
                log.error("Error removing item", e);
                JOptionPane.showMessageDialog(
                        this,
                        Main.getBundle().getString("database.error.message"),
                        Main.getBundle().getString("database.error.title"),
                        JOptionPane.ERROR_MESSAGE);
                // On failure the entry stays in the list, so the list still matches the database.
                return;

            } finally {
                try {
                    if (session != null) {
                        session.close();
                    }
                } catch (Throwable e) {
                    log.error("Error closing session", e);
                }
            }
        }
        model.removeItem(s);
        // The listener returns early on a null selection, so the editors keep the removed entry's
        // text while selected becomes null and update does nothing.
        lstCategories.setSelectedValue(null, false);
        Main.databaseUpdated();

    }

    private void initListeners() {
        this.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent componentEvent) {
                // The update button starts disabled each time the panel is shown; typed keys or a
                // classification change enable it.
                btnUpdate.setEnabled(false);
            }
        });
        btnUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                update();

            }
        });
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                parent.setVisible(false);
            }
        });
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addItem();
            }
        });
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeItem();
            }
        });
        // Fires on any selection change, including the setSelectedIndex calls in the list
        // listener, so choosing an entry with a different classification also enables update.
        cmbClassification.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                btnUpdate.setEnabled(true);
            }
        });
        lstCategories.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                selected = (SRCatDB) lstCategories.getSelectedValue();
                // selection is cleared after an item is removed
                if (selected == null) {
                    return;
                }
                txtExType.setText(selected.getExType());
                txtInstructions.setText(selected.getInstructions());
                txtExType.requestFocus();
                txtExType.selectAll();
                if (selected.getClassification() != null) {
                    int i = selected.getClassification();
                    // The stored classification is used as the combo index, so it must be below
                    // classification.count; entries with no classification show index 0.
                    cmbClassification.setSelectedIndex(i);
                } else {
                    cmbClassification.setSelectedIndex(0);
                }
            }
        });
        // keyTyped fires only for typed characters; setText from the selection listener fires no
        // key event, so it leaves the button state alone.
        KeyListener kl = new KeyAdapter() {
            public void keyTyped(KeyEvent event) {
                btnUpdate.setEnabled(true);
            }
        };
        txtExType.addKeyListener(kl);
        txtInstructions.addKeyListener(kl);
    }

    /**
     * Copies the editors into the selected entry and saves it with saveOrUpdate, which inserts an
     * unsaved entry and updates one that is already stored.
     */
    private void update() {

        if (selected == null)
            return;
        String name = txtExType.getText();
        // The duplicate check and the rename run only when the new name differs from the current
        // one ignoring case, so a change of letter case alone is not stored.
        if (!name.equalsIgnoreCase(selected.getExType())) {
            //name was modified
            //check for existence
            for (int i = 0; i < lstCategories.getModel().getSize(); i++) {
                SRCatDB temp = (SRCatDB) lstCategories.getModel().getElementAt(i);
                // Comparing by identity skips the entry being edited, so it is never reported as
                // its own duplicate.
                if (temp != selected) {
                    if (temp.getExType().equalsIgnoreCase(name)) {
                        JOptionPane.showMessageDialog(
                                this,
                                Main.getBundle().getString("error.duplicate.name.msg"),
                                Main.getBundle().getString("error.duplicate.name.title"),
                                JOptionPane.ERROR_MESSAGE);
                        // Restores the old name and returns before anything is changed or saved.
                        txtExType.setText(selected.getExType());
                        txtExType.selectAll();
                        txtExType.requestFocus();
                        return;
                    }
                }
            }
            selected.setExType(txtExType.getText());
        }
        selected.setInstructions(txtInstructions.getText());
        Integer classIndex = new Integer(cmbClassification.getSelectedIndex());
        selected.setClassification(classIndex);
        selected.setIsDirty(true);
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            session.saveOrUpdate(selected);
            t.commit();
            // Repaints the list so that a renamed entry shows its new name; this runs only after a
            // successful commit.
            model.fireChange();
        } catch (HibernateException e) {
            log.error("Error saving to database", e);
            JOptionPane.showMessageDialog(
                    this,
                    Main.getBundle().getString("database.error.message"),
                    Main.getBundle().getString("database.error.title"),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                if (session != null)
                    session.close();
            } catch (HibernateException e) {
                log.error("Error closing session", e);
            }
        }
        // These resets run even when the save failed, so the entry keeps its edited values in
        // memory and the buttons return to Update and OK.
        btnUpdate.setText(getStr("button.update"));
        btnOk.setText(getStr("ok.button.label"));
        btnUpdate.setEnabled(false);
        Main.databaseUpdated();
    }

    private void initComponents() {

        model = new Model();
        txtExType = new JTextField(new BoundDocument(20), "", 20);
        // classification.count must parse as an integer, and the bundle must hold the keys
        // category.exercise.0 up to count minus 1. Their order defines the index stored for each
        // entry.
        int classLength = Integer.parseInt(Main.getBundle().getString("classification.count"));
        String[] classifications = new String[classLength];
        String name;
        for (int i = 0; i < classifications.length; i++) {
            name = "category.exercise." + i;
            classifications[i] = Main.getBundle().getString(name);
        }
        cmbClassification = new JComboBox(classifications);
        txtInstructions = new JTextArea(new BoundDocument(255), "", 2, 2);
        txtInstructions.setWrapStyleWord(true);
        txtInstructions.setLineWrap(true);
        lstCategories = new JList(model);
        lstCategories.setBorder(BorderFactory.createEtchedBorder());
        btnAdd = new JButton(getStr("button.add"));
        btnOk = new JButton(getStr("ok.button.label"));
        btnRemove = new JButton(getStr("button.remove"));
        btnUpdate = new JButton(getStr("button.update"));
        btnUpdate.setEnabled(false);
        lstCategories.setVisibleRowCount(10);

    }

    private String getStr(String key) {
        return Main.getBundle().getString(key);
    }

    private void initLayout() {
        // Column 0 holds the category list across rows 0 to 3 and takes all extra height. Labels
        // go in column 1 and editors in column 2, and the instructions area in row 3 spans two
        // columns.
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.gridheight = 4;
        gbc.weighty = 1;
        gbc.weightx = .5;
        this.add(new JScrollPane(lstCategories), gbc);
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        this.add(new JLabel(getStr("category.exercise.type.label")), gbc);
        this.add(txtExType, gbc);
        gbc.gridy++;
        this.add(new JLabel(getStr("category.classification.label")), gbc);
        this.add(cmbClassification, gbc);
        gbc.gridy++;
        this.add(new JLabel(getStr("category.instructions.label")), gbc);
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        this.add(new JScrollPane(txtInstructions), gbc);
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.gridwidth = 1;

        JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.setRollover(false);
        buttons.add(btnAdd);
        buttons.add(btnRemove);
        // With RELATIVE placement in the empty row 4, the Add and Remove toolbar lands in column
        // 0, under the list.
        this.add(buttons, gbc);

        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        rightButtons.add(btnUpdate);
        rightButtons.add(btnOk);
        this.add(rightButtons, gbc);

    }

    /**
     * addItems clears the model first, so a reload replaces the list contents and drops any
     * entries that were never saved.
     */
    public void reload() {
        loadData();
    }

    /**
     * List of SRCatDB entries behind the JList, kept in insertion order. Every change fires a
     * contents-changed event over the whole range, so the list repaints in full.
     */
    class Model extends AbstractListModel {
        private ArrayList list;

        public Model() {
            list = new ArrayList();
        }

        /**
         * Names match ignoring case, so Legs and legs count as the same name.
         */
        public boolean exists(String s) {
            Iterator i = list.iterator();
            while (i.hasNext()) {
                SRCatDB srCatDB = (SRCatDB) i.next();
                if (srCatDB.getExType().equalsIgnoreCase(s)) {
                    return true;
                }
            }
            return false;
        }

        public void fireChange() {
            fireContentsChanged(this, 0, list.size());
        }

        public void removeItem(Object o) {
            list.remove(o);
            fireContentsChanged(this, 0, list.size());
        }

        public void addItem(Object o) {
            list.add(o);
            fireContentsChanged(this, 0, list.size());
        }

        /**
         * Replaces the contents rather than appending to them.
         */
        public void addItems(Collection c) {
            list.clear();
            list.addAll(c);
            fireContentsChanged(this, 0, list.size());
        }

        public int getSize() {
            return list.size();
        }

        public Object getElementAt(int i) {
            return list.get(i);
        }

    }


}
