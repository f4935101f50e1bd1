/*
 * Shows one client's measurement records for the selected day range in a sortable table, and lets
 * the user add, edit, archive and delete them. Each database step runs in a SwingWorker. Its
 * construct method opens a Hibernate session and writes or queries, then returns a list or a
 * record, and finished hands that result to the table model on the event thread. reloadData is the
 * one query behind every refresh, and it reads the View combo and Main's day range. Table rows
 * pass through the sorter, so each handler maps view rows to model rows before touching the
 * model's list.
 */
package com.mimelio;

import com.mimelio.data.BaseObject;
import com.mimelio.data.MeWorkDB;
import com.mimelio.panels.EditMeasurementDialog;
import com.mimelio.util.ArchiveCellRenderer;
import com.mimelio.util.BaseObjectTableModel;
import com.mimelio.util.SwingWorker;
import com.mimelio.util.TableSorter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

public class MeasurePanel extends AbstractLogPanel {

    private static final Logger _log = Logger.getLogger(MeasurePanel.class);
    private JComboBox cmbView;
    private JButton btnNew;
    private JButton btnDelete;
    private JToggleButton btnArchive;
    /**
     * Holds the rows in query order; the table reads it only through sorter.
     */
    private TModel model;
    private JTable tblListing;
    /**
     * Sits between model and tblListing, so a row index from the table is a view index that must
     * go through modelIndex or modelIndexes before it is used with model.
     */
    private TableSorter sorter;
    /**
     * Stays null until selectRow or addItem first needs it.
     */
    private EditMeasurementDialog editDialog;

    /**
     * The order matters: layoutComponents and initListeners use the widgets built by
     * initComponents, and loadData reads cmbView and fills model, so it runs last.
     */
    public MeasurePanel() {
        initComponents();

        layoutComponents();
        initListeners();
        loadData();
    }

