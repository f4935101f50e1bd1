/*
 * Swing tab that lists, creates, edits, archives and deletes WEWorkDB records whose pun matches
 * the current client name and whose daysnum falls in the calendar's selected range. The
 * constructor builds the widgets, lays them out, wires the listeners and runs a first query on the
 * calling thread. Later reloads run reloadData() in a SwingWorker's construct() and hand the list
 * to the table model in finished(). Each write opens its own Hibernate session and transaction,
 * then calls Main.databaseUpdated(). That call makes this panel's own change listener reload as
 * well.
 */
package com.mimelio;

import com.mimelio.data.BaseObject;
import com.mimelio.data.WEWorkDB;
import com.mimelio.panels.EditHealthDialog;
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

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

/**
 * LogPanel drives this panel through dateChanged, addItem, archiveItem and deleteItem, alongside
 * the panel's own buttons.
 */
public class HealthPanel extends AbstractLogPanel {
  private static final Logger log = Logger.getLogger( HealthPanel.class );
  private JButton btnNew;
  private JButton btnDelete;
  private JToggleButton btnArchive;
  private JComboBox cmbView;
  /**
   * The JTable shows the sorter, not this model, so view row indexes must go through
   * sorter.modelIndex(es) before they index the model.
   */
  private TModel model;
  private JTable tblListing;
  private TableSorter sorter;
  /**
   * Created lazily on first use and reused. A database update sets it back to null, so the next
   * add or edit builds a fresh dialog.
   */
  private EditHealthDialog editDialog;

  public HealthPanel() {
    // Order matters: the listeners need the components, and loadData needs the model.
    initComponents();
    layoutComponents();
    initListeners();
    // Unlike reloadData, this first load ignores the view combo and filters only on the deleted
    // flag.
    loadData();
  }

