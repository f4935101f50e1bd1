/*
 * Shows the current client's SRWorkDB records in a sortable table, filtered by a day range, an
 * exercise type and an archive view, and lets the user add, edit, complete, archive and delete
 * records or apply a saved routine. Database work for these actions runs in a SwingWorker:
 * construct() opens its own Hibernate session, writes, commits and closes, and usually returns a
 * new result from reloadData(), which finished() hands to the TModel. Row numbers taken from the
 * JTable go through the TableSorter to become model rows before TModel is read. After writes the
 * panel calls Main.databaseUpdated(), and it also registers a listener whose databaseUpdated()
 * drops the cached edit dialog and reloads the type combo and the list. The constructor builds
 * components before filling the combo, laying out and wiring listeners, because each later step
 * uses fields set by the earlier ones.
 */
package com.mimelio;

import com.mimelio.data.BaseObject;
import com.mimelio.data.RoutineItemDB;
import com.mimelio.data.RoutineTypeDB;
import com.mimelio.data.SRCatDB;
import com.mimelio.data.SRWorkDB;
import com.mimelio.panels.EditSRDialog;
import com.mimelio.util.ArchiveCellRenderer;
import com.mimelio.util.BaseObjectTableModel;
import com.mimelio.util.SwingWorker;
import com.mimelio.util.TableSorter;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
 * Overrides dateChanged() from AbstractLogPanel to fetch the list again for the new day range.
 */
public class SRWorkoutPanel extends AbstractLogPanel
{
    private static final Logger	log                   = Logger.getLogger(SRWorkoutPanel.class);
    private JButton					btnNew;
    private JButton					btnApply;
    private JButton					btnDelete;
    /**
     * Toggle with two jobs: the selection listener sets it to match the selected row's archived
     * flag, and archiveItem() writes its current state to every selected row, so the one button
     * both archives and unarchives.
     */
    private JToggleButton				btnArchive;
    /**
     * Holds three localized strings; reloadData() compares the selected text against the same
     * bundle strings to choose the archive filter.
     */
    private JComboBox				cmbView;
    /**
     * The first entry is always the localized "all" string and the rest are SRCatDB objects;
     * reloadData() filters by exercise only when the selection is an SRCatDB.
     */
    private JComboBox				cmbType;
    private TModel					model;
    /**
     * The table shows the sorter, not the model directly, so its row numbers are view positions
     * that must be mapped back before use as model indexes.
     */
    JTable						    tblListing;
    TableSorter					    sorter;
    /**
     * Created on first use by addItem() or selectRow() and reused after that; the database-change
     * listener sets it to null so the next use builds a fresh dialog.
     */
    private EditSRDialog				editDialog;

    public SRWorkoutPanel()
    {
        super();
        // Must come first: loadSRCatDB() fills cmbType, and initLayout() and initListeners() use
        // the components built here.
        initComponents();
        // Runs on the calling thread and queries the database before the panel is shown.
        loadSRCatDB();
        initLayout();
        initListeners();

        // The first load runs off the event thread. cmbView already has its first item ("all")
        // selected, because a JComboBox selects the first item added to it, so reloadData() starts
        // with no archive filter.
        new SwingWorker()
        {
            @Override
            public Object construct()
            {
                return reloadData();
            }

            @Override
            public void finished()
            {
                // get() is null when the query failed; setList() treats null as an empty list.
                List l = (List) get();
                model.setList(l);
            }
        }.start();
    }

