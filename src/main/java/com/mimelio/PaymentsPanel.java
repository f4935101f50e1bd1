/*
 * Shows the current client's payments for the selected day range in a sortable table, and lets the
 * user add, edit, archive and soft-delete them. Every load goes through reloadData, which builds a
 * Hibernate query from the view combo and Main's selected days. Loads run in a SwingWorker, and
 * each worker's finished step hands the list to TModel.setList. Writes open their own session and
 * transaction and call Main.databaseUpdated after commit, and most then reload. Table row indexes
 * pass through the TableSorter before reaching the model, because the sorted view order can differ
 * from the list order.
 */
package com.mimelio;

import com.mimelio.data.BaseObject;
import com.mimelio.data.PaymentsDBAC20;
import com.mimelio.panels.EditPaymentDialog;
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
import java.text.DateFormat;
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

public class PaymentsPanel extends AbstractLogPanel {

	private static final Logger _log = Logger.getLogger(PaymentsPanel.class);

	private JButton btnNew;

	private JButton btnDelete;

	private JToggleButton btnArchive;
	
	private JComboBox cmbView;
	
	private TModel model;
	
	private JTable tblListing;
	private TableSorter sorter;
	
	/**
	 * Labels split from the comma-separated payment.method bundle string; a payment's method
	 * number indexes into this array for column 3.
	 */
	private String[] paymentMethods;
	
	/**
	 * Created on the first add or edit and reused afterwards, so both paths read the close state
	 * and current item from the same instance.
	 */
	private EditPaymentDialog editDialog;
	
	/**
	 * Components must exist before layout and listeners touch them; the first load starts only
	 * after all three steps.
	 */
	public PaymentsPanel(){
		initComponents();
		layoutComponents();
		initListeners();
		new SwingWorker(){
			public Object construct(){
				return reloadData();
			}
			
			public void finished(){
				List list = (List)get();
				if(list != null)
					model.setList(list);
			}
		}.start();
	}
	