  private void initListeners() {
    // Changing the view filter re-queries in the background with the new archive state.
    cmbView.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent evt ) {
        SwingWorker sw = new SwingWorker() {
          public Object construct() {
            return reloadData();
          }

          public void finished() {
            model.setList( (List) get() );
          }
        };
        sw.start();
      }
    } );

    tblListing.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
      public void valueChanged( ListSelectionEvent e ) {
        // The toggle mirrors the archive flag of the selected row. getObjectAt gives null for an
        // index outside the list, and then the toggle is left unchanged.
        BaseObject bo = model.getObjectAt( sorter.modelIndex(tblListing.getSelectedRow()) );
        if (bo == null) { return; }
        btnArchive.setSelected( bo.isIsArchived() );
      }
    }
    );

    tblListing.addMouseListener( new MouseAdapter() {
      public void mouseClicked( MouseEvent event ) {
        if (event.getClickCount() == 2) {
          selectRow();
        }
      }
    } );

    btnNew.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent evt ) {
        addItem();
      }
    } );

    btnArchive.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent evt ) {
        archiveItem();
      }
    } );

    btnDelete.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent evt ) {
        deleteItem();
      }
    } );

    // Any database change, from this panel or another, discards the cached dialog and reloads the
    // list.
    Main.addChangeListener( new ChangeListener() {
      public void databaseUpdated() {
        editDialog = null;
        SwingWorker sw = new SwingWorker() {
          public Object construct() {
            return reloadData();
          }

          public void finished() {
            model.setList( (List) get() );
          }
        };
        sw.start();
      }

      public void preferencesChanged() {
      }
    } );
  }

  private void loadData() {
    // The bounds are swapped when given in reverse. A selected day of 120 with a last day of 100
    // queries 100 to 120 inclusive.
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
      String hql = "from WEWorkDB where pun = :p and " +
          "daysnum >= :start and daysnum <= :end and isDeleted = :del " +
          "order by daysnum";
      Query q = session.createQuery( hql );
      q.setString( "p", Main.getClient().getName() );
      q.setLong( "start", start );
      q.setLong( "end", end );
      q.setBoolean( "del", false );
      model.setList( q.list() );
    } catch (HibernateException e) {
      log.error( "Hibernate Error", e );
    } finally {
      try {
        // Closing in finally releases the session on both paths. A failure to close is only
        // logged.
        if (session != null) session.close();
      } catch (Throwable e) {
        log.error( "Error closing session", e );
      }
    }
  }

  public void archiveItem() {
    // With no row selected the action does nothing.
    if (tblListing.getSelectedRow() == -1) return;

    SwingWorker sw = new SwingWorker() {
      public Object construct() {
        Session session = null;
        try {
          session = Main.getSessionFactory().openSession();
          Transaction t = session.beginTransaction();
          // Selected view rows are mapped to model rows, because the sorter may have reordered the
          // table.
          int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
          for (int i = 0; i < rows.length; i++) {
            WEWorkDB s = model.getItem( rows[i] );
            // Every selected row takes the toggle's current state. The click has already flipped
            // it before the action fires, so the button acts as archive or unarchive.
            s.setIsArchived( btnArchive.isSelected() );
            s.setIsDirty( true );
            session.update( s );
          }
          t.commit();
        } catch (HibernateException e) {
          log.error( "Hibernate Error", e );
          // Returning null makes setList keep the current rows, but finished() still calls
          // Main.databaseUpdated().
          return null;
        } finally {
          try {
            if (session != null) session.close();
          } catch (Throwable e) {
            log.error( "Error closing session", e );
          }
        }

        // The reload opens its own session after the write session has been closed.
        return reloadData();
      }

      public void finished() {
        List l = (List) get();
        model.setList( l );
        Main.databaseUpdated();
      }
    };
    sw.start();
  }

  private void selectRow() {
    if (tblListing.getSelectedRow() == -1) return;
    if (editDialog == null) {
      editDialog = new EditHealthDialog( Main.getParentReference() );
    }

    int row = sorter.modelIndex(tblListing.getSelectedRow());
    WEWorkDB s = model.getItem( row );
    // The row is flagged dirty before the dialog opens, whatever the dialog's outcome.
    s.setIsDirty( true );
    editDialog.setCurrentItem( s );
    // The worker below reads the dialog's close state only after this call returns.
    editDialog.setVisible( true );

    SwingWorker sw = new SwingWorker() {
      public Object construct() {
        // Only an OK close saves. Any other close state returns null, and nothing is added.
        if (editDialog.getCloseState() == JOptionPane.OK_OPTION) {
          WEWorkDB s = editDialog.getCurrentItem();
          Session session = null;
          try {
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            session.saveOrUpdate( s );
            t.commit();
            return s;
          } catch (HibernateException e) {
            // A failed save shows the error to the user and falls through to return null.
            JOptionPane.showMessageDialog( Main.getParentReference(),
                e, "Error Writing to the Database",
                JOptionPane.ERROR_MESSAGE );
            log.error( "Hibernate Error", e );
          } finally {
            try {
              if (session != null) session.close();
            } catch (Throwable e) {
              log.error( "Error closing session", e );
            }
          }
        }

        return null;
      }

      public void finished() {
        WEWorkDB s = (WEWorkDB) get();
        if (s != null) {
          // addItem skips an object already in the list, so an edited row is not duplicated.
          model.addItem( s );
        }
        // Called even when the dialog was cancelled or the save failed.
        Main.databaseUpdated();
      }
    };
    sw.start();
  }

  public void deleteItem() {
    if (tblListing.getSelectedRow() == -1) return;

    int answer = JOptionPane.showConfirmDialog(
        this, Main.getBundle().getString( "confirm.delete.msg" ),
        Main.getBundle().getString( "confirm.delete.title" ),
        JOptionPane.YES_NO_OPTION );

    // Any answer but Yes, including closing the dialog, cancels the delete.
    if (answer != JOptionPane.YES_OPTION) return;

    SwingWorker sw = new SwingWorker() {
      public Object construct() {
        Session session = null;
        try {
          session = Main.getSessionFactory().openSession();
          Transaction t = session.beginTransaction();
          int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
          for (int i = 0; i < rows.length; i++) {
            WEWorkDB s = model.getItem( rows[i] );
            // The delete is soft: the row stays in the database with isDeleted set, and the
            // reload's deleted = false filter hides it.
            s.setIsDeleted( true );
            s.setIsDirty( true );
            session.update( s );
          }
          t.commit();
        } catch (HibernateException e) {
          log.error( "Hibernate Error", e );
          return null;
        } finally {
          try {
            if (session != null) session.close();
          } catch (Throwable e) {
            log.error( "Error closing session", e );
          }
        }

        return reloadData();
      }

      public void finished() {
        List l = (List) get();
        model.setList( l );
        Main.databaseUpdated();
      }
    };
    sw.start();
  }

  public void addItem() {
    if (editDialog == null) {
      editDialog = new EditHealthDialog( Main.getParentReference() );
    }

    // A null current item is passed here. The object saved is whatever getCurrentItem returns
    // after an OK close.
    editDialog.setCurrentItem( null );
    editDialog.setVisible( true );

    SwingWorker sw = new SwingWorker() {
      public Object construct() {
        if (editDialog.getCloseState() == JOptionPane.OK_OPTION) {
          WEWorkDB s = editDialog.getCurrentItem();
          // A new item is flagged dirty only once it has been accepted.
          s.setIsDirty( true );
          Session session = null;
          try {
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            session.saveOrUpdate( s );
            t.commit();
            return s;
          } catch (HibernateException e) {
            JOptionPane.showMessageDialog( Main.getParentReference(),
                e, "Error Writing to the Database",
                JOptionPane.ERROR_MESSAGE );
            log.error( "Hibernate Error", e );
          } finally {
            try {
              if (session != null) session.close();
            } catch (Throwable e) {
              log.error( "Error closing session", e );
            }
          }
        }

        return null;
      }

      public void finished() {
        WEWorkDB s = (WEWorkDB) get();
        if (s != null) {
          model.addItem( s );
        }
        Main.databaseUpdated();
      }
    };
    sw.start();
  }

  /**
   * LogPanel calls this when the calendar selection changes, and the list is re-queried for the
   * new range.
   */
  public void dateChanged() {
    SwingWorker sw = new SwingWorker() {
      public Object construct() {
        return reloadData();
      }

      public void finished() {
        model.setList( (List) get() );
      }
    };
    sw.start();
  }

  private List reloadData() {
    // The combo's display text is compared with the bundle strings: "all" gives 0 (no archive
    // clause), "archived" gives 1, "non-archived" gives 2. Any other text stays at 0.
    int archiveState = 0;
    if (cmbView.getSelectedItem().toString().equals( getStr( "viewtype.records.all" ) )) {
      archiveState = 0;
    } else if (cmbView.getSelectedItem().toString().equals( getStr( "viewtype.records.archived" ) )) {
      archiveState = 1;
    }

    if (cmbView.getSelectedItem().toString().equals( getStr( "viewtype.records.non-archived" ) )) {
      archiveState = 2;
    }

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
      String hql = "from WEWorkDB where pun = :p and " +
          "daysnum >= :start and daysnum <= :end and isdeleted = :deleted";
      switch (archiveState) {
        case 1:
          // The archived view matches rows flagged either archived or history. The non-archived
          // view requires both flags false, so a history-only row shows only under "all" and
          // "archived".
          hql += " and (isArchived = :archived or isHistory = :history)";
          break;
        case 2:
          hql += " and (isArchived = :archived and isHistory = :history)";
          break;
        default:
      }
      hql += " order by daysnum";
      Query q = session.createQuery( hql );
      q.setString( "p", Main.getClient().getName() );
      q.setLong( "start", start );
      q.setLong( "end", end );

      // Parameters are bound in the same switch, so each name set matches a clause appended above.
      switch (archiveState) {
        case 1:
          q.setBoolean( "archived", true );
          q.setBoolean( "history", true );
          break;
        case 2:
          q.setBoolean( "archived", false );
          q.setBoolean( "history", false );
          break;
        default:
      }
      q.setBoolean( "deleted", false );
      return q.list();
    } catch (HibernateException e) {
      log.error( "Hibernate Error", e );
      // Null on failure, which the model's setList ignores, leaving the table as it was.
      return null;
    } finally {
      try {
        if (session != null) session.close();
      } catch (Throwable e) {
        log.error( "Error closing session", e );
      }
    }
  }

  private void layoutComponents() {
    JPanel north = new JPanel( new GridBagLayout() );
    GridBagConstraints gbc = new GridBagConstraints();
    // RELATIVE places each added component to the right of the one before, on row 0.
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    // The label's cell takes all spare width and is anchored east, so the label and the combo sit
    // at the right edge.
    gbc.weightx = 1;
    north.add( new JLabel( getStr( "work.combo.view" ) ), gbc );
    gbc.weightx = 0;
    north.add( cmbView, gbc );

    JPanel south = new JPanel( new GridBagLayout() );
    // The same constraints are reused. New stays at the left, and the Archive cell takes the spare
    // width anchored east, so Archive and Delete group at the right.
    gbc.anchor = GridBagConstraints.WEST;
    south.add( btnNew, gbc );
    gbc.anchor = GridBagConstraints.EAST;
    gbc.weightx = 1;
    south.add( btnArchive, gbc );
    gbc.weightx = 0;
    south.add( btnDelete, gbc );

    JScrollPane center = new JScrollPane( tblListing );
    this.setLayout( new BorderLayout() );
    this.add( north, BorderLayout.NORTH );
    this.add( center, BorderLayout.CENTER );
    this.add( south, BorderLayout.SOUTH );
  }

  private String getStr( String s ) {
    return Main.getBundle().getString( s );
  }

  private void initComponents() {
    btnNew = new JButton( getStr( "measure.button.new" ) );
    btnArchive = new JToggleButton( getStr( "work.button.archive" ) );
    btnDelete = new JButton( getStr( "work.button.delete" ) );

    cmbView = new JComboBox();
    //combo items
    cmbView.addItem( getStr( "viewtype.records.all" ) );
    cmbView.addItem( getStr( "viewtype.records.archived" ) );
    cmbView.addItem( getStr( "viewtype.records.non-archived" ) );

    //init table & model
    model = new TModel();
    sorter = new TableSorter( model );
    tblListing = new JTable( sorter );
    sorter.setTableHeader( tblListing.getTableHeader() );
    tblListing.setDefaultRenderer( Object.class, new ArchiveCellRenderer( model ) );
    // Multiple selection lets archive and delete act on several rows in one transaction.
    tblListing.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
    tblListing.setRowSelectionAllowed( true );
    tblListing.setColumnSelectionAllowed( false );
  }

  /**
   * Table model over a list of WEWorkDB records, with column titles read from the bundle when it
   * is created.
   */
  class TModel extends BaseObjectTableModel {
    private ArrayList list = new ArrayList();
    private String[] columns;

    public BaseObject getObjectAt( int row ) {
      // Out-of-range rows give null here, while getItem lets the list throw.
      if (row < 0 || row >= list.size()) return null;
      return (BaseObject) list.get( row );
    }

    public TModel() {
      columns = new String[]{
          Main.getBundle().getString( "health.table.column.date" ),
          Main.getBundle().getString( "health.table.column.weight" ),
          Main.getBundle().getString( "health.table.column.cholesterol" ),
          Main.getBundle().getString( "health.table.column.bp" ),
          Main.getBundle().getString( "health.table.column.hr" ),
          Main.getBundle().getString( "health.table.column.v02max" ),
          Main.getBundle().getString( "health.table.column.bmi" ),
          Main.getBundle().getString( "health.table.column.bfp" )
      };
    }

    public void setList( List l ) {
      // A null list, from a failed query, leaves the table as it is.
      if (l == null) return;
      // An ArrayList is adopted as is rather than copied, so the model and the caller share it.
      // Any other List is copied.
      if (l instanceof ArrayList) list = (ArrayList) l;
      else list = new ArrayList( l );
      fireTableDataChanged();
    }

    public void addItem( WEWorkDB w ) {
      // contains uses equals, so whether an edited record counts as present depends on WEWorkDB's
      // equals.
      if (!list.contains( w )) list.add( w );
      fireTableDataChanged();
    }

    public WEWorkDB getItem( int row ) {
      return (WEWorkDB) list.get( row );
    }

    public String getColumnName( int i ) {
      return columns[i];
    }

    public int getRowCount() {
      return list.size();
    }

    public int getColumnCount() {
      return columns.length;
    }

    public boolean isCellEditable( int row, int col ) {
      return false;
    }

    /**
     * Missing numeric parts show as 0.
     */
    public Object getValueAt( int row, int col ) {
      WEWorkDB w = (WEWorkDB) list.get( row );
      switch (col) {
        case 0: //date
          return df.format( Main.calculateDate( w.getDaysNum().longValue() ) );
        case 1: //weight
          return w.getWeight() == null ? "0" : w.getWeight().toString();
        case 2: //cholesterol
          int ldl = w.getCholesterolLDL() == null ? 0 : w.getCholesterolLDL().intValue();
          int hdl = w.getCholesterolHDL() == null ? 0 : w.getCholesterolHDL().intValue();
          // Shows the sum of LDL and HDL. LDL 130 with no HDL shows "130".
          return String.valueOf( ldl + hdl );
        case 3: //blood pressure
          String bpd = w.getBpDias() == null ? "0" : w.getBpDias().toString();
          String sys = w.getBpSyst() == null ? "0" : w.getBpSyst().toString();
          // Diastolic comes first, for example "80 / 120".
          return bpd + " / " + sys;
        case 4: //hr
          String rhr = w.getRestingHR() == null ? "0" : w.getRestingHR().toString();
          String mhr = w.getMaxHR() == null ? "0" : w.getMaxHR().toString();
          return rhr + " / " + mhr;
        case 5: //v02max
          // VO2max and BMI are returned as stored, so they can be null, unlike the columns with
          // defaults.
          return w.getVo2Max();
        case 6: //bmi
          return w.getBmi();
        case 7: //bfp
          String bfp = w.getBfPercent() == null ? "0" : w.getBfPercent().toString();
          return bfp + "%";
      }

      // Any column past 7 yields null.
      return null;
    }
  }
}