    public void addItem()
    {
        // The dialog is built lazily and kept, so its window is reused across later adds and
        // edits.
        if (editDialog == null)
        {
            editDialog = new EditSRDialog(Main.getParentReference());
        }

        // A null current item makes the dialog start blank for a new record.
        editDialog.setCurrentItem(null);
        editDialog.setVisible(true);
        // The close state is read right after setVisible() returns; anything other than OK
        // abandons the add without touching the database.
        if (editDialog.getCloseState() != JOptionPane.OK_OPTION)
        {
            return;
        }

        SwingWorker sw = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // The record is taken from the dialog inside the worker, after the dialog has
                // closed.
                SRWorkDB s = editDialog.getCurrentItem();
                s.setIsDirty(true);

                Session session = null;

                try
                {
                    session = Main.getSessionFactory().openSession();

                    Transaction t = session.beginTransaction();
                    session.save(s);

                    // The loop starts at 1 because the original was saved just above, so the total
                    // number of saved rows equals getSets(). For example, 3 sets saves the
                    // original plus 2 clones, while 0 or 1 saves only the original.
                    for (int i = 1; i < editDialog.getSets(); i++)
                    {
                        try
                        {
                            session.save(s.clone());
                        }
                        catch (CloneNotSupportedException e)
                        {
                            // A failed clone is logged and that set is skipped, while the rows
                            // already saved in the transaction are still committed.
                            log.error("Not possible in this situation", e);
                        }
                    }

                    t.commit();
                }
                catch (HibernateException e)
                {
                    // On a Hibernate error the transaction is not committed; the user sees the
                    // exception and it is logged, then the method falls through to reload.
                    JOptionPane.showMessageDialog(Main.getParentReference(), e,
                            "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);

                    log.error("Hibernate Error", e);
                }
                finally
                {
                    try
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    catch (Throwable e)
                    {
                        log.error("Error closing session", e);
                    }
                }

                // The list is reloaded even after a failure, so the table shows what the database
                // actually holds.
                return reloadData();
            }

            @Override
            public void finished()
            {
                List l = (List) get();

                // A null result from a failed reload leaves the current rows in place instead of
                // clearing them.
                if (l != null)
                {
                    model.setList(l);
                }

                // Selects view row 0 and column 1 (the date column), which puts the first row
                // under the cursor after the add.
                tblListing.changeSelection(0, 1, false, false);
                Main.databaseUpdated();
            }
        };

