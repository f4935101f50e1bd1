/*
 * Shows the current client's notes for the selected day range in a sortable table, filtered by a
 * view combo, and lets the user add, edit, archive and soft-delete them. Each write runs in a
 * SwingWorker. Its construct opens a Hibernate session, saves or updates the notes, commits, calls
 * Main.databaseUpdated and then re-queries through reloadData. Its finished hands the resulting
 * list to the TModel. The table shows the sorter, not the model, so a selected view row must be
 * mapped through sorter.modelIndex or modelIndexes before the model is read. A NotesReloadWorker
 * refills the list at construction, on a view change, on a date change and on each database change
 * notice.
 */
package com.mimelio;

import com.mimelio.data.BaseObject;
import com.mimelio.data.NotesDBAC20;
import com.mimelio.panels.EditNotesDialog;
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
import javax.swing.table.TableColumn;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

public class NotesPanel extends AbstractLogPanel {
    private static final Logger _log = Logger.getLogger(NotesPanel.class);

    private JComboBox cmbView;
    private JButton btnNew, btnDelete;
    private JToggleButton btnArchive;

    /**
     * Package-private so that NotesReloadWorker can hand its reloaded list to setList.
     */
    TModel model;

    private JTable tblListing;
    private TableSorter sorter;
    private EditNotesDialog editDialog;

    /**
     * Components must exist before the layout places them and before the first reload, because
     * reloadData reads the combo selection through getArchiveState.
     */
    public NotesPanel() {
        super();
        initComponents();
        initLayout();
        new NotesReloadWorker(this).start();
        initListeners();
    }