	private void initListeners(){
		cmbView.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				new SwingWorker(){
					public Object construct(){
						return reloadData();
					}
					
					public void finished(){
						model.setList((List)get());
					}
				}.start();
			}
		});
		tblListing.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				// The view row is mapped to a model row first. getObjectAt returns null for any
				// index outside the list, so an out-of-range row leaves the archive toggle as it
				// was.
				BaseObject bo = model.getObjectAt(sorter.modelIndex(tblListing.getSelectedRow()));
				if(bo == null)
					return;
				// Mirrors the selected row's archive flag in the toggle, so the next click flips
				// it from that state.
				btnArchive.setSelected(bo.isIsArchived());
			}
		});
		tblListing.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent event){
				// A double click opens the selected payment for editing.
				if(event.getClickCount() == 2)
					selectRow();
			}
		});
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
		// Any shared database-change notification triggers a fresh load; preference changes are
		// ignored here.
		Main.addChangeListener(new ChangeListener(){
			public void databaseUpdated(){
				new SwingWorker(){
					public Object construct(){
						return reloadData();
					}
					public void finished(){
						model.setList((List)get());
					}
				}.start();
			}
			public void preferencesChanged(){}
		});
	}
	
	/**
	 * Sets the archive flag of every selected row to the toggle's state. Swing flips a
	 * JToggleButton before firing its action, so a click that turns it on archives all selected
	 * rows.
	 */
	public void archiveItem(){
		if(tblListing.getSelectedRow() == -1)
			return;
		new SwingWorker(){
			public Object construct(){
				Session session = null;
				try{
					session = Main.getSessionFactory().openSession();
					Transaction t = session.beginTransaction();
					// All selected rows are updated in one transaction. On a HibernateException
					// the worker returns null, which setList ignores, so the table keeps its old
					// rows.
					int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
					for(int i=0;i<rows.length;i++){
						PaymentsDBAC20 s = model.getItem(rows[i]);
						s.setIsArchived(btnArchive.isSelected());
						s.setIsDirty(true);
						session.update(s);
					}
					t.commit();
					Main.databaseUpdated();
				}catch(HibernateException e){
					_log.error("Hibernate Error", e);
					return null;
				}finally{
					try{
						if(session != null)
							session.close();
					}catch(Throwable e){
						_log.error("Error closing session", e);
					}
				}
				return reloadData();
			}
			
			public void finished(){
				List list = (List)get();
				model.setList(list);
			}
		}.start();
	}
	
	private void selectRow(){
		if(tblListing.getSelectedRow() == -1)
			return;
		// The dialog is shown on the event thread, and the worker only saves.
		if(editDialog == null)
			editDialog = new EditPaymentDialog(Main.getParentReference(), paymentMethods);
		// Converts the view row to the model row, so the edited object is the one under the cursor
		// after sorting.
		int row = sorter.modelIndex(tblListing.getSelectedRow());
		final PaymentsDBAC20 s = model.getItem(row);
		s.setIsDirty(true);
		editDialog.setCurrentItem(s);
		editDialog.setVisible(true);
		SwingWorker sw = new SwingWorker(){
			public Object construct(){
				// Only OK writes to the database. Any other close leaves the row unsaved and
				// returns null.
				if(editDialog.getCloseState() == JOptionPane.OK_OPTION){
					Session session = null;
					try{
						session = Main.getSessionFactory().openSession();
						Transaction t = session.beginTransaction();
						session.saveOrUpdate(s);
						t.commit();
						Main.databaseUpdated();
						// Returning the saved object lets finished put it back into the model.
						return s;
					}catch(HibernateException e){
						JOptionPane.showMessageDialog(Main.getParentReference(), e, "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);
						_log.error("Hibernate Error", e);
					}finally{
						try{
							if(session != null)
								session.close();
						}catch(Throwable e){
							_log.error("Error closing session", e);
						}
					}
				}
				return null;
			}
			
			public void finished(){
				PaymentsDBAC20 s = (PaymentsDBAC20)get();
				// addItem skips objects the list already contains, so an edited row is not listed
				// twice; the call then refreshes the table.
				if(s != null)
					model.addItem(s);
			}
		};
		sw.start();
	}
	
	/**
	 * Deletion is soft: rows are flagged and updated, not removed, and vanish because reloadData
	 * only selects rows whose deleted flag is false.
	 */
	public void deleteItem(){
		if(tblListing.getSelectedRow() == -1)
			return;
		// Nothing happens unless the user answers Yes.
		int answer = JOptionPane.showConfirmDialog(this, Main.getBundle().getString("confirm.delete.msg"),
				Main.getBundle().getString("confirm.delete.title"), JOptionPane.YES_NO_OPTION);
		if(answer != JOptionPane.YES_OPTION)
			return;
		new SwingWorker(){
			public Object construct(){
				Session session = null;
				try{
					session = Main.getSessionFactory().openSession();
					Transaction t = session.beginTransaction();
					int[] rows = sorter.modelIndexes(tblListing.getSelectedRows());
					for(int i=0;i<rows.length;i++){
						PaymentsDBAC20 s = model.getItem(rows[i]);
						s.setIsDeleted(true);
						s.setIsDirty(true);
						session.update(s);
					}
					t.commit();
					Main.databaseUpdated();
				}catch(HibernateException e){
					_log.error("Hibernate Error", e);
					return null;
				}finally{
					try{
						if(session != null)
							session.close();
					}catch(Throwable e){
						_log.error("Error closing session", e);
					}
				}
				return reloadData();
			}
			
			public void finished(){
				List list = (List)get();
				model.setList(list);
			}
		}.start();
	}
	
	public void addItem(){
		if(editDialog == null)
			editDialog = new EditPaymentDialog(Main.getParentReference(), paymentMethods);
		// A null current item starts a new payment; after OK, getCurrentItem returns the object to
		// save.
		editDialog.setCurrentItem(null);
		editDialog.setVisible(true);
		SwingWorker sw = new SwingWorker(){
			public Object construct(){
				if(editDialog.getCloseState() == JOptionPane.OK_OPTION){
					PaymentsDBAC20 s = editDialog.getCurrentItem();
					s.setIsDirty(true);
					Session session = null;
					try{
						session = Main.getSessionFactory().openSession();
						Transaction t = session.beginTransaction();
						session.saveOrUpdate(s);
						t.commit();
						Main.databaseUpdated();
					}catch(HibernateException e){
						JOptionPane.showMessageDialog(Main.getParentReference(), e, "Error Writing to the Database", JOptionPane.ERROR_MESSAGE);
						_log.error("Hibernate Error", e);
					}finally{
						try{
							if(session != null)
								session.close();
						}catch(Throwable e){
							_log.error("Error closing session", e);
						}
					}
					// The reload runs even when the write failed, so the table shows what the
					// database holds.
					return reloadData();
				}
				return null;
			}
			
			public void finished(){
				List list = (List)get();
				if(list != null)
					model.setList(list);
				// After the reload, selects the first row at column 1.
				tblListing.changeSelection(0, 1, false, false);
			}
		};
		sw.start();
	}
	
	/**
	 * Reloads using Main's current day selection.
	 */
	public void dateChanged(){
		new SwingWorker(){
			public Object construct(){
				return reloadData();
			}
			
			public void finished(){
				model.setList((List)get());
			}
		}.start();
	}
		
	private List reloadData(){
		// Maps the combo text to a filter: 0 shows all rows, 1 archived or history rows, 2 rows
		// that are neither. The value stays 0 if the text matches none of the three labels.
		int archiveState = 0;
		if(cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.all")))
			archiveState = 0;
		else if(cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.archived")))
			archiveState = 1;
		if(cmbView.getSelectedItem().toString().equals(getStr("viewtype.records.non-archived")))
			archiveState = 2;
		long start = Main.getSelectedDaysNum().longValue();
		long end = Main.getLastSelectedDaysNum();
		// The range may be picked backwards; start 120 and end 100 become a query over 100 to 120.
		if(start > end){
			long temp = end;
			end = start;
			start = temp;
		}
		Session session = null;
		try{
			session = Main.getSessionFactory().openSession();
			// Rows are limited to the current client's name, the inclusive day range and undeleted
			// records.
			String hql = "from PaymentsDBAC20 where pun = :p and daysnum >= :start and daysnum <= :end and isdeleted = :deleted";
			switch(archiveState){
			case 1:
				// Archived view: a row matches if either flag is set.
				hql += " and (isArchived = :archived or isHistory = :history)";
				break;
			case 2:
				// Non-archived view: both flags must equal the bound value, false.
				hql += " and (isArchived = :archived and isHistory = :history)";
				break;
			}
			hql += " order by daysnum";
			Query q = session.createQuery(hql);
			q.setString("p", Main.getClient().getName());
			q.setLong("start", start);
			q.setLong("end", end);
			// Binds only the parameters that the matching clause above added; the all view binds
			// neither.
			switch(archiveState){
			case 1:
				q.setBoolean("archived", true);
				q.setBoolean("history", true);
				break;
			case 2:
				q.setBoolean("archived", false);
				q.setBoolean("history", false);
			}
			q.setBoolean("deleted", false);
			// A HibernateException returns null, which the callers' setList ignores.
			return q.list();
		}catch(HibernateException e){
			_log.error("Hibernate Error", e);
			return null;
		}finally{
			try{
				if(session != null)
					session.close();
			}catch(Throwable e){
				_log.error("Error closing session", e);
			}
		}
	}
	
	private void layoutComponents(){
		JPanel north = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		// The label's weight takes up the spare width, so the label and combo sit at the right
		// edge.
		gbc.weightx = 1;
		north.add(new JLabel(getStr("work.combo.view")), gbc);
		gbc.weightx = 0;
		north.add(cmbView, gbc);
		JPanel south = new JPanel(new GridBagLayout());
		gbc.anchor = GridBagConstraints.WEST;
		south.add(btnNew, gbc);
		gbc.anchor = GridBagConstraints.EAST;
		// The archive button's weight fills the gap, so New stays at the left while Archive and
		// Delete sit at the right.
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
	
	private String getStr(String s){
		return Main.getBundle().getString(s);
	}
	
	private void initComponents(){
		// The order of these entries must match the stored method numbers, since column 3 looks
		// labels up by index.
		paymentMethods = getStr("payment.method").split(",");
		btnNew = new JButton(getStr("measure.button.new"));
		btnArchive = new JToggleButton(getStr("work.button.archive"));
		btnDelete = new JButton(getStr("work.button.delete"));
		cmbView = new JComboBox();
		cmbView.addItem(getStr("viewtype.records.all"));
		cmbView.addItem(getStr("viewtype.records.archived"));
		cmbView.addItem(getStr("viewtype.records.non-archived"));
		model = new TModel();
		// The table shows the sorter, not the model. Sorting by header click changes only the view
		// order, so all row lookups go through modelIndex or modelIndexes.
		sorter = new TableSorter(model);
		tblListing = new JTable(sorter);
		sorter.setTableHeader(tblListing.getTableHeader());
		tblListing.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The renderer gets the model, not the sorter, for every cell.
		tblListing.setDefaultRenderer(Object.class, new ArchiveCellRenderer(model));
		tblListing.setRowSelectionAllowed(true);
		tblListing.setColumnSelectionAllowed(false);
	}
	
	/**
	 * List-backed table model that formats payments for display and holds the rows the panel's
	 * actions read and change.
	 */
	class TModel extends BaseObjectTableModel{
		
		/**
		 * Formats dates in the default locale's short style; the currency format below also uses
		 * the default locale.
		 */
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		
		private ArrayList payments = new ArrayList();
		
		private String[] columns = {
				getStr("payment.column.date.label"),
				getStr("payment.column.amount.label"),
				getStr("payment.column.sessions.label"),
				getStr("payment.column.method.label"),
				getStr("paymnet.column.anote.label")
		};
		
		private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

		public BaseObject getObjectAt(int row){
			if(row >= 0 && row < payments.size())
				return (BaseObject)payments.get(row);
			else
				return null;
		}
		
		public int getRowCount(){
			return payments.size();
		}
		
		public void setList(List list){
			// A null list, from a failed query, leaves the table as it is.
			if(list == null)
				return;
			// An ArrayList is kept as the same object, not copied; other lists are copied into a
			// new ArrayList.
			if(list instanceof ArrayList)
				payments = (ArrayList)list;
			else
				payments = new ArrayList(list);
			fireTableDataChanged();
		}
		
		public int getColumnCount(){
			return columns.length;
		}
		
		public void addItem(PaymentsDBAC20 p){
			// Appends only if the list does not already contain the object, and always fires a
			// full data change.
			if(!payments.contains(p))
				payments.add(p);
			fireTableDataChanged();
		}
		
		public String getColumnName(int col){
			return columns[col];
		}
		
		public PaymentsDBAC20 getItem(int row){
			// Unlike getObjectAt, this does no range check, so callers must pass a valid model
			// index.
			return (PaymentsDBAC20)payments.get(row);
		}
		
		public Object getValueAt(int row, int col){
			PaymentsDBAC20 p = (PaymentsDBAC20)payments.get(row);
			if(p == null)
				return null;
			switch(col){
			case 0:
				// The stored day number is turned into a Date by Main.calculateDate before
				// formatting.
				return df.format(Main.calculateDate(p.getDaysNum().longValue()));
			case 1:
				double d;
				// A null or empty amount shows as zero currency; otherwise the text must parse as
				// a double, so "12.5" shows as 12.5 in the locale's currency format.
				if(p.getAmount() == null || p.getAmount().length() == 0)
					d = 0.0;
				else
					d = Double.parseDouble(p.getAmount());
				return currencyFormat.format(d);
			case 2:
				return p.getSessions();
			case 3:
				// The method number picks a label by position; with three labels, method 2 shows
				// the third one.
				return paymentMethods[p.getMethod().intValue()];
			case 4:
				return p.getaNote();
			default:
				return null;
			}
		}
	}
}