        sw.start();
    }

    /**
     * Flips the completed flag of the selected row and saves it. The change goes into the model at
     * once through TModel.completeItem(), which fires a row update, so the table shows the new
     * state even before the save finishes.
     */
    public void completeItem()
    {
        new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // The selection is read inside construct() and mapped from view to model order by
                // the sorter.
                int row = sorter.modelIndex(tblListing.getSelectedRow());
                SRWorkDB item = model.completeItem(row);
                item.setIsDirty(true);

                Session session = null;

                try
                {
                    session = Main.getSessionFactory().openSession();
                    Transaction trans = session.beginTransaction();

                    session.update(item);

                    trans.commit();
                }
                catch (HibernateException e)
                {
                    log.error("Hibernate Error", e);
                }
                finally
                {
                    try
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    catch (Throwable e)
                    {
                        log.error("Error closing session", e);
                    }
                }

                // Nothing is reloaded here; the model already holds the changed object, so
                // finished() only signals the update.
                return null;
            }

            @Override
            public void finished()
            {
                Main.databaseUpdated();
            }
        }.start();
    }

    /**
     * A soft delete: rows are marked as deleted and saved, not removed, and reloadData() excludes
     * them because it asks only for isdeleted false.
     */
    public void deleteItem()
    {
        // With no selection the method returns before asking for confirmation.
        if (tblListing.getSelectedRow() == -1)
        {
            return;
        }

        int answer = JOptionPane.showConfirmDialog(this, getStr("confirm.delete.msg"),
                getStr("confirm.delete.title"), JOptionPane.YES_NO_OPTION);

        if (answer != JOptionPane.YES_OPTION)
        {
            return;
        }

        new SwingWorker()
        {
            @Override
            public Object construct()
            {
                Session session = null;

                try
                {
                    session = Main.getSessionFactory().openSession();

                    Transaction t = session.beginTransaction();

                    // Every selected view row is mapped to its model row, so a multi-row selection
                    // is deleted in one transaction.
                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());

                    for (int i = 0; i < rows.length; i++)
                    {
                        SRWorkDB s = model.getRoutine(rows[i]);
                        s.setIsDeleted(true);
                        s.setIsDirty(true);
                        session.update(s);
                    }

                    t.commit();

                    Main.databaseUpdated();
                }
                catch (HibernateException e)
                {
                    log.error("Hibernate Error", e);

                    // On a Hibernate error null is returned and the reload is skipped; finished()
                    // then passes null to setList(), which leaves the table empty.
                    return null;
                }
                finally
                {
                    try
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    catch (Throwable e)
                    {
                        log.error("Error closing session", e);
                    }
                }

                return reloadData();
            }

            @Override
            public void finished()
            {
                List l = (List) get();

                // The selection moves up one row after the delete, so the row above the deleted
                // one is selected. For example, view row 3 becomes 2, while row 0 stays 0 because
                // the guard stops it from going to -1.
                int row = tblListing.getSelectedRow();

                if (row > 0)
                {
                    row--;
                }

                model.setList(l);
                tblListing.changeSelection(row, 1, false, false);
            }
        }.start();
    }

    /**
     * Writes the archive toggle's state to every selected row. The toggle's action listener fires
     * after its state has changed, so isSelected() already holds the new value.
     */
    public void archiveItem()
    {
        if (tblListing.getSelectedRow() == -1)
        {
            return;
        }

        new SwingWorker()
        {
            @Override
            public Object construct()
            {
                Session session = null;

                try
                {
                    session = Main.getSessionFactory().openSession();

                    Transaction t = session.beginTransaction();

                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());

                    for (int i = 0; i < rows.length; i++)
                    {
                        SRWorkDB s = model.getRoutine(rows[i]);
                        // The same boolean is applied to all selected rows, whatever each row's
                        // archived flag was before.
                        s.setIsArchived(btnArchive.isSelected());
                        s.setIsDirty(true);
                        session.update(s);
                    }

                    t.commit();

                    Main.databaseUpdated();
                }
                catch (HibernateException e)
                {
                    log.error("Hibernate Error", e);

                    // As in deleteItem(), a failure returns null and finished() ends up with an
                    // empty table.
                    return null;
                }
                finally
                {
                    try
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    catch (Throwable e)
                    {
                        log.error("Error closing session", e);
                    }
                }

                return reloadData();
            }

            @Override
            public void finished()
            {
                List l = (List) get();
                model.setList(l);
                // The selection goes back to the first row because the reloaded list may no longer
                // contain the archived rows under the current view filter.
                tblListing.changeSelection(0, 1, false, false);
            }
        }.start();
    }

    /**
     * Opens the edit dialog for the selected row and saves the result; double click and Enter both
     * reach this method.
     */
    final void selectRow()
    {
        if (editDialog == null)
        {
            editDialog = new EditSRDialog(Main.getParentReference());
        }

        // Converts the view row to a model row so the dialog edits the record shown under the
        // cursor even when the table is sorted.
        int row = sorter.modelIndex(tblListing.getSelectedRow());
        final SRWorkDB s = model.getRoutine(row);
        editDialog.setCurrentItem(s);
        editDialog.setVisible(true);
        // Cancelling the dialog returns before any worker starts, so nothing is written.
        if (editDialog.getCloseState() != JOptionPane.OK_OPTION)
        {
            return;
        }

        SwingWorker sw = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                SRWorkDB s = editDialog.getCurrentItem();

                Session session = null;

                try
                {
                    session = Main.getSessionFactory().openSession();

                    Transaction t = session.beginTransaction();

                    s.setIsDirty(true);
                    // saveOrUpdate() is used instead of update(), so an object the session does
                    // not see as persistent is inserted rather than rejected.
                    session.saveOrUpdate(s);
                    t.commit();

                    // Success returns the saved record and a failure falls through to return null;
                    // finished() uses that null to skip updating the model.
                    return s;
                }
                catch (HibernateException e)
                {
                    JOptionPane.showMessageDialog(Main.getParentReference(), e,
                            "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);

                    log.error("Hibernate Error", e);
                }
                finally
                {
                    try
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    catch (Throwable e)
                    {
                        log.error("Error closing session", e);
                    }
                }

                return null;
            }

            @Override
            public void finished()
            {
                SRWorkDB s = (SRWorkDB) get();

                int row = tblListing.getSelectedRow();

                if (s != null)
                {
                    // addRoutine() adds the record only when the list does not already contain it,
                    // so an edited existing row is not duplicated, and it fires a data change that
                    // repaints the edited values.
                    model.addRoutine(s);
                }

                // The view selection read before the model change is restored afterwards.
                tblListing.changeSelection(row, 1, false, false);
                Main.databaseUpdated();
            }
        };

        sw.start();
    }

    /**
     * Returns every non-deleted RoutineTypeDB for the apply prompt, or null when the query fails.
     */
    private RoutineTypeDB[] loadRoutines()
    {
        Session session = null;

        try
        {
            session = Main.getSessionFactory().openSession();

            Query q = session.createQuery("from RoutineTypeDB where isDeleted = :d");
            q.setBoolean("d", false);

            List l = q.list();

            RoutineTypeDB[] rt = new RoutineTypeDB[l.size()];
            // Passing a presized array makes toArray() fill that array and return it with the
            // right component type, so the cast to RoutineTypeDB[] holds.
            rt = (RoutineTypeDB[]) l.toArray(rt);

            return rt;
        }
        catch (HibernateException e)
        {
            log.error("Hibernate Error", e);

            return null;
        }
        finally
        {
            try
            {
                if (session != null)
                {
                    session.close();
                }
            }
            catch (Throwable e)
            {
                log.error("Error closing session", e);
            }
        }
    }

    /**
     * The routine prompt is shown on the event thread. The query and the saves run inside
     * construct(), and finished() only appends the returned rows.
     */
    private void applyRoutine()
    {
        // The routine types are read synchronously here, before the prompt is built, to fill the
        // combo.
        RoutineTypeDB[] routineList = loadRoutines();
        JComboBox routines = new JComboBox(routineList);

        JDatePicker dp = new JDatePicker();
        dp.setSelectedDate(Main.getSelectedDate());

        // showConfirmDialog() stacks the array entries vertically: a date label, the date picker,
        // a routine label and the routine combo.
        Object[] msg = { getStr("apply.routine.date"), dp,
                getStr("apply.routine.message"), routines, };
        int answer = JOptionPane.showConfirmDialog(Main.getParentReference(), msg,
                getStr("apply.routine.title"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        if (answer != JOptionPane.OK_OPTION)
        {
            return;
        }

        final RoutineTypeDB r = (RoutineTypeDB) routines.getSelectedItem();

        // The chosen date is turned into a day number and cast to int before the null check on the
        // routine, so the cancel path by an empty combo still does this conversion.
        final Integer dn = new Integer((int) Main.calculateDaysNum(dp.getSelectedDate()));

        // The routine is null when the combo had no entries, and nothing is applied.
        if (r == null)
        {
            return;
        }

        SwingWorker sw = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                Session session = null;

                try
                {
                    session = Main.getSessionFactory().openSession();

                    Transaction t = session.beginTransaction();

                    // Picks the routine's items whose pun equals the routine type's name and that
                    // are neither deleted nor archived.
                    Query q = session.createQuery("from RoutineItemDB where pun = :p and isDeleted = :d and isArchived = :a");
                    q.setString("p", r.getName());
                    q.setBoolean("d", false);
                    q.setBoolean("a", false);

                    ArrayList al = new ArrayList();
                    Iterator i = q.list().iterator();

                    while (i.hasNext())
                    {
                        RoutineItemDB itemDB = (RoutineItemDB) i.next();

                        // One SRWorkDB is produced for each set of the item. For example, an item
                        // with 3 sets adds three records for that exercise on the chosen day.
                        for (int j = 0; j < itemDB.getSets().intValue(); j++)
                        {
                            SRWorkDB s = itemDB.produceSRWorkDB();

                            // Copies pos1 and pos2 from the client's latest earlier record of the
                            // same exercise, so positions carry over between sessions;
                            // getPrevious() opens its own separate session for this.
                            SRWorkDB previous = getPrevious(s.getName());

                            if (previous != null)
                            {
                                s.setPos1(previous.getPos1());
                                s.setPos2(previous.getPos2());
                            }

                            // pun is set to the current client's name, which is the value
                            // reloadData() filters on, so the new rows belong to this client's
                            // list.
                            s.setPun(Main.getClient().getName());
                            s.setDaysNum(dn);

                            s.setIsDirty(true);

                            al.add(s);
                            session.save(s);
                        }
                    }

                    t.commit();

                    Main.databaseUpdated();

                    // The saved records are returned, and finished() appends them to the model
                    // instead of reloading from the database.
                    return al;
                }
                catch (HibernateException e)
                {
                    log.error("Hibernate Error", e);

                    return null;
                }
                finally
                {
                    try
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    catch (Throwable e)
                    {
                        log.error("Error closing session", e);
                    }
                }
            }

            @Override
            public void finished()
            {
                // get() is null when the write failed, and in that case nothing is appended.
                if (get() != null)
                {
                    model.addRoutines((ArrayList) get());
                }

                tblListing.changeSelection(0, 1, false, false);
            }
        };

        sw.start();
    }

    /**
     * Returns the record with this exercise name for the current client on its latest non-deleted
     * day, or null. If that day holds several matching rows (one per set), the first is taken.
     */
    private SRWorkDB getPrevious(String name)
    {
        Session session = null;

        try
        {
            session = Main.getSessionFactory().openSession();

            // The subquery finds the highest daysNum among matching rows, and the outer query
            // returns every row on that day; the :name, :d and :pun parameters are used in both
            // parts and bound once each.
            final String q = "from SRWorkDB sr where sr.name = :name and sr.isDeleted = :d and sr.pun = :pun and sr.daysNum = " +
                "(select max(temp.daysNum) from SRWorkDB temp where temp.name = :name and temp.isDeleted = :d and temp.pun = :pun)"; //NON-NLS
            Query query = session.createQuery(q);
            query.setString("name", name);
            query.setBoolean("d", false);
            query.setString("pun", Main.getClient().getName());

            List l = query.list();
            return l.isEmpty() ? null : (SRWorkDB) l.get(0);
        }
        catch (HibernateException e)
        {
            log.error("Hibernate Error", e);

            return null;
        }
        finally
        {
            try
            {
                if (session != null)
                {
                    session.close();
                }
            }
            catch (Throwable e)
            {
                log.error("Error closing session", e);
            }
        }
    }

    private void initListeners()
    {
        // Each time the panel is shown, the first row is selected and the table takes focus, so
        // the keyboard works at once.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent event)
            {
                tblListing.changeSelection(0, 1, false, false);
                tblListing.requestFocus();
            }
        });

        // Enter on the focused table opens the editor for the selected row, the same as a double
        // click.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        tblListing.getInputMap().put(ks, "editItem");
        tblListing.getActionMap().put("editItem", new AbstractAction()
        {
            public void actionPerformed(ActionEvent event)
            {
                // With no selection getSelectedRow() is -1 and the key does nothing.
                if (tblListing.getSelectedRow() >= 0)
                {
                    selectRow();
                }
            }
        });

        // One shared listener: a change in either the type combo or the view combo fetches the
        // list again with the new filters.
        ActionListener cmbListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                new SwingWorker()
                {
                    @Override
                    public Object construct()
                    {
                        return reloadData();
                    }

                    @Override
                    public void finished()
                    {
                        List l = (List) get();
                        model.setList(l);
                    }
                }.start();
            }
        };

        cmbType.addActionListener(cmbListener);
        cmbView.addActionListener(cmbListener);

        // Keeps the archive toggle matching the selected row. getObjectAt() returns null for any
        // index outside the list, and the listener then leaves the toggle unchanged.
        tblListing.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                BaseObject bo = model.getObjectAt(sorter.modelIndex(tblListing.getSelectedRow()));

                if (bo == null)
                {
                    return;
                }

                btnArchive.setSelected(bo.isIsArchived());
            }
        });

        tblListing.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                // Only the second click of a double click opens the editor; single clicks just
                // select.
                if (event.getClickCount() == 2)
                {
                    selectRow();
                }
            }
        });

        btnNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                addItem();
            }
        });

        btnApply.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                applyRoutine();
            }
        });

        btnArchive.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                archiveItem();
            }
        });

        btnDelete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                deleteItem();
            }
        });

        Main.addChangeListener(new ChangeListener()
        {
            public void databaseUpdated()
            {
                // The cached dialog is dropped so the next edit builds a new one against the
                // changed data.
                editDialog = null;
                new SwingWorker()
                {
                    @Override
                    public Object construct()
                    {
                        // The type combo is rebuilt before the list is reloaded, and rebuilding it
                        // resets the selection to "all".
                        loadSRCatDB();
                        return reloadData();
                    }

                    @Override
                    public void finished()
                    {
                        model.setList((List) get());
                    }
                }.start();
            }

            public void preferencesChanged()
            {
            }
        });
    }

    /**
     * Looks the key up in the application resource bundle; all labels, column names and view-combo
     * texts come from here.
     */
    private String getStr(String s)
    {
        return Main.getBundle().getString(s);
    }

    private void initComponents()
    {
        btnNew = new JButton(getStr("work.button.new"));
        btnApply = new JButton(getStr("work.button.apply"));
        btnArchive = new JToggleButton(getStr("work.button.archive"));
        btnDelete = new JButton(getStr("work.button.delete"));

        cmbView = new JComboBox();
        // The three view texts are added in a fixed order, and reloadData() matches them by text
        // against these same keys.
        cmbView.addItem(getStr("viewtype.records.all"));
        cmbView.addItem(getStr("viewtype.records.archived"));
        cmbView.addItem(getStr("viewtype.records.non-archived"));

        cmbType = new JComboBox();

        model = new TModel();

        sorter = new TableSorter(model);

        tblListing = new JTable(sorter);
        sorter.setTableHeader(tblListing.getTableHeader());
        // The model is passed to the renderer for String and Integer columns; column 0 is Boolean
        // and keeps JTable's default checkbox renderer.
        tblListing.setDefaultRenderer(String.class, new ArchiveCellRenderer(model));
        tblListing.setDefaultRenderer(Integer.class, new ArchiveCellRenderer(model));
        tblListing.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tblListing.setRowSelectionAllowed(true);
        tblListing.setColumnSelectionAllowed(false);

        // Column 0, the completed checkbox, is fixed at its minimum width and cannot be resized.
        TableColumn col = tblListing.getColumnModel().getColumn(0);
        col.setPreferredWidth(col.getMinWidth());
        col.setMaxWidth(col.getMinWidth());
        col.setResizable(false);
    }

    private void initLayout()
    {
        JPanel north = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // RELATIVE puts each added component in the next column of row 0.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        north.add(new JLabel(getStr("work.combo.type")), gbc);
        // Added with no constraints, so the combo gets default GridBagConstraints.
        north.add(cmbType);
        gbc.anchor = GridBagConstraints.EAST;
        // Weight 1.0 on the view label takes up the spare width, and with the east anchor this
        // pushes the view label and combo to the right edge; the weight is then set back to 0 so
        // the combo does not share the spare width.
        gbc.weightx = 1.0d;
        north.add(new JLabel(getStr("work.combo.view")), gbc);
        gbc.weightx = 0.0d;
        north.add(cmbView, gbc);

        JPanel south = new JPanel(new GridBagLayout());
        // The same constraints object is reused, so the south row also uses row 0 with RELATIVE
        // columns; New and Apply sit at the left.
        gbc.anchor = GridBagConstraints.WEST;
        south.add(btnNew, gbc);
        south.add(btnApply, gbc);

        // As in the north row, the weighted archive toggle takes the spare width and pushes
        // archive and delete to the right.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 1.0d;
        south.add(btnArchive, gbc);
        gbc.weightx = 0.0d;
        south.add(btnDelete, gbc);

        JScrollPane center = new JScrollPane(tblListing);

        setLayout(new BorderLayout());
        add(north, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    @Override
    public void dateChanged()
    {
        new SwingWorker()
        {
            @Override
            public Object construct()
            {
                return reloadData();
            }

            @Override
            public void finished()
            {
                List l = (List) get();
                model.setList(l);

                // Focus and selection are moved only when the panel is visible, so a date change
                // made while another panel is showing does not move focus here.
                if (isVisible())
                {
                    tblListing.requestFocus();
                    tblListing.changeSelection(0, 1, false, false);
                }
            }
        }.start();
    }

    /**
     * Rebuilds the exercise-type combo: the "all" entry first, then the SRCatDB rows of the
     * current hotsync user sorted by extype. When the query fails only "all" remains.
     */
    final void loadSRCatDB()
    {
        cmbType.removeAllItems();

        cmbType.addItem(getStr("work.exercise.all"));

        Session session = null;

        try
        {
            session = Main.getSessionFactory().openSession();

            Query q = session.createQuery("from SRCatDB where hotsyncuser = :hsu order by extype");
            log.debug("Hotsync user is " + Main.getHotSyncUser());
            q.setString("hsu", Main.getHotSyncUser());

            Iterator i = q.list().iterator();

            while (i.hasNext())
            {
                cmbType.addItem(i.next());
            }
        }
        catch (HibernateException e)
        {
            log.error("Hibernate Error", e);
        }
        finally
        {
            try
            {
                if (session != null)
                {
                    session.close();
                }
            }
            catch (Throwable e)
            {
                log.error("Error closing session", e);
            }
        }

        // Selecting index 0 resets the filter to "all" every time the combo is rebuilt.
        cmbType.setSelectedIndex(0);
    }

    private List reloadData()
    {
        // Archive filter: 0 shows every row, 1 shows archived or history rows, and 2 shows rows
        // that are neither. When the view text matches none of the three strings the value stays
        // 0.
        int archiveState = 0;

        if (cmbView.getSelectedItem().toString()
                .equals(getStr("viewtype.records.all")))
        {
            archiveState = 0;
        }
        else if (cmbView.getSelectedItem().toString()
                .equals(getStr("viewtype.records.archived")))
        {
            archiveState = 1;
        }

        if (cmbView.getSelectedItem().toString()
                .equals(getStr("viewtype.records.non-archived")))
        {
            archiveState = 2;
        }

        long start = Main.getSelectedDaysNum().longValue();
        long end = Main.getLastSelectedDaysNum();

        // The range is made ascending before querying. For example, start 120 and end 100 are
        // swapped and rows from day 100 to day 120 inclusive are fetched.
        if (start > end)
        {
            long temp = end;
            end = start;
            start = temp;
        }

        SRCatDB s = null;

        // Only an SRCatDB selection adds the exercise filter; the "all" string leaves s null.
        if (cmbType.getSelectedItem() instanceof SRCatDB)
        {
            s = (SRCatDB) cmbType.getSelectedItem();
        }

        Session session = null;

        try
        {
            session = Main.getSessionFactory().openSession();

            String hql =
                    "from SRWorkDB" + " where pun = :p and daysnum >= :start"
                            + " and daysnum <= :end and isdeleted = :deleted";

            if (s != null)
            {
                hql += " and name = :name";
            }

            switch (archiveState)
            {
                case 1:
                    // In the archived view a row qualifies when either flag is true, and in the
                    // non-archived view both flags must be false, so a history row counts as
                    // archived.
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

            // The parameters are bound under the same switch as the HQL fragments, so each named
            // parameter is bound only when its clause is present.
            switch (archiveState)
            {
                case 1:
                    q.setBoolean("archived", true);
                    q.setBoolean("history", true);

                    break;

                case 2:
                    q.setBoolean("archived", false);
                    q.setBoolean("history", false);

                    break;
            }

            if (s != null)
            {
                // The record's name is matched against the category's exType.
                q.setString("name", s.getExType());
            }

            q.setBoolean("deleted", false);

            return q.list();
        }
        catch (HibernateException e)
        {
            log.error("Hibernate Error", e);

            // A failed query returns null; the callers either clear the table or leave it
            // unchanged, depending on how they treat null.
            return null;
        }
        finally
        {
            try
            {
                if (session != null)
                {
                    session.close();
                }
            }
            catch (Throwable e)
            {
                log.error("Error closing session", e);
            }
        }
    }

    /**
     * Table model over a list of SRWorkDB. Only column 0, the completed flag, can be edited, and
     * editing it saves the record at once.
     */
    class TModel extends BaseObjectTableModel
    {
        /**
         * May be the very list given to setList(), not a copy, so later appends also change that
         * caller's list.
         */
        private ArrayList exercises = new ArrayList();

        /**
         * The order of these names must match the column numbers used in getColumnClass(),
         * getValueAt() and setValueAt().
         */
        private String[] columnNames = { getStr("srwork.table.column.completed"),
                getStr("srwork.table.column.date"), getStr("srwork.table.column.name"),
                getStr("srwork.table.column.weight"), getStr("srwork.table.column.reps"),
                getStr("srwork.table.column.pos1"), getStr("srwork.table.column.pos2"), };

        @Override
        public BaseObject getObjectAt(int row)
        {
            // Out-of-range rows, including -1 for no selection, give null instead of throwing.
            if ((row < 0) || (row >= exercises.size()))
            {
                return null;
            }

            return (BaseObject) exercises.get(row);
        }

        public SRWorkDB completeItem(int row)
        {
            // No bounds check here; the caller must pass a valid model row.
            SRWorkDB item = (SRWorkDB) exercises.get(row);
            item.setCompleted(!item.isCompleted());

            fireTableRowsUpdated(row, row);

            return item;
        }

        public void updateTable()
        {
            fireTableDataChanged();
        }

        public void setList(List l)
        {
            if (l == null)
            {
                exercises = new ArrayList();
            }
            else
            {
                // An ArrayList is taken as it is and any other List is copied, so exercises is
                // always an ArrayList that the add methods can append to.
                if (l instanceof ArrayList)
                {
                    exercises = (ArrayList) l;
                }
                else
                {
                    exercises = new ArrayList(l);
                }
            }

            fireTableDataChanged();
        }

        @Override
        public Class getColumnClass(int col)
        {
            // Boolean makes column 0 a checkbox, columns 1 and 2 are text, and 3 to 6 are numbers;
            // any other column gives null.
            switch (col)
            {
                case 0:
                    return Boolean.class;

                case 1:
                    return String.class;

                case 2:
                    return String.class;

                case 3:
                    return Integer.class;

                case 4:
                    return Integer.class;

                case 5:
                    return Integer.class;

                case 6:
                    return Integer.class;
            }

            return null;
        }

        public void addRoutine(SRWorkDB s)
        {
            // contains() relies on SRWorkDB.equals(), so whether an edited record counts as
            // already present depends on that method.
            if (!exercises.contains(s))
            {
                exercises.add(s);
            }

            fireTableDataChanged();
        }

        public void addRoutines(ArrayList al)
        {
            // Appends with no duplicate check.
            exercises.addAll(al);

            fireTableDataChanged();
        }

        public SRWorkDB getRoutine(int row)
        {
            return (SRWorkDB) exercises.get(row);
        }

        public int getRowCount()
        {
            return exercises.size();
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public String getColumnName(int i)
        {
            return columnNames[i];
        }

        public boolean isCellEditable(int row, int col)
        {
            switch (col)
            {
                case 0:
                    return true;

                default:
                    return false;
            }
        }

        public void setValueAt(Object o, int row, int col)
        {
            final SRWorkDB s = (SRWorkDB) exercises.get(row);

            switch (col)
            {
                case 0: // checkbox completed
                    // The checkbox value is stored on the record and marked dirty before the save,
                    // so the table shows the new state right away.
                    s.setCompleted((Boolean) o);
                    s.setIsDirty(true);

                    // The record is passed into the worker and read back with getPassedIn() inside
                    // construct().
                    new SwingWorker(s)
                    {
                        @Override
                        public Object construct()
                        {
                            Session session = null;
                            SRWorkDB s = (SRWorkDB) getPassedIn();

                            try
                            {
                                session = Main.getSessionFactory().openSession();

                                Transaction t = session.beginTransaction();
                                session.update(s);

                                // A failed update is only logged; the in-memory flag stays changed
                                // even though the database was not written.
                                t.commit();
                            }
                            catch (HibernateException e)
                            {
                                log.error("Hibernate Error", e);
                            }
                            finally
                            {
                                try
                                {
                                    if (session != null)
                                    {
                                        session.close();
                                    }
                                }
                                catch (Throwable e)
                                {
                                    log.error("Error closing session", e);
                                }
                            }

                            return null;
                        }

                        @Override
                        public void finished()
                        {
                            // The update signal is sent even when the save failed.
                            Main.databaseUpdated();
                        }
                    }.start();

                    break;

                default:
                    // Writes to any other column are logged and ignored.
                    log.error("Error trying to set a variable in column: " + col);

                    break;
            }
        }

        public Object getValueAt(int row, int col)
        {
            SRWorkDB s = (SRWorkDB) exercises.get(row);

            switch (col)
            {
                case 0: // checkbox completed
                    return s.isCompleted() ? Boolean.TRUE : Boolean.FALSE;

                case 1: // date

                    // getDaysNum() must be non-null here, because longValue() is called on it
                    // directly.
                    return df.format(Main.calculateDate(s.getDaysNum().longValue()));

                case 2: // Name of SR Item

                    return s.getName();

                case 3: // Weight

                    return s.getWeight();

                case 4: // reps

                    return s.getReps();

                case 5: // Pos1

                    return s.getPos1();

                case 6: // Pos2

                    return s.getPos2();
            }

            return null;
        }
    }
}
