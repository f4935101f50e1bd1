/*
 * Shows workout records for the selected day range in a sortable table, filtered by a category
 * combo and an archive-state combo, and lets the user add, edit, complete, archive and delete
 * them. loadData fills the category combo, and reloadData builds and runs the filtered query,
 * returning the rows or null on error. Each editing action opens its own short Hibernate session
 * inside a SwingWorker: construct does the database work and usually returns a fresh reloadData
 * list, and finished hands that list to TModel and restores a selection. Row numbers from the
 * JTable are view indexes and pass through the TableSorter's modelIndex before TModel is touched.
 * Main.databaseUpdated notifications come back through the panel's change listener, which
 * schedules a full reload through ReloadWorker.
 */
package com.mimelio;

import com.mimelio.data.ACCatDB;
import com.mimelio.data.ACWorkDB;
import com.mimelio.data.BaseObject;
import com.mimelio.panels.EditARDialog;
import com.mimelio.util.ArchiveCellRenderer;
import com.mimelio.util.BaseObjectTableModel;
import com.mimelio.util.SwingWorker;
import com.mimelio.util.TableSorter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

/**
 * Panel whose table, combos and buttons all act on the same TModel rows, seen through the sorter.
 */
public class ARWorkoutPanel extends AbstractLogPanel {
	private static final Logger log = Logger.getLogger(ARWorkoutPanel.class);

    /**
     * New, Delete and Archive buttons along the bottom; the Archive toggle also mirrors the
     * archived flag of the selected row.
     */
    private JButton btnNew;
    private JButton btnDelete;
    private JToggleButton btnArchive;

    /**
     * cmbView holds the three localized archive-view strings, and cmbType holds the "all" string
     * followed by ACCatDB categories; reloadData reads both to build its filter.
     */
    private JComboBox cmbView;
    private JComboBox cmbType;

    /**
     * These three are package-visible because ReloadWorker reads model and tblListing directly.
     */
    TModel model;
    JTable tblListing;
    TableSorter sorter;

    /**
     * Shared by selectRow and addItem and read again inside their workers, so a second dialog
     * opened before a worker runs replaces the one that worker reads; the change listener sets it
     * to null.
     */
    private EditARDialog editDialog;

    /**
     * The order matters: the layout and listeners use the components built first, and loadData
     * runs after the listeners so filling cmbType can drive the first reload.
     */
    public ARWorkoutPanel() {
        super();
        initComponents();
        initLayout();
        initListeners();
        loadData();
    }

    /**
     * Refetches the rows for a new day range; selecting column 1 of row 0 keeps the first record
     * highlighted, and focus is only requested while the panel is shown.
     */
    public void dateChanged() {
        new SwingWorker() {
            public Object construct() {
                return reloadData();
            }

            public void finished() {
                List l = (List) get();
                // A failed query gives null, and the table is left as it is.
                if (l == null) return;
                model.setList(l);
                if (l.size() > 0) {
                    tblListing.changeSelection(0, 1, false, false);
                }
                if (isVisible()) {
                    tblListing.requestFocus();
                }
            }
        }.start();
    }

    /**
     * Opens the editor on the selected record, then saves and reloads only if the dialog closed
     * with OK.
     */
    private void selectRow() {
        editDialog = new EditARDialog(Main.getParentReference());
        // Converts the selected view row to a model row, because sorting can reorder the view.
        int row = sorter.modelIndex(tblListing.getSelectedRow());
        ACWorkDB s = model.getRoutine(row);
        editDialog.setCurrentItem(s);
        editDialog.setVisible(true);

        SwingWorker sw = new SwingWorker() {
            public Object construct() {
                // The item is read back from the dialog, so edits made there are the ones written.
                ACWorkDB s = editDialog.getCurrentItem();

                // Any close state other than OK, such as cancel, returns null, so the table keeps
                // its current list.
                if (editDialog.getCloseState() != JOptionPane.OK_OPTION) {
                    return null;
                } else {
                    Session session = null;
                    try {
                        session = Main.getSessionFactory().openSession();
                        Transaction t = session.beginTransaction();
                        // The dirty flag is set before saving so the stored record carries it.
                        s.setIsDirty(true);
                        session.saveOrUpdate(s);
                        t.commit();
                        // The list is reloaded after the commit, so the table shows what the
                        // database now holds.
                        return reloadData();
                    } catch (HibernateException e) {
                        JOptionPane.showMessageDialog(Main.getParentReference(), e,
                                "Error Writing to the Database",
                                JOptionPane.ERROR_MESSAGE);
                        log.error("Hibernate Error", e);
                    } finally {
                        try {
                            if (session != null) {
                                session.close();
                            }
                        } catch (Throwable e) {
                            log.error("Error closing session", e);
                        }
                    }

                    // Reached after a database error; finished then leaves the list unchanged.
                    return null;
                }
            }

            public void finished() {
                List l = (List) get();
                // Reselects the same view row after the list is replaced. If the sorted position
                // of the edited record moved, a different record ends up highlighted.
                int row = tblListing.getSelectedRow();

                if (l != null)
                    model.setList(l);

                tblListing.changeSelection(row, 1, false, false);
            }
        };
        sw.start();
    }