    private void initListeners() {
        // Changing the View choice reruns the whole query off the event thread and swaps in the
        // result; a failed query returns null, which setList ignores.
        ActionListener cmbListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SwingWorker sw = new SwingWorker() {
                    public Object construct() {
                        return reloadData();
                    }

                    public void finished() {
                        List l = (List) get();
                        model.setList(l);
                    }
                };

                sw.start();
            }
        };

        btnNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addItem();
            }
        });

        cmbView.addActionListener(cmbListener);

        // Keeps the archive toggle in step with the first selected row, so a later click on the
        // toggle flips that row's current state. getObjectAt answers null for a row outside the
        // list, and then the toggle is left as it was.
        tblListing.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                BaseObject bo = model.getObjectAt(sorter.modelIndex(tblListing.getSelectedRow()));

                if (bo == null) {
                    return;
                }

                btnArchive.setSelected(bo.isIsArchived());
            }
        });

        // A double click opens the editor for the selected row; single clicks only change the
        // selection.
        tblListing.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    selectRow();
                }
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

        // On a databaseUpdated notice the table is requeried on a worker; preferencesChanged needs
        // nothing here.
        Main.addChangeListener(new ChangeListener() {
            public void databaseUpdated() {
                SwingWorker sw = new SwingWorker() {
                    public Object construct() {
                        return reloadData();
                    }

                    public void finished() {
                        model.setList((List) get());
                    }
                };

                sw.start();
            }

            public void preferencesChanged() {
            }
        });
    }

    /**
     * Marks every selected record as deleted instead of removing it; reloadData filters on
     * isdeleted = false, so the marked rows drop out of the reloaded list.
     */
    public void deleteItem() {
        if (tblListing.getSelectedRow() == -1) {
            return;
        }

        // Any answer other than yes, including closing the dialog, cancels before anything is
        // written.
        int answer = JOptionPane.showConfirmDialog(this,
                Main.getBundle().getString("confirm.delete.msg"),
                Main.getBundle().getString("confirm.delete.title"),
                JOptionPane.YES_NO_OPTION);

        if (answer != JOptionPane.YES_OPTION) {
            return;
        }

        SwingWorker sw = new SwingWorker() {
            public Object construct() {
                Session session = null;

                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();
                    // Selected view rows are mapped to model rows because the sorter may have
                    // reordered them.
                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());

                    for (int i = 0; i < rows.length; i++) {
                        MeWorkDB s = model.getRoutine(rows[i]);

                        s.setIsDeleted(true);
                        s.setIsDirty(true);
                        session.update(s);
                    }

                    // All selected records are updated in one transaction and commit together. On
                    // a HibernateException the worker returns null and the table stays as it was,
                    // so the reload below runs only after a successful commit.
                    t.commit();
                    Main.databaseUpdated();
                } catch (HibernateException e) {
                    _log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null) {
                            session.close();
                        }
                    } catch (Throwable e) {
                        _log.error("Error closing session", e);
                    }
                }


                // The reload runs after this session is closed, with its own session inside
                // reloadData.
                return reloadData();
            }

            public void finished() {
                List l = (List) get();
                model.setList(l);
            }
        };

        sw.start();
    }

    /**
     * Runs the listing query for the current client, day range and View choice, and returns the
     * records ordered by daysnum, or null when Hibernate fails.
     */
    private List reloadData() {
        int archiveState = 0;

        // Maps the View text to a state: 0 for all, 1 for archived, 2 for non-archived. Text that
        // matches none of the three keeps 0.
        if (cmbView.getSelectedItem().toString().equals(
                getStr("viewtype.records.all"))) {
            // ALL: 0
            archiveState = 0;
        } else if (cmbView.getSelectedItem().toString().equals(
                getStr("viewtype.records.archived"))) {

            // ARCHIVED: 1
            archiveState = 1;
        }

        if (cmbView.getSelectedItem().toString().equals(
                getStr("viewtype.records.non-archived"))) {

            // NONARCHIVED:2
            archiveState = 2;
        }

        // The two bounds from Main may arrive in either order.
        long start = Main.getSelectedDaysNum().longValue();
        long end = Main.getLastSelectedDaysNum();

        // Swapped so the range ascends: start 120 and end 100 become 100 and 120, both inclusive
        // in the query.
        if (start > end) {
            long temp = end;

            end = start;
            start = temp;
        }

        Session session = null;

        try {
            session = Main.getSessionFactory().openSession();

            // Every query excludes deleted records and is limited to this client's name and the
            // day range.
            String hql = "from MeWorkDB where pun = :p "
                    + "and daysnum >= :start and daysnum <= :end and isdeleted = :deleted";

            // State 1 keeps records that are archived or history, state 2 keeps those that are
            // neither, and state 0 adds no archive condition. The parameter names added here must
            // match the ones bound below.
            switch (archiveState) { 
                case 1:
                    hql += " and (isArchived = :archived or isHistory = :history)";
                    break;
                case 2:
                    hql += " and (isArchived = :archived and isHistory = :history)";
                    break;
                default:
                    // Do Nothing
                    break;
            }

            hql += " order by daysnum";

            Query q = session.createQuery(hql);

            q.setString("p", Main.getClient().getName());
            q.setLong("start", start);
            q.setLong("end", end);

            // Binds only the parameters the clause above added: true for state 1, false for state
            // 2, none for state 0.
            switch (archiveState) {
                case 1:
                    q.setBoolean("archived", true);
                    q.setBoolean("history", true);
                    break;
                case 2:
                    q.setBoolean("archived", false);
                    q.setBoolean("history", false);
                default:
                    // Do Nothing
                    break;
            }

            q.setBoolean("deleted", false); 

            // The results are read here, before finally closes the session.
            return q.list();
        } catch (HibernateException e) {
            _log.error("Hibernate Error", e);
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (Throwable e) {
                _log.error("Error closing session", e);
            }
        }

        // Reached only after a HibernateException has been logged.
        return null;
    }

    /**
     * Sets the archive flag of every selected record to the toggle's new state. The toggle flips
     * before this runs, so with an archived row selected the toggle shows pressed, a click
     * releases it, and the rows are unarchived.
     */
    public void archiveItem() {
        if (tblListing.getSelectedRow() == -1) {
            return;
        }

        SwingWorker sw = new SwingWorker() {
            public Object construct() {
                Session session = null;

                try {
                    session = Main.getSessionFactory().openSession();

                    Transaction t = session.beginTransaction();
                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());

                    for (int i = 0; i < rows.length; i++) {
                        MeWorkDB s = model.getRoutine(rows[i]);

                        // Every selected record gets the same value, even when their flags
                        // differed before.
                        s.setIsArchived(btnArchive.isSelected());
                        s.setIsDirty(true);
                        session.update(s);
                    }

                    t.commit();
                    Main.databaseUpdated();
                } catch (HibernateException e) {
                    _log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null) {
                            session.close();
                        }
                    } catch (Throwable e) {
                        _log.error("Error closing session", e);
                    }
                }

                return reloadData();
            }

            public void finished() {
                List l = (List) get();
                model.setList(l);
            }
        };

        sw.start();
    }

    private void selectRow() {
        if (tblListing.getSelectedRow() == -1) {
            return;
        }
        // The dialog is created on first use and reused by addItem. It is shown on the event
        // thread, and the worker only saves.
        if (editDialog == null) {
            editDialog = new EditMeasurementDialog(Main.getParentReference());
        }

        int row = sorter.modelIndex(tblListing.getSelectedRow());
        final MeWorkDB s = model.getRoutine(row);

        // isDirty is set on the model's own object before the dialog opens, so it stays set even
        // when the user cancels.
        s.setIsDirty(true);
        editDialog.setCurrentItem(s);
        editDialog.setVisible(true);

        SwingWorker sw = new SwingWorker() {
            public Object construct() {
                // Only OK saves; any other close state makes finished receive null and change
                // nothing.
                if (editDialog.getCloseState() == JOptionPane.OK_OPTION) {
                    Session session = null;

                    try {
                        session = Main.getSessionFactory().openSession();

                        Transaction t = session.beginTransaction();
                        session.saveOrUpdate(s);
                        t.commit();
                        Main.databaseUpdated();
                        return s;
                    } catch (HibernateException e) {
                        // A write error is shown to the user in a message dialog as well as
                        // logged, and the method then returns null.
                        JOptionPane.showMessageDialog(Main.getParentReference(),
                                e,
                                "Error Writing to the Database",
                                JOptionPane.ERROR_MESSAGE);
                        _log.error("Hibernate Error", e);
                    } finally {
                        try {
                            if (session != null) {
                                session.close();
                            }
                        } catch (Throwable e) {
                            _log.error("Error closing session", e);
                        }
                    }
                }

                return null;
            }

            public void finished() {
                MeWorkDB s = (MeWorkDB) get();
                if (s != null) {
                    // The edited object is already in the list, so addMeasurement only refreshes
                    // the table here.
                    model.addMeasurement(s);
                }
            }
        };
        sw.start();
    }

    /**
     * Opens the editor with no current item and, on OK, saves whatever record getCurrentItem hands
     * back.
     */
    public void addItem() {
        if (editDialog == null) {
            editDialog = new EditMeasurementDialog(Main.getParentReference());
        }

        editDialog.setCurrentItem(null);
        editDialog.setVisible(true);

        SwingWorker sw = new SwingWorker() {
            public Object construct() {
                if (editDialog.getCloseState() == JOptionPane.OK_OPTION) {
                    MeWorkDB s = editDialog.getCurrentItem();

                    s.setIsDirty(true);

                    Session session = null;

                    try {
                        session = Main.getSessionFactory().openSession();

                        Transaction t = session.beginTransaction();
                        session.saveOrUpdate(s);
                        t.commit();
                        Main.databaseUpdated();
                        return s;
                    } catch (HibernateException e) {
                        JOptionPane.showMessageDialog(Main.getParentReference(),
                                e,
                                "Error Writing to the Database",
                                JOptionPane.ERROR_MESSAGE);
                        _log.error("Hibernate Error", e);
                    } finally {
                        try {
                            if (session != null) {
                                session.close();
                            }
                        } catch (Throwable e) {
                            _log.error("Error closing session", e);
                        }
                    }
                }

                return null;
            }

            public void finished() {
                MeWorkDB s = (MeWorkDB) get();
                if (s != null) {
                    // A new record is appended at the end of the list, not in day order; ordering
                    // by daysnum comes back on the next reload.
                    model.addMeasurement(s);
                }
            }
        };
        sw.start();
    }

    /**
     * Called when the date selection changes; the reload uses Main's day range.
     */
    public void dateChanged() {
        loadData();
    }

    private void loadData() {
        SwingWorker sw = new SwingWorker() {
            public Object construct() {
                // The same query as every other reload, so the View filter applies.
                return reloadData();
            }

            public void finished() {
                model.setList((List) get());
            }
        };
        sw.start();
    }

    private void layoutComponents() {
        JPanel north = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        // The label takes the spare width and anchors east, which pushes the label and combo to
        // the right edge.
        gbc.weightx = 1.0;

        north.add(new JLabel(getStr("work.combo.view")), gbc);
        gbc.weightx = 0.0;
        north.add(cmbView, gbc);

        JPanel south = new JPanel(new GridBagLayout());

        // gbc carries over from the north panel, with gridy 0 and weightx already back at 0.
        gbc.anchor = GridBagConstraints.WEST;
        south.add(btnNew, gbc);
        gbc.anchor = GridBagConstraints.EAST;
        // The archive toggle absorbs the spare width, so it and Delete sit at the right while New
        // stays at the left.
        gbc.weightx = 1.0;
        south.add(btnArchive, gbc);
        gbc.weightx = 0.0;
        south.add(btnDelete, gbc);

        JScrollPane center = new JScrollPane(tblListing);

        setLayout(new BorderLayout());
        add(north, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /**
     * Looks up a text in Main's resource bundle; the same keys fill the View combo and are
     * compared again in reloadData.
     */
    private String getStr(String s) {
        return Main.getBundle().getString(s);
    }

    private void initComponents() {
        btnNew = new JButton(getStr("measure.button.new"));
        btnArchive = new JToggleButton(getStr("work.button.archive"));
        btnDelete = new JButton(getStr("work.button.delete"));

        cmbView = new JComboBox();
        // reloadData matches these three entries by their text, so the keys must stay in step with
        // it.
        cmbView.addItem(getStr("viewtype.records.all"));
        cmbView.addItem(getStr("viewtype.records.archived"));
        cmbView.addItem(getStr("viewtype.records.non-archived"));

        model = new TModel();

        sorter = new TableSorter(model);
        tblListing = new JTable(sorter);

        // Linking the header lets clicks on column titles sort through the sorter.
        sorter.setTableHeader(tblListing.getTableHeader());

        // One renderer serves every Object column and is given the model so it can reach the row
        // objects.
        tblListing.setDefaultRenderer(
                Object.class,
                new ArchiveCellRenderer(model));

        // Several rows may be selected at once; delete and archive act on all of them.
        tblListing.setSelectionMode(
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        tblListing.setRowSelectionAllowed(true);
        tblListing.setColumnSelectionAllowed(false);

    }

    /**
     * Table model over a list of MeWorkDB records: a date column followed by eight measurement
     * columns, each shown as one decimal number.
     */
    class TModel extends BaseObjectTableModel {

        private ArrayList list = new ArrayList();
        /**
         * Header texts are looked up once, when the model is created.
         */
        private String[] columns = {
            getStr("measure.table.column.date"),
            getStr("measure.table.column.neck"),
            getStr("measure.table.column.chest"),
            getStr("measure.table.column.biceps"),
            getStr("measure.table.column.forearms"),
            getStr("measure.table.column.waist"),
            getStr("measure.table.column.hips"),
            getStr("measure.table.column.thighs"),
            getStr("measure.table.column.calves")
        };

        /**
         * Returns null instead of throwing for a row outside the list, such as -1.
         */
        public BaseObject getObjectAt(int row) {
            if (row < 0 || row >= list.size()) {
                return null;
            }

            return (BaseObject) list.get(row);
        }

        /**
         * contains uses equals, so a record already in the list is not added twice; the table is
         * refreshed either way.
         */
        public void addMeasurement(MeWorkDB s) {
            if (!list.contains(s)) {
                list.add(s);
            }

            fireTableDataChanged();
        }

        /**
         * Unlike getObjectAt, this throws for an index outside the list.
         */
        public MeWorkDB getRoutine(int row) {
            return (MeWorkDB) list.get(row);
        }

        public void setList(List l) {
            // The incoming list is copied, so later changes to the caller's list do not reach the
            // table. A null list, from a failed query, leaves the table as it is.
            if (l == null) {
                return;
            }
            list = new ArrayList(l);

            fireTableDataChanged();
        }

        public int getRowCount() {
            return list.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int i) {
            return columns[i];
        }

        /**
         * Builds each cell from the record; numbers use the default locale with at least one digit
         * on each side of the decimal point.
         */
        public Object getValueAt(int row, int col) {
            NumberFormat doubleFormat = NumberFormat.getNumberInstance();
            doubleFormat.setMinimumFractionDigits(1);
            doubleFormat.setMinimumIntegerDigits(1);

            MeWorkDB m = (MeWorkDB) list.get(row);

            switch (col) {
                case 0:
                    // Main.DEBUG is set only while the date is computed and formatted, then reset.
                    Main.DEBUG = true;

                    String s = df.format(Main.calculateDate(
                            m.getDaysNum().longValue()));
                    Main.DEBUG = false;

                    return s;
                // Each measurement is two integers joined with a dot: neckL 38 and neckR 5 give
                // "38.5", parsed and shown as 38.5 in the locale's format. A null neckR gives
                // "38.0".
                case 1: {
                    double d = Double.parseDouble(part(m.getNeckL()) +
                            "." + part(m.getNeckR()));
                    return doubleFormat.format(d);
                }
                case 2: {
                    double d = Double.parseDouble(part(m.getChestL()) +
                            "." + part(m.getChestR()));
                    return doubleFormat.format(d);
                }
                case 3: {
                    double d = Double.parseDouble(part(m.getBicepsL()) +
                            "." + part(m.getBicepsR()));
                    return doubleFormat.format(d);
                }
                case 4: {
                    double d = Double.parseDouble(part(m.getForearmsL()) +
                            "." + part(m.getForearmsR()));
                    return doubleFormat.format(d);
                }
                case 5: {
                    double d = Double.parseDouble(part(m.getWaistL()) +
                            "." + part(m.getWaistR()));
                    return doubleFormat.format(d);
                }
                case 6: {
                    double d = Double.parseDouble(part(m.getHipsL()) +
                            "." + part(m.getHipsR()));
                    return doubleFormat.format(d);
                }
                case 7: {
                    double d = Double.parseDouble(part(m.getThighsL()) +
                            "." + part(m.getThighsR()));
                    return doubleFormat.format(d);
                }
                case 8: {
                    double d = Double.parseDouble(part(m.getCalvesL()) +
                            "." + part(m.getCalvesR()));
                    return doubleFormat.format(d);
                }
            }

            // Reached only for a column index outside 0 to 8.
            return null;
        }

        /** A part of a measurement that was left blank counts as 0. */
        private String part(Integer i) {
            return i == null ? "0" : i.toString();
        }
    }

}
