/*
 * Shows the exercise items of one routine in a sortable table, with one combo for choosing the
 * routine and another for filtering by archive state. loadData fills the routine combo, and
 * reloadData fetches the items of the selected routine for the chosen view. Each action event from
 * either combo drops the cached edit dialog and starts a ReloadWorker. Each write (adding,
 * renaming and deleting routines, and adding, editing, archiving and deleting items) runs in a
 * SwingWorker. That worker opens its own Hibernate session and transaction in construct, then
 * updates the combo or the TModel in finished. Deletes only set the isDeleted and isDirty flags,
 * and the queries in loadData and reloadData filter those rows out.
 */
package com.mimelio;

import com.mimelio.data.BaseObject;
import com.mimelio.data.RoutineItemDB;
import com.mimelio.data.RoutineTypeDB;
import com.mimelio.panels.EditRoutineItemDialog;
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
import java.util.Collection;
import java.util.Iterator;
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

public class RoutinePanel extends AbstractLogPanel{
    /**
     * Package-visible so the routine workers in this package log through the same logger.
     */
    static final Logger log = Logger.getLogger(RoutinePanel.class);

    private JButton btnNew;
	private JButton btnDelete;
	private JButton btnAddRoutine;
	private JButton btnDeleteRoutine;
	private JButton btnRename;
	private JToggleButton btnArchive;
	private JComboBox cmbView;
	/**
	 * Package-visible, like model, because AddRoutineWorker and RenameRoutineWorker update them
	 * from finished.
	 */
	JComboBox cmbRoutine;

	private JTable tblListing;
	/**
	 * The JTable's model is this sorter, so a selected view row must go through sorter.modelIndex
	 * before it indexes TModel; using the raw row would pick the wrong item once a column is
	 * sorted.
	 */
	private TableSorter sorter;
	TModel model;

    /**
     * initComponents must run first because layout and listeners use the components it creates;
     * loadData runs after initListeners so that selecting the first routine reaches comboListener
     * and fills the table.
     */
    public RoutinePanel() {
        initComponents();
        layoutComponents();
        initListeners();
        loadData();
    }

    public void dateChanged(){
        // this routine is independent of the date set by the user
    }
    
    /**
     * Looks up a user-visible string in the application bundle; the same keys fill cmbView and are
     * compared again in reloadData.
     */
    final String getStr (String key){
        return Main.getBundle().getString(key);
    }