    /**
     * Rebuilds the category combo for the current HotSync user: a localized "all" entry first,
     * then the ACCatDB rows ordered by extype. reloadData tells the two kinds apart with
     * instanceof, so only a real category narrows the query.
     */
    final void loadData() {
        Session session = null;
        try {
            // Cleared first so that repeated calls, such as from ReloadWorker, do not duplicate
            // entries. In Swing, adding the first item to an empty combo selects it and fires its
            // action listeners, which starts a reload.
            cmbType.removeAllItems();

            session = Main.getSessionFactory().openSession();

            Query q = session.createQuery("from ACCatDB where hotsyncuser = :hsu order by extype");
            q.setString("hsu", Main.getHotSyncUser());
            ArrayList al = new ArrayList(q.list());

                // The plain string stands for "no category filter".
                cmbType.addItem(getStr("work.exercise.all"));

            Iterator i = al.iterator();

            while (i.hasNext()) {
                cmbType.addItem(i.next());
            }
        } catch (HibernateException e) {
            // On a query error the combo keeps whatever was added before the failure, possibly
            // nothing.
            log.error("Hibernate Error", e);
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

    /**
     * Marks the selected record completed through the model, which repaints only the checkbox
     * cell, and then persists it. The worker returns null and does no reload.
     */
    public void completeItem() {
        new SwingWorker() {
            public Object construct() {
                int row = sorter.modelIndex(tblListing.getSelectedRow());
                BaseObject item = model.completeItem(row);
                Session session = null;
                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction trans = session.beginTransaction();
                    item.setIsDirty(true);
                    // update, rather than saveOrUpdate, because the row already exists in the
                    // table and so in the database.
                    session.update(item);
                    trans.commit();
                } catch (HibernateException e) {
                    log.error("Hibernate Error", e);
                } finally {
                    try {
                        if (session != null) {
                            session.close();
                        }
                    } catch (Throwable e) {
                        log.error("Error closing session", e);
                    }
                }

                return null;
            }
        }.start();
    }

    /**
     * Passing null asks the dialog for a new record; after an OK close the worker saves whatever
     * the dialog returns.
     */
    public void addItem() {
        editDialog = new EditARDialog(Main.getParentReference());
        editDialog.setCurrentItem(null);
        editDialog.setVisible(true);

        SwingWorker sw = new SwingWorker() {
            public Object construct() {
                if (editDialog.getCloseState() != JOptionPane.OK_OPTION) {
                    return null;
                } else {
                    ACWorkDB s = editDialog.getCurrentItem();
                    s.setIsDirty(true);
                    Session session = null;
                    try {
                        session = Main.getSessionFactory().openSession();
                        Transaction t = session.beginTransaction();
                        session.saveOrUpdate(s);
                        t.commit();
                        // Notifies registered listeners, including this panel's own, which then
                        // starts a ReloadWorker as well.
                        Main.databaseUpdated();
                        return reloadData();
                    } catch (HibernateException e) {
                        JOptionPane.showMessageDialog(Main.getParentReference(), e,
                                "Error Writing to the Database",
                                JOptionPane.ERROR_MESSAGE);
                        log.error("Hibernate Error", e);
                        // The list is reloaded even after a failed write, so the table matches the
                        // database rather than the unsaved dialog contents.
                        return reloadData();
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
            }

            public void finished() {
                List l = (List) get();

                if (l != null) {
                    model.setList(l);
                    if (l.size() > 0)
                        tblListing.changeSelection(0, 1, false, false);
            }
            }
        };
        sw.start();
    }

    /**
     * Returns the records of the current client within the selected day range that are not
     * deleted, narrowed by category and archive view and ordered by daysnum, or null when the
     * query fails. The view text is compared with the localized bundle strings: "all" gives 0 (no
     * clause), "archived" gives 1 (archived or history), "non-archived" gives 2 (neither flag
     * set).
     */
    final List reloadData() {
        int archiveState = 0;

        if (cmbView.getSelectedItem().toString().equals(Main.getBundle().getString("viewtype.records.all"))) {
            archiveState = 0;
        } else if (cmbView.getSelectedItem().toString().equals(Main.getBundle().getString("viewtype.records.archived"))) {
            archiveState = 1;
        }
            if (cmbView.getSelectedItem().toString().equals(Main.getBundle().getString("viewtype.records.non-archived"))) {
            archiveState = 2;
        }

        // Stays null when the "all" string is selected, so no name clause is added.
        ACCatDB s = null;

        if (cmbType.getSelectedItem() instanceof ACCatDB)
            s = (ACCatDB) cmbType.getSelectedItem();

        // The two selected day numbers may come in either order. For example, start 120 and end
        // 100 are swapped so the query runs from 100 to 120 inclusive.
        long start = Main.getSelectedDaysNum().longValue();
        long end = Main.getLastSelectedDaysNum();

        if (start > end) {
            long temp = end;
            end = start;
            start = temp;
        }

        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();

            // A record is matched by the category's ExType through its name column.
            String hql = "from ACWorkDB where pun = :p and daysnum >= :start and daysnum <= :end and isdeleted = :deleted";

            if (s != null) {
                hql += " and name = :name";
            }

            // This switch and the one below must stay in step: each named parameter appended here
            // has to be bound there, and parameters for clauses that are not appended must not be
            // bound.
            switch (archiveState) {
                case 0:
                    break;
                case 1:
                    hql += " and (isArchived = :archived or isHistory = :history)";
                    break;
                case 2:
                    hql += " and (isArchived = :archived and isHistory = :history)";
                    break;
            }

            hql += " order by daysnum";

            Query q = session.createQuery(hql);
            q.setString("p", Main.getClient().getName());
            q.setLong("start", start);
            q.setLong("end", end);

            switch (archiveState) {
                case 0:
                    break;
                case 1:
                    q.setBoolean("archived", true);
                    q.setBoolean("history", true);
                    break;
                case 2:
                    q.setBoolean("archived", false);
                    q.setBoolean("history", false);
                    break;
            }

            if (s != null) {
                q.setString("name", s.getExType());
            }
            // Bound on every path because the isdeleted condition is always in the base query,
            // which keeps soft-deleted records out.
            q.setBoolean("deleted", false);
            return q.list();
        } catch (HibernateException e) {
            log.error("Hibernate Error", e);
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (Throwable e) {
                log.error("Error closing session", e);
            }
        }
        return null;
    }

    /**
     * Soft-deletes all selected rows after a yes answer: each record is flagged deleted and dirty
     * rather than removed, and the next query filters it out.
     */
    public void deleteItem() {
        if (tblListing.getSelectedRow() == -1) return;

        int answer = JOptionPane.showConfirmDialog(this,
                Main.getBundle().getString("confirm.delete.msg"),
                Main.getBundle().getString("confirm.delete.title"),
                JOptionPane.YES_NO_OPTION);

        if (answer != JOptionPane.YES_OPTION) return;

        new SwingWorker() {
            public Object construct() {
                Session session = null;
                try {
                    session = Main.getSessionFactory().openSession();
                    // All updates share one transaction, and commit is reached only if each update
                    // succeeds.
                    Transaction t = session.beginTransaction();
                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
                    for (int i = 0; i < rows.length; i++) {
                        ACWorkDB s = model.getRoutine(rows[i]);
                        s.setIsDeleted(true);
                        s.setIsDirty(true);
                        session.update(s);
                    }
                    t.commit();
                    Main.databaseUpdated();
                } catch (HibernateException e) {
                    log.error("Hibernate Error", e);

                    // On failure finished gets null and leaves the table as it was.
                    return null;
                } finally {
                    try {
                        if (session != null) {
                            session.close();
                        }
                    } catch (Throwable e) {
                        log.error("Error closing session", e);
                    }
                }
                return reloadData();
            }

            public void finished() {
                List l = (List) get();
                if (l == null) return;
                // The old selection is read before the list is replaced and moved up one row, so
                // deleting view row 3 selects row 2; row 0 stays 0.
                int row = tblListing.getSelectedRow();
                if (row > 0) row--;
                model.setList(l);
                if (l.size() > 0) {
                    tblListing.changeSelection(row, 1, false, false);
                }
            }
        }.start();
    }

    /**
     * Sets the archived flag of each selected record to the toggle's state. The click has already
     * flipped the toggle when the listener runs, so the state read is the new one. The selection
     * listener had set the toggle to the first selected record's flag, so clicking it inverts that
     * flag for every selected row.
     */
    public void archiveItem() {
        if (tblListing.getSelectedRow() == -1) return;

        // Read only for the debug log; the worker reads the toggle again for each row.
        boolean archived = btnArchive.isSelected();

        if (archived)
            log.debug("Archive is true");
        else
            log.debug("Archive is false");

        new SwingWorker() {
            public Object construct() {
                Session session = null;
                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();
                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
                    for (int i = 0; i < rows.length; i++) {
                        ACWorkDB s = model.getRoutine(rows[i]);
                        s.setIsArchived(btnArchive.isSelected());
                        s.setIsDirty(true);

                        session.update(s);
                    }
                    t.commit();
                    Main.databaseUpdated();
                } catch (HibernateException e) {
                    log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null) {
                            session.close();
                        }
                    } catch (Throwable e) {
                        log.error("Error closing session", e);
                    }
                }
                return reloadData();
            }

            public void finished() {
                List l = (List) get();
                model.setList(l);
                if (l.size() > 0) {
                    tblListing.changeSelection(0, 1, false, false);
                }
            }
        }.start();
    }

    /**
     * Wires keyboard, mouse, combos, buttons and database notifications to the actions above.
     */
    private void initListeners() {
        //Register our Handler
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Binding Enter in the table's own input map replaces JTable's default of moving to the
        // next row, so Enter opens the editor instead.
        tblListing.getInputMap().put(ks, "editItem");
        tblListing.getActionMap().put("editItem", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                if (tblListing.getSelectedRow() >= 0) {
                    selectRow();
                }
            }
        });

        // One listener serves both combos, since either change calls for the same requery and
        // first-row selection.
        ActionListener comboListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                new SwingWorker() {
                    public Object construct() {
                        return reloadData();
                    }

                    public void finished() {
                        List l = (List) get();
                        model.setList(l);
                        if (l.size() > 0) {
                            tblListing.changeSelection(0, 1, false, false);
                        }
                    }
                }.start();
            }
        };

        cmbType.addActionListener(comboListener);
        cmbView.addActionListener(comboListener);

        tblListing.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {

                    public void valueChanged(ListSelectionEvent e) {
                        // A negative index means nothing is selected, which also happens while the
                        // list is being replaced.
                        if (tblListing.getSelectedRow() < 0) return;

                        // getObjectAt returns null for an out-of-range index instead of throwing,
                        // which the next check relies on.
                        BaseObject bo = model.getObjectAt(sorter.modelIndex(tblListing.getSelectedRow()));

                        if (bo == null) return;

                        // Keeps the Archive toggle showing the selected record's state, so the
                        // next click inverts that state.
                        btnArchive.setSelected(bo.isIsArchived());
                    }
                });

        tblListing.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // Only double clicks open the editor; single clicks just select.
                if (event.getClickCount() == 2) {
                    selectRow();
                }
            }
        });

        btnNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addItem();
            }
        });

        btnArchive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                archiveItem();
            }
        });

        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteItem();
            }
        });

        // Any database change anywhere reloads this panel, both categories and rows, through
        // ReloadWorker. The stale dialog reference is dropped.
        Main.addChangeListener(new ChangeListener() {
            public void databaseUpdated() {
                editDialog = null;
                new ReloadWorker(ARWorkoutPanel.this).start();
            }

            public void preferencesChanged() {
            }
        });


    }

    /**
     * Looks up a localized string from the application bundle.
     */
    private String getStr(String s) {
        return Main.getBundle().getString(s);
    }

    /**
     * Builds the widgets and the model, sorter and table chain. The table reads through the
     * sorter, and the sorter reads the model.
     */
    private void initComponents() {
        btnNew = new JButton(Main.getBundle().getString("work.button.new"));
        btnArchive = new JToggleButton(getStr("work.button.archive"));
        btnDelete = new JButton(Main.getBundle().getString("work.button.delete"));

        cmbView = new JComboBox();
        cmbView.addItem(Main.getBundle().getString("viewtype.records.all"));
        cmbView.addItem(Main.getBundle().getString("viewtype.records.archived"));
        cmbView.addItem(Main.getBundle().getString("viewtype.records.non-archived"));

        cmbType = new JComboBox();

        model = new TModel();
        sorter = new TableSorter(model);
        tblListing = new JTable(sorter);
        // Attaching the header lets clicks on column titles change the sort order.
        sorter.setTableHeader(tblListing.getTableHeader());

        tblListing.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The same renderer is used for String and Integer cells and is given the model; column 0
        // reports Boolean, so it keeps the table's default checkbox renderer.
        tblListing.setDefaultRenderer(String.class, new ArchiveCellRenderer(model));
        tblListing.setDefaultRenderer(Integer.class, new ArchiveCellRenderer(model));
        tblListing.setRowSelectionAllowed(true);
        tblListing.setColumnSelectionAllowed(false);

        // The completed checkbox column is fixed at its minimum width and cannot be resized.
        TableColumn col = tblListing.getColumnModel().getColumn(0);

        col.setPreferredWidth(col.getMinWidth());
        col.setMaxWidth(col.getMinWidth());
        col.setResizable(false);
    }

    /**
     * One GridBagConstraints object is reused, so each weight or anchor change carries over to
     * every later add until it is reset.
     */
    private void initLayout() {
        JPanel north = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // RELATIVE places each component after the previous one in row 0.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;

        // With gridy 0 and gridx RELATIVE, the type label and combo go first on the top row.
        north.add(new JLabel(Main.getBundle().getString("work.combo.type")), gbc);
        north.add(cmbType);

        gbc.anchor = GridBagConstraints.EAST;
        // The extra horizontal space goes to the view label's cell, and EAST anchoring pushes the
        // label and the view combo to the right.
        gbc.weightx = 1f;

        north.add(new JLabel(Main.getBundle().getString("work.combo.view")), gbc);
        gbc.weightx = 0f;
        north.add(cmbView, gbc);


        JPanel south = new JPanel(new GridBagLayout());
        // WEST keeps New on the left; the Archive cell then takes the spare width, anchored EAST,
        // so Archive and Delete sit on the right.
        gbc.anchor = GridBagConstraints.WEST;

        south.add(btnNew, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 1f;

        south.add(btnArchive, gbc);
        gbc.weightx = 0f;
        south.add(btnDelete, gbc);

        JScrollPane center = new JScrollPane(tblListing);

        this.setLayout(new BorderLayout());
        this.add(north, BorderLayout.NORTH);
        this.add(center, BorderLayout.CENTER);
        this.add(south, BorderLayout.SOUTH);
    }

    /**
     * Table model over the loaded ACWorkDB records. The list is replaced as a whole by setList,
     * and only the completed checkbox is editable; an edit there is written to the database at
     * once.
     */
    class TModel extends BaseObjectTableModel {
        private ArrayList exercises = new ArrayList();

        /**
         * Eight headers in the same order as the cases in getValueAt.
         */
        private String[] columnNames = {
                Main.getBundle().getString("acwork.table.column.completed"),
                Main.getBundle().getString("acwork.table.column.date"),
                Main.getBundle().getString("acwork.table.column.exercise"),
                Main.getBundle().getString("acwork.table.column.distance"),
                Main.getBundle().getString("acwork.table.column.time"),
                Main.getBundle().getString("acwork.table.column.course"),
                Main.getBundle().getString("acwork.table.column.calories"),
                Main.getBundle().getString("acwork.table.column.heartrate"),
        };

        /**
         * At least two integer digits, so 1 h 5 min 9 s shows as 01:05:09.
         */
        NumberFormat timeFormat = NumberFormat.getIntegerInstance();
        /**
         * Exactly two fraction digits with at least one integer digit, so a distance of 5.5 shows
         * as 5.50 with the locale's separator.
         */
        NumberFormat decFormat;

        /**
         * Returns null for an empty list or any row outside 0 to size-1 rather than throwing.
         */
        public BaseObject getObjectAt(int row) {
            if (exercises.size() == 0) return null;
            if (row < 0 || row >= exercises.size()) return null;
            return (BaseObject) exercises.get(row);
        }

        public TModel() {
            super();

            timeFormat.setMinimumIntegerDigits(2);

            decFormat = NumberFormat.getInstance();
            decFormat.setMinimumIntegerDigits(1);
            decFormat.setMaximumFractionDigits(2);
            decFormat.setMinimumFractionDigits(2);
        }

        /**
         * Unlike getObjectAt, no bounds check is done here; callers pass model indexes from a real
         * selection.
         */
        public ACWorkDB getRoutine(int row) {
            return (ACWorkDB) exercises.get(row);
        }

        /**
         * Copies the given list into a new one, so later changes to the caller's list do not reach
         * the table, and fires a full data change.
         */
        public void setList(List l) {
            exercises = new ArrayList(l);
            fireTableDataChanged();
        }

        /**
         * Boolean for column 0 makes the table show and edit it as a checkbox; every other column
         * is text.
         */
        public Class getColumnClass(int col) {
            switch (col) {
                case 0:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        /**
         * Skips a record already present by equals, but still fires a change.
         */
        public void addRoutine(ACWorkDB s) {
            if (!exercises.contains(s)) {
                exercises.add(s);
            }

            fireTableDataChanged();
        }

        public int getRowCount() {
            return exercises.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int i) {
            return columnNames[i];
        }

        public boolean isCellEditable(int row, int col) {
            switch (col) {
                case 0:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Builds each cell from the record: column 1 converts daysNum through Main.calculateDate,
         * column 4 joins hours, minutes and seconds with colons, and column 6 shows the localized
         * "unavailable" text when calories are null.
         */
        public Object getValueAt(int row, int col) {
            ACWorkDB s = (ACWorkDB) exercises.get(row);

            switch (col) {
                case 0:
                    return s.isCompleted() ? Boolean.TRUE : Boolean.FALSE;
                case 1:
                    return df.format(Main.calculateDate(s.getDaysNum().longValue()));
                case 2:
                    return s.getName();
                case 3:
                    return decFormat.format(s.getDistance());
                case 4:
                    StringBuffer sb = new StringBuffer(timeFormat.format(s.getTimeH()));
                    sb.append(':');
                    sb.append(timeFormat.format(s.getTimeM()));
                    sb.append(':');
                    sb.append(timeFormat.format(s.getTimeS()));
                    return sb.toString();
                case 5:
                    return s.getCourse();
                case 6:
                    if (s.getCalories() == null) {
                        return Main.getBundle().getString("acwork.calories.unavailable");
                    } else {
                        return s.getCalories();
                    }
                case 7:
                    return s.getHeartRate();
            }

            return null;
        }

        /**
         * Sets completed in memory and repaints only the checkbox cell; the caller persists the
         * returned object.
         */
        public BaseObject completeItem(int row) {
            ACWorkDB a = (ACWorkDB) exercises.get(row);
            a.setCompleted(true);
            fireTableCellUpdated(row, 0);
            return a;
        }

        /**
         * Only column 0 is handled, matching isCellEditable. The new value is written in its own
         * session, and Main.databaseUpdated then makes the panel reload everything.
         */
        public void setValueAt(Object o, int row, int col) {
            ACWorkDB s = (ACWorkDB) exercises.get(row);

            switch (col) {
                case 0:
                    s.setCompleted(((Boolean) o).booleanValue());
                    s.setIsDirty(true);
                    Session session = null;
                    try {
                        session = Main.getSessionFactory().openSession();
                        Transaction t = session.beginTransaction();
                        session.update(s);
                        t.commit();
                        Main.databaseUpdated();
                    } catch (HibernateException e) {
                        log.error("Hibernate Error", e);
                    } finally {
                        try {
                            if (session != null) {
                                session.close();
                            }
                        } catch (Throwable e) {
                            log.error("Error closing session", e);
                        }
                    }
                    break;
            }
        }
    }
}