    private void initListeners() {
        cmbView.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                new NotesReloadWorker(NotesPanel.this).start();
            }
        });
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteItem();
            }
        });
        btnArchive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                archiveItem();
            }
        });
        btnNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addItem();
            }
        });
        tblListing.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // getObjectAt returns null for any index outside the list, so a selection that
                // maps to no note leaves the archive toggle as it is.
                BaseObject bo = model.getObjectAt(sorter.modelIndex(tblListing.getSelectedRow()));
                if (bo == null) return;
                // Keeps the toggle showing the selected note's archived flag, so a press of the
                // toggle flips the state from what the note currently has.
                btnArchive.setSelected(bo.isIsArchived());
            }
        });
        tblListing.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // A double click opens the selected note in the edit dialog.
                if (event.getClickCount() == 2) {
                    selectRow();
                }
            }
        });
        // Any database change, such as another client chosen, reloads the notes.
        Main.addChangeListener(new ChangeListener() {
            public void databaseUpdated() {
                new NotesReloadWorker(NotesPanel.this).start();
            }

            public void preferencesChanged() {
            }
        });
    }

    public void addItem() {
        // The dialog is created once and reused for both adding and editing. It is shown on the
        // event thread, and the worker only saves.
        if (editDialog == null) {
            editDialog = new EditNotesDialog(Main.getParentReference());
        }

        // Clearing the item before showing the dialog makes getCurrentItem, read back in
        // construct, return the note the user filled in rather than a previously edited one.
        editDialog.setCurrentItem(null);
        editDialog.setVisible(true);
        new SwingWorker() {
            public Object construct() {
                // Only OK saves. Any other close returns null, and finished keeps the current
                // list.
                if (editDialog.getCloseState() == JOptionPane.OK_OPTION) {
                    NotesDBAC20 s = editDialog.getCurrentItem();
                    s.setIsDirty(true);
                    Session session = null;
                    try {
                        session = Main.getSessionFactory().openSession();
                        Transaction t = session.beginTransaction();

                        // save, not saveOrUpdate, because the dialog produced a new note that has
                        // never been stored.
                        session.save(s);

                        t.commit();
                        Main.databaseUpdated();
                    } catch (HibernateException e) {
                        JOptionPane.showMessageDialog(Main.getParentReference(), e, "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);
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
                    // Reached even when the save failed, because the catch block does not return,
                    // so the table still shows what the database holds.
                    return reloadData();
                }
                return null;
            }

            // On cancel construct returns null, and the current rows stay as they are.
            public void finished() {
                List l = (List) get();
                if (l != null) {
                    model.setList(l);
                }
                // Selects the first row in the title column after the dialog closes, whether or
                // not anything was saved.
                tblListing.changeSelection(0, 1, false, false);
            }
        }.start();
    }

    private void selectRow() {
        if (tblListing.getSelectedRow() == -1) {
            return;
        }
        if (editDialog == null) {
            editDialog = new EditNotesDialog(Main.getParentReference());
        }
        // The sorter may show rows in another order than the model, so the view index is converted
        // before the note is fetched.
        int row = sorter.modelIndex(tblListing.getSelectedRow());
        final NotesDBAC20 s = (NotesDBAC20) model.getObjectAt(row);
        // The note is flagged dirty before the dialog opens, so the flag is set even if the user
        // cancels.
        s.setIsDirty(true);
        // The dialog edits this same object, and saveOrUpdate below writes it back by its
        // identity.
        editDialog.setCurrentItem(s);
        editDialog.setVisible(true);
        new SwingWorker() {
            public Object construct() {
                if (editDialog.getCloseState() == JOptionPane.OK_OPTION) {

                    Session session = null;
                    try {
                        session = Main.getSessionFactory().openSession();
                        Transaction t = session.beginTransaction();

                        session.saveOrUpdate(s);

                        t.commit();

                        Main.databaseUpdated();
                    } catch (HibernateException e) {
                        JOptionPane.showMessageDialog(Main.getParentReference(), e, "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);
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
                // The table is refreshed from the database, whether or not the note was saved.
                return reloadData();
            }

            public void finished() {
                List l = (List) get();
                // No null check here, so if reloadData fails and returns null, setList clears the
                // table.
                model.setList(l);
            }
        }.start();

    }

    /**
     * Applies the toggle's current state to every selected note. For example, pressing the toggle
     * from off to on with three rows selected marks all three as archived.
     */
    public void archiveItem() {
        if (tblListing.getSelectedRow() == -1) {
            return;
        }

        new SwingWorker() {
            public Object construct() {
                Session session = null;
                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();

                    // The selected view rows are mapped to model indexes so that the loop updates
                    // the notes the user sees as selected.
                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
                    for (int i = 0; i < rows.length; i++) {
                        BaseObject s = model.getObjectAt(rows[i]);
                        s.setIsArchived(btnArchive.isSelected());
                        s.setIsDirty(true);
                        // update reattaches notes that were loaded in a session reloadData has
                        // already closed.
                        session.update(s);
                    }

                    t.commit();
                    Main.databaseUpdated();
                } catch (HibernateException e) {
                    _log.error("Hibernate Error", e);
                    // Returning null skips the reload, and finished then passes null to setList,
                    // which empties the table.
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
        }.start();
    }

    /**
     * Deletion is soft: notes get the deleted flag and stay in the database, and reloadData drops
     * them because it only asks for isdeleted false.
     */
    public void deleteItem() {
        if (tblListing.getSelectedRow() == -1) {
            return;
        }

        int answer = JOptionPane.showConfirmDialog(NotesPanel.this,
                getStr("confirm.delete.msg"),
                getStr("confirm.delete.title"),
                JOptionPane.YES_NO_OPTION
        );

        // Any answer other than Yes, including closing the dialog, leaves the notes untouched.
        if (answer != JOptionPane.YES_OPTION) return;

        new SwingWorker() {
            public Object construct() {
                Session session = null;
                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();

                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
                    for (int i = 0; i < rows.length; i++) {
                        BaseObject s = model.getObjectAt(rows[i]);
                        s.setIsDeleted(true);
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
        }.start();
    }

    // 9 = all records, 1 = archived, 2 = non-archived
    private int getArchiveState() {
        if (cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.all"))) {
            return 9;
        } else if (cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.archived"))) {
            return 1;
        } else if (cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.non-archived"))) {
            return 2;
        }
        return 0;
    }

    /**
     * Builds an HQL query for the current client's undeleted notes within the selected day range,
     * adds the archive filter chosen by the view, and returns the notes ordered by day number, or
     * null if the query fails.
     */
    final List reloadData() {
        int archiveState = getArchiveState();

        long start = Main.getSelectedDaysNum().longValue();
        long end = Main.getLastSelectedDaysNum();
        // The two selected days may come in either order. For example, start 120 and end 100 are
        // swapped so that the query covers days 100 to 120.
        if (start > end) {
            long temp = end;
            end = start;
            start = temp;
        }

        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();

            String hql = "from NotesDBAC20 where pun = :p and daysnum >= :start and daysnum <= :end and isdeleted = :deleted";
            switch (archiveState) {
                case 1:
                    // The archived view matches a note if either flag is true. The non-archived
                    // view below requires both flags to be false, so a history note shows only in
                    // the archived and all views.
                    hql += " and (isArchived = :archived or isHistory = :history)";
                    break;
                case 2:
                    hql += " and (isArchived = :archived and isHistory = :history)";
                    break;
                default:
                    break;
            }
            hql += " order by daysnum";
            Query q = session.createQuery(hql);
            q.setString("p", Main.getClient().getName());
            q.setLong("start", start);
            q.setLong("end", end);
            q.setBoolean("deleted", false);
            // Parameters are bound with the same cases as the HQL above, so every named parameter
            // in the query string gets a value and none is bound that the string lacks.
            switch (archiveState) {
                case 1:
                    q.setBoolean("archived", true);
                    q.setBoolean("history", true);
                    break;
                case 2:
                    q.setBoolean("archived", false);
                    q.setBoolean("history", false);
                    break;
                default:
                    break;
            }

            return q.list();
        } catch (HibernateException e) {
            // The error is only logged, and control falls through to return null.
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
        return null;
    }

    private void initLayout() {
        JPanel north = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // The constraints object is reused for both panels, so the row 0 and relative column
        // settings carry over to the south panel.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        // The label takes all spare width and is anchored east, which pushes the label and the
        // combo to the right edge.
        gbc.weightx = 1;
        north.add(new JLabel(getStr("work.combo.view")), gbc);
        gbc.weightx = 0;
        north.add(cmbView, gbc);

        JPanel south = new JPanel(new GridBagLayout());

        gbc.anchor = GridBagConstraints.WEST;
        south.add(btnNew, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        // The archive button takes the spare width and is anchored east, so it and the delete
        // button sit at the right while the new button stays at the left.
        gbc.weightx = 1;
        south.add(btnArchive, gbc);
        gbc.weightx = 0;
        south.add(btnDelete, gbc);

        JScrollPane center = new JScrollPane(tblListing);

        setLayout(new BorderLayout());
        add(north, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    public void dateChanged() {
        new NotesReloadWorker(this).start();
    }

    private String getStr(String s) {
        return Main.getBundle().getString(s);
    }

    private void initComponents() {
        btnNew = new JButton(getStr("work.button.new"));
        btnArchive = new JToggleButton(getStr("work.button.archive"));
        btnDelete = new JButton(getStr("work.button.delete"));

        cmbView = new JComboBox();
        cmbView.addItem(getStr("viewtype.records.all"));
        cmbView.addItem(getStr("viewtype.records.archived"));
        cmbView.addItem(getStr("viewtype.records.non-archived"));

        // The model is wrapped by the sorter, and the sorter is attached to the header so that
        // clicking a column header sorts the view without reordering the model.
        model = new TModel();
        sorter = new TableSorter(model);
        tblListing = new JTable(sorter);
        sorter.setTableHeader(tblListing.getTableHeader());
        tblListing.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // getColumnClass reports String for every column, so this renderer draws every cell and is
        // given the model to look up each row's note.
        tblListing.setDefaultRenderer(String.class, new ArchiveCellRenderer(model));

        tblListing.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tblListing.setRowSelectionAllowed(true);
        tblListing.setColumnSelectionAllowed(false);

        TableColumn col = tblListing.getColumnModel().getColumn(0);

        col.setPreferredWidth(col.getPreferredWidth());
        // The date column is capped at its preferred width so that resizing widens only the other
        // columns.
        col.setMaxWidth(col.getPreferredWidth());
    }

    /**
     * Holds the displayed notes in a list that setList replaces as a whole; rows are indexed in
     * model order, not sorter order.
     */
    class TModel extends BaseObjectTableModel {
        private ArrayList list = new ArrayList();
        private String[] columnNames = {
                getStr("notes.table.column.date"),
                getStr("notes.table.column.title"),
                getStr("notes.table.column.text")
        };

        public BaseObject getObjectAt(int row) {
            if (row < 0 || row >= list.size()) {
                return null;
            }
            return (BaseObject) list.get(row);
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * A null list clears the rows. An ArrayList is kept by reference, and any other list is
         * copied. Listeners are told the whole table changed in each case.
         */
        public void setList(List l) {
            if (l == null) {
                list.clear();
            } else if (l instanceof ArrayList) {
                list = (ArrayList) l;
            } else {
                list = new ArrayList(l);
            }
            fireTableDataChanged();
        }

        /**
         * All columns are strings.
         */
        public Class getColumnClass(int col) {
            return String.class;
        }

        public int getRowCount() {
            return list.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public Object getValueAt(int row, int col) {
            NotesDBAC20 note = (NotesDBAC20) list.get(row);
            switch (col) {
                case 0:
                    // Converts the note's day number to a date with Main.calculateDate and formats
                    // it with df.
                    return df.format(Main.calculateDate(note.getDaysNum().longValue()));
                case 1:
                    return note.getTitle();
                case 2:
                    return note.getNoteTxt();
                default:
                    return null;
            }
        }
    }
}