    /**
     * Soft-deletes the selected routine, and the items whose pun equals its name, in one
     * transaction. finished removes the routine from the combo only when construct returned it, so
     * after a HibernateException the combo is unchanged.
     */
    private void deleteRoutine() {
        new SwingWorker(){
            public Object construct() {
                RoutineTypeDB o = (RoutineTypeDB)cmbRoutine.getSelectedItem();
                Session session = null;

                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();
                    // The row is flagged rather than removed, so loadData's isDeleted filter hides
                    // the routine from then on.
                    o.setIsDeleted(true);
                    o.setIsDirty(true);
                    session.update(o);

                    // mark every item of this routine as deleted too
                    Query q = session.createQuery("from RoutineItemDB where pun = :pun");
                    q.setString("pun", o.getName());
                    // Each matching item is flagged the same way, so reloadData's isdeleted filter
                    // drops them as well.
                    Iterator i = q.list().iterator();
                    while (i.hasNext()){
                        BaseObject bo = (BaseObject)i.next();
                        bo.setIsDeleted(true);
                        bo.setIsDirty(true);
                        session.update(bo);
                    }

                    t.commit();
                    return o;
                } catch (HibernateException e){
                    log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null)
                            session.close();
                    } catch (Throwable e){
                        log.error("Error closing session", e);
                    }
                }
            }
            public void finished(){
                if (get() != null){
                    cmbRoutine.removeItem(get());
                    // Selecting the first remaining routine reloads the table for it through
                    // comboListener.
                    if (cmbRoutine.getItemCount() > 0)
                        cmbRoutine.setSelectedIndex(0);
                }
            }
        }.start();
    }
    
    private void initListeners(){

        // Shared by both combos. Any routine or view change drops the cached edit dialog, so the
        // next edit builds a fresh one, and reloads the table in the background.
        ActionListener comboListener = new ActionListener(){
            public void actionPerformed(ActionEvent event){
                editDialog = null;
                new ReloadWorker(RoutinePanel.this).start();
            }
        };
        
        btnRename.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                // With no routine selected there is nothing to rename, and the worker would
                // otherwise receive null.
                if (cmbRoutine.getSelectedItem() == null)
                    return;
                final String s = JOptionPane.showInputDialog(Main.getParentReference(), getStr("routine.renameroutine.text"));
                // A cancelled input dialog returns null and leaves everything unchanged; an empty
                // string still goes through as the new name.
                if (s == null)
                    return;
                // The cached edit dialog is dropped here too, as on any routine change.
                editDialog = null;
                final RoutineTypeDB rt = (RoutineTypeDB)cmbRoutine.getSelectedItem();
                new RenameRoutineWorker(RoutinePanel.this, rt, s).start();
            }
        });
        
        btnDeleteRoutine.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                if (cmbRoutine.getSelectedItem() == null)
                    return;
                // The prompt is the bundle text followed by the routine's toString. Only YES
                // deletes; NO, CANCEL or closing the dialog does nothing.
                int answer = JOptionPane.showConfirmDialog(Main.getParentReference(), getStr("routine.deleteroutine.text") + " " + cmbRoutine.getSelectedItem());
                
                if (answer == JOptionPane.YES_OPTION){
                    log.debug("Deleting routine");
                    deleteRoutine();
                }
            }
        });
        
        btnAddRoutine.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                String s = JOptionPane.showInputDialog(Main.getParentReference(), getStr("routine.addroutine.text"));
                
                if (s == null)
                    return;
                
                // Names longer than 35 characters are cut to their first 35, so a 40-character
                // entry keeps characters 0 to 34.
                if (s.length() > 35)
                    s = s.substring(0, 35);
                
                new AddRoutineWorker(RoutinePanel.this, s).start();
            }
        });
        
        cmbRoutine.addActionListener(comboListener);
        cmbView.addActionListener(comboListener);
    
        btnNew.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                addItem();
            }
        });
        
        
        btnArchive.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                archiveItem();
            }
        });
        
        btnDelete.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                deleteItem();
            }
        });
        
        // Keeps the archive toggle showing the archived flag of the first selected item, so
        // pressing it applies the opposite flag. A null from getObjectAt, for a row outside the
        // list, leaves the toggle alone.
        tblListing.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                BaseObject bo =	model.getObjectAt(sorter.modelIndex(tblListing.getSelectedRow()));
                if (bo == null)
                    return;
                btnArchive.setSelected(bo.isIsArchived());
            }
        });
    
        tblListing.addMouseListener(new MouseAdapter(){
            // Only a double click opens the editor for the selected row.
            public void mouseClicked(MouseEvent event){
                if (event.getClickCount() == 2)
                    selectItem();
            }
        });
    
        // Registers with Main so that a database update refills the routine combo through a
        // background worker; preferencesChanged needs no action here.
        Main.addChangeListener(new ChangeListener(){
            public void databaseUpdated() {
                // The cached edit dialog is dropped so its routine and type lists are rebuilt.
                editDialog = null;
                // run a background worker
                new LoadDataWorker(RoutinePanel.this).start();
            }
            public void preferencesChanged(){
            }
        });
    }

    /**
     * Soft-deletes the first selected row, then replaces the table with reloadData's result. A
     * HibernateException returns null, which setList turns into an empty table.
     */
    public void deleteItem(){
        if (tblListing.getSelectedRow() == -1)
            return;

        new SwingWorker(){
            public Object construct() {
                // The row is read in construct, so it is whichever row is selected when the worker
                // runs, mapped through the sorter to the model.
                RoutineItemDB s = model.getItem(sorter.modelIndex(tblListing.getSelectedRow()));
                s.setIsDeleted(true);
                s.setIsDirty(true);

                Session session = null;

                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();
                    session.update(s);
                    t.commit();
                } catch (HibernateException e) {
                    log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null)
                            session.close();
                    } catch (Throwable e) {
                        log.warn("Error closing session", e);
                    }
                }

                return reloadData();
            }
            public void finished(){
                List l = (List)get();
                model.setList(l);
            }
        }.start();
    }

    /**
     * Applies the archive toggle's current state to every selected row in one transaction, then
     * shows the reloaded list; as in deleteItem, a null result empties the table.
     */
    public void archiveItem(){
        if (tblListing.getSelectedRow() == -1)
            return;
    
        new SwingWorker(){
            public Object construct() {
                Session session = null;
    
                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();
                    
                    // modelIndexes converts all selected view rows at once, so sorting does not
                    // change which items get archived.
                    int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
                    for (int i=0;i<rows.length;i++){
                        RoutineItemDB s = model.getItem(rows[i]);
                        // The toggle has already changed state when its action runs, so isSelected
                        // is the new value; with the current view filter, an item can drop out of
                        // the table after the reload.
                        s.setIsArchived(btnArchive.isSelected());
                        s.setIsDirty(true);
                        session.update(s);
                    }
                    
                    t.commit();
                } catch (HibernateException e) {
                    log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null)
                            session.close();
                    } catch (Throwable e) {
                        log.warn("Error closing session", e);
                    }
                }
    
                return reloadData();
            }
            public void finished(){
                List l = (List)get();
                model.setList(l);
            }
        }.start();
    }

    /**
     * Created on first use and reused by selectItem and addItem. It is set to null on routine,
     * view and database changes, so the next edit creates a new one.
     */
    private EditRoutineItemDialog editDialog;

    /**
     * Edits the selected item in the dialog and saves it on OK. getCloseState is read right after
     * setVisible, so the code relies on setVisible returning only once the dialog is closed.
     */
    private void selectItem(){
        if (editDialog == null)
            editDialog = new EditRoutineItemDialog(Main.getParentReference());
    
        // select the highlighted item
        int row = sorter.modelIndex(tblListing.getSelectedRow());

        RoutineItemDB s = model.getItem(row);
    
        // set this to dirty just so it gets updated
        s.setIsDirty(true);

        editDialog.setCurrentItem(s);

        editDialog.setVisible(true);

        // Any close state other than OK returns before a worker starts, so nothing is written.
        if (editDialog.getCloseState() != JOptionPane.OK_OPTION)
            return;

        SwingWorker sw = new SwingWorker(){
            public Object construct() {
                RoutineItemDB s = editDialog.getCurrentItem();
                Session session = null;

                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();
                    // On a HibernateException the exception is shown in an error dialog and null
                    // is returned, so finished adds nothing.
                    session.saveOrUpdate(s);
                    t.commit();

                    return s;
                } catch (HibernateException e) {
                    JOptionPane.showMessageDialog(Main.getParentReference(), e, "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);
                    log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null)
                            session.close();
                    } catch (Throwable e) {
                        log.warn("Error closing session", e);
                    }
                }
            }
            public void finished(){
                // TModel.addItem appends only an item the list does not already contain by equals,
                // and refreshes the table either way.
                RoutineItemDB s = (RoutineItemDB)get();
                if (s != null)
                    model.addItem(s);
            }
        };
        sw.start();
    }
    
    
    /**
     * Opens the dialog with no current item for a new entry; on OK it saves the dialog's item and
     * appends it to the table.
     */
    public void addItem(){
        if (editDialog == null)
            editDialog = new EditRoutineItemDialog(Main.getParentReference());
    
        editDialog.setCurrentItem(null);
        
        editDialog.setVisible(true);
        
        if (editDialog.getCloseState() != JOptionPane.OK_OPTION)
            return;
    
        SwingWorker sw = new SwingWorker(){
            public Object construct() {
                RoutineItemDB s = editDialog.getCurrentItem();
                // isDirty is set before saving so the stored row is marked as changed.
                s.setIsDirty(true);
                
                Session session = null;
    
                try {
                    session = Main.getSessionFactory().openSession();
                    Transaction t = session.beginTransaction();
                    session.saveOrUpdate(s);
                    t.commit();
    
                    return s;
                } catch (HibernateException e) {
                    JOptionPane.showMessageDialog(Main.getParentReference(), e, "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);
                    log.error("Hibernate Error", e);
                    return null;
                } finally {
                    try {
                        if (session != null)
                            session.close();
                    } catch (Throwable e) {
                        log.warn("Error closing session", e);
                    }
                }
            }
            public void finished(){
                RoutineItemDB s = (RoutineItemDB)get();
                if (s != null)
                    model.addItem(s);
            }
        };
        sw.start();
    }
    
    private void layoutComponents(){
        // top-panel
        JPanel north = new JPanel(new GridBagLayout());
        
        // One GridBagConstraints object is reused for every cell, so each anchor and weightx set
        // here carries over to the following adds until it is changed.
        GridBagConstraints gbc = new GridBagConstraints();
        // RELATIVE gridx with a fixed gridy lays the components out left to right in a single row.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        north.add(new JLabel(getStr("work.combo.routine")), gbc);
        north.add(cmbRoutine);
        gbc.anchor = GridBagConstraints.EAST;
        // The view label takes all the spare width and is anchored east, which pushes it and
        // cmbView to the right edge; weightx then goes back to 0 so cmbView keeps its preferred
        // size.
        gbc.weightx = 1;
        north.add(new JLabel(getStr("work.combo.view")), gbc);
        gbc.weightx = 0;
        north.add(cmbView, gbc);
        
        // bottom-panel
        JPanel south = new JPanel(new GridBagLayout());
        // Anchor WEST applies to btnNew and the three routine buttons, and weightx is still 0 from
        // the north row.
        gbc.anchor = GridBagConstraints.WEST;
        south.add(btnNew, gbc);

        // add the routine buttons
        south.add(btnAddRoutine, gbc);
        south.add(btnDeleteRoutine, gbc);
        south.add(btnRename, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        // As in the north row, the archive toggle absorbs the spare width and anchors east,
        // keeping it and btnDelete at the right.
        gbc.weightx = 1;
        south.add(btnArchive, gbc);
        gbc.weightx = 0;
        south.add(btnDelete, gbc);


        // center 
        JScrollPane center = new JScrollPane(tblListing);
        
        setLayout(new BorderLayout());
        add(north, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }
    private void initComponents(){
        btnNew = new JButton(getStr("routine.button.new"));

        btnArchive = new JToggleButton(getStr("work.button.archive"));
        btnDelete = new JButton(getStr("work.button.delete"));
        
        btnAddRoutine = new JButton(getStr("routine.button.add"));
        btnDeleteRoutine = new JButton(getStr("routine.button.delete"));
        btnRename = new JButton(getStr("routine.button.rename"));
        
        cmbRoutine = new JComboBox();
        cmbView = new JComboBox();
        
        // reloadData recognises only these three labels. The first one added, all records, becomes
        // the initial selection.
        cmbView.addItem(getStr("viewtype.records.all"));
        cmbView.addItem(getStr("viewtype.records.archived"));
        cmbView.addItem(getStr("viewtype.records.non-archived"));

        model = new TModel();
        sorter = new TableSorter(model);

        // The JTable sees only the sorter, which wraps TModel, and the sorter is also given the
        // table header.
        tblListing = new JTable(sorter);
        sorter.setTableHeader(tblListing.getTableHeader());
        tblListing.setDefaultRenderer(Object.class, new ArchiveCellRenderer(model));
        // Several intervals can be selected. archiveItem acts on all of them, while deleteItem and
        // selectItem use only getSelectedRow, the first selected row.
        tblListing.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tblListing.setRowSelectionAllowed(true);
        tblListing.setColumnSelectionAllowed(false);
    }
    
    /**
     * Refills cmbRoutine with the current HotSync user's non-deleted routines and selects the
     * first; it opens no transaction because it only reads.
     */
    final void loadData(){
        Session session = null;
    
        // Clearing first stops repeated calls, such as those from LoadDataWorker, from listing a
        // routine twice.
        cmbRoutine.removeAllItems();
        try {
            session = Main.getSessionFactory().openSession();
            Query q = session.createQuery("from RoutineTypeDB where hotSyncUser = :u and isDeleted = :d");
            q.setString("u", Main.getHotSyncUser());
            q.setBoolean("d", false);
    
    
            Collection l = q.list();
    
            Iterator i = l.iterator();
            while (i.hasNext()){
                cmbRoutine.addItem(i.next());
            }
    
            // With no routines nothing is selected, and reloadData returns null for that case.
            if (!l.isEmpty())
                cmbRoutine.setSelectedIndex(0);
        } catch (HibernateException e){
            // On failure the error is only logged, and the combo keeps whatever items were added
            // before the exception.
            log.error("Hibernate Error", e);
        } finally {
            try {
                if (session != null)
                    session.close();
            } catch (Throwable e){
                log.warn("Error closing session", e);
            }
        }
    
    }
    
    /**
     * Returns the non-deleted items of the selected routine, filtered by the view combo, or null
     * when no routine is selected or the query fails. Its callers here are the construct steps of
     * the item workers and the rename worker.
     */
    final List reloadData(){
        // The view is matched by comparing the combo's text with the bundle labels: all gives 0,
        // archived 1 and non-archived 2, and text that matches none of them keeps the default 0.
        int archiveState = 0;
    
        if (cmbRoutine.getSelectedIndex() < 0)
            return null;
    
        if (cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.all")))
            archiveState = 0;
        else if (cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.archived")))
            archiveState = 1;
    
        if (cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.non-archived")))
            archiveState = 2;
    
        Session session = null;
    
        try {
            session = Main.getSessionFactory().openSession();
            
            // Example: with the archived view and a routine whose text is Legs, the query ends up
            // as isdeleted = false and pun = Legs and (isArchived = true or isHistory = true).
            String hql = "from RoutineItemDB where isdeleted = :del and pun = :p";
            
            switch (archiveState) {
                case 0:
                    // don't change the search string for all records
                    break;
                case 1:
                    // The archived view keeps rows with either flag true.
                    hql += " and (isArchived = :archived or isHistory = :history)";
                    break;
                case 2:
                    // The non-archived view needs both flags false.
                    hql += " and (isArchived = :archived and isHistory = :history)";
                    break;
            }
            
            Query q = session.createQuery(hql);    
    
            q.setString("p", cmbRoutine.getSelectedItem().toString());
            
            // Parameters are bound in the same case that added them to the HQL; binding archived
            // or history for state 0 would name parameters the query does not have.
            switch (archiveState) {
                case 0:
                    // not another thing set for all records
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
            
            q.setBoolean("del", false);
    
            return q.list();
    
        } catch (HibernateException e){
            log.error("Hibernate Error", e);
            return null;
        } finally {
            try {
                if (session != null)
                    session.close();
            } catch (Throwable e){
                log.warn("Error closing session", e);
            }
        }
    
    }

    /**
     * Table model over a plain ArrayList of RoutineItemDB. Row numbers here are model indexes, so
     * callers convert view rows through the sorter first.
     */
    class TModel extends BaseObjectTableModel {
        ArrayList list = new ArrayList();
        
        /**
         * Four column headings read from the bundle when the model is built; getValueAt's cases
         * follow the same order.
         */
        private String[] columns = new String[] {
                getStr("routine.table.column.exercise"),
                getStr("routine.table.column.weight"),
                getStr("routine.table.column.reps"),
                getStr("routine.table.column.sets")
        };
            
        /**
         * Out-of-range rows, including negative ones, give null instead of throwing, and the
         * selection listener checks for that null.
         */
        public BaseObject getObjectAt(int row) {
            if (row < 0 || row >= list.size())
                return null;
            
            return (BaseObject)list.get(row);
        }
        
        /**
         * Unlike getObjectAt there is no bounds check here, so an invalid row throws
         * IndexOutOfBoundsException.
         */
        public RoutineItemDB getItem(int row){
            return (RoutineItemDB)list.get(row);
        }

        /**
         * Appends only when no equal item is present, so saving an item that is already listed
         * does not duplicate its row; the table is told to refresh in both cases.
         */
        public void addItem(RoutineItemDB s){
            if (!list.contains(s))
                list.add(s);
    
            fireTableDataChanged();
        }
    
        /**
         * null clears the table, an ArrayList is kept as given without a copy, and any other List
         * is copied into a new ArrayList.
         */
        public void setList(List l) {
            if (l == null) {
                list = new ArrayList();
            } else if (l instanceof ArrayList) {
                list = (ArrayList)l;
            } else
                list = new ArrayList(l);
    
            fireTableDataChanged();
        }

        public String getColumnName(int i) {
            return columns[i];
        }
        public int getRowCount() {
            return list.size();
        }
        public int getColumnCount() {
            return columns.length;
        }

        /**
         * Column 0 gives the name, 1 the weight, 2 the reps and 3 the sets; any other column gives
         * null.
         */
        public Object getValueAt(int row, int col) {
            RoutineItemDB s = (RoutineItemDB)list.get(row);
            switch (col){
                case 0: return s.getName();
                case 1: return s.getWeight();
                case 2: return s.getReps();
                case 3: return s.getSets();
            }
            return null;
        }
    }
}
