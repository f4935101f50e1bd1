/*
 * A modal dialog for entering or editing one strength-record work entry (SRWorkDB). The
 * constructor fills the type combo with the current hotsync user's SRCatDB categories.
 * setCurrentItem then either clears the form for a new entry (null) or copies an existing entry
 * into the fields, and populateObject copies the fields back, creating the entry when none was
 * set. Choosing a type starts a background query for that exercise's most recent entry and fills
 * weight, reps and seat positions from it, but only while no current item is set. The datePicker
 * field and the save, cancel and parseInt helpers are inherited.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.SRCatDB;
import com.mimelio.data.SRWorkDB;
import com.mimelio.util.NumberDocument;
import com.mimelio.util.SwingWorker;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;

/**
 *	EditSRDialog gets the information for a single SRWorkDB entry.
 */

public class EditSRDialog extends AbstractEditDialog {
	private static final Logger _log = Logger.getLogger(EditSRDialog.class);

	private JComboBox cmbType;
	private JTextField txtWeight;
	private JTextField txtSets;
	private JTextField txtReps;
	private JTextField txtSeatPosition1;
	private JTextField txtSeatPosition2;
	private JButton btnSave;
	private JButton btnCancel;

	/**
	 * Null while a new entry is being entered. Non-null when an existing entry is being edited,
	 * and then prepopulate leaves the fields alone.
	 */
	private SRWorkDB currentItem;

	public EditSRDialog(JFrame parent) {
		super(parent,
			Main.getBundle().getString("editsrdialog.title"),
			true);
		setResizable(false);
		// Components must exist before layout, listeners and loadData use them. pack() comes last
		// so the size fits the filled combo.
		initComponents();
		layoutComponents();
		initListeners();
       	loadData();
		setTabOrder();
		pack();
	}
	
	private void setTabOrder() {
	}

	protected void initialFocus() {
	}
	
	/**
	 *	Returns the entered number of sets, or 1 if it cannot be parsed.
	 */
	public int getSets() {
		try {
			// Empty text also throws NumberFormatException, so a blank field gives 1. Sets are not
			// stored on currentItem, so callers read them here.
			return Integer.parseInt(txtSets.getText());
		} catch (NumberFormatException e) {
			_log.debug("Should not occur", e);
			return 1;
		}
	}
	
	/**
	 *	Load all the categories into a combobox (or equivalent)
	 */
	private void loadData() {
		Session session = null;
		try {
			session = Main.getSessionFactory().openSession();
			Query q = session.createQuery("from SRCatDB where hotsyncuser = :hsu order by extype");
			q.setString("hsu", Main.getHotSyncUser());
			// The TreeSet re-sorts by SRCatDB's own ordering and drops entries that compare equal.
			// If the query fails, no items are added and the combo stays empty.
			TreeSet set = new TreeSet(q.list());
			Iterator i = set.iterator();
			while (i.hasNext()) {
				cmbType.addItem(i.next());
			}
		} catch (HibernateException e) {
			_log.error("Hibernate Error", e);
		} finally {
			try {
				if (session != null) {
					session.close();	
				}
			} catch (Throwable e) {
				// A failed close is only logged at debug level, so it never hides the query
				// result.
				_log.debug("Failed to close session", e);
			}
		}
		
	}

	private void initListeners() {
		cmbType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				prepopulate();
			}
		});

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancel();
			}
		});

		// One listener is shared so that pressing Enter in any text field saves, the same as
		// clicking Save.
		ActionListener enterListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				save();
			}
		};

		btnSave.addActionListener(enterListener);
		txtWeight.addActionListener(enterListener);
		txtSets.addActionListener(enterListener);
		txtReps.addActionListener(enterListener);
		txtSeatPosition1.addActionListener(enterListener);
		txtSeatPosition2.addActionListener(enterListener);
	}

	/**
	 *	When someone selects a new category fill out the information for
	 *	the largest days_num entry, as a lot of the info will probably
	 *	be similar. Only a new record is prepopulated.
	 */
	protected void prepopulate() {
		// clearDisplay selects null, which fires this listener. The guard makes that a no-op.
		if (cmbType.getSelectedIndex() == -1 || cmbType.getSelectedItem() == null) {
			return;
		}
		// Load the information in the background with a swingworker.
		SwingWorker w = new SwingWorker() {
			public Object construct() {
				Session session = null;
				String name = cmbType.getSelectedItem().toString();
				try {
					session = Main.getSessionFactory().openSession();
					// The subquery finds the latest daysNum for this name, client and non-deleted
					// state, so only entries from the most recent day match. If several share that
					// day, the first one returned is used.
					Query q = session.createQuery(
						"from SRWorkDB sr where sr.name = :name "
						+ "and sr.isDeleted = :d "
						+ "and sr.pun = :pun "
						+ "and sr.daysNum = "
						+ "(select max(temp.daysNum) from SRWorkDB temp "
						+ "where temp.name = :name "
						+ "and temp.isDeleted = :d "
						+ "and temp.pun = :pun)");
					q.setString("name", name);
					q.setBoolean("d", false);
					q.setString("pun", Main.getClient().getName());
					List l = q.list();
					if (l.size() == 0) {
						return null;	
					} else {
						return l.get(0);	
					}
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
				return null;
			}
			
			public void finished() {
				// The query may finish after the user has loaded an existing entry. Checking
				// currentItem here keeps that entry's values from being overwritten.
				if (get() == null || currentItem != null) {
					return;
				} else {
					SRWorkDB s = (SRWorkDB)get();
					// A null weight or reps leaves the field's current text, while null seat
					// positions are shown as "0".
					if (s.getWeight() != null) {
						txtWeight.setText(s.getWeight().toString());	
					}
					if (s.getReps() != null) {
						txtReps.setText(s.getReps().toString());	
					}
					if (s.getPos1() != null) {
						txtSeatPosition1.setText(s.getPos1().toString());
					} else {
						txtSeatPosition1.setText("0");	
					}
					if (s.getPos2() != null) {
						txtSeatPosition2.setText(s.getPos2().toString());
					} else {
						txtSeatPosition2.setText("0");
					}
				}
			}
		};
		w.start();
	}

	public SRWorkDB getCurrentItem() {
		return currentItem;
	}

	protected void clearDisplay() {
		// Selecting null triggers prepopulate, which returns at once because nothing is selected.
		cmbType.setSelectedItem(null);
		datePicker.setSelectedDate(new Date());
		txtWeight.setText(null);
		txtReps.setText(null);
		txtSeatPosition1.setText(null);
		txtSeatPosition2.setText(null);
	}

	/**
	 *	Copies the displayed values into currentItem, creating it if needed.
	 */
	protected void populateObject() {
		Main.DEBUG = true;
		if (currentItem == null) {
			// Owner fields are set only when the entry is created, so an edited entry keeps its
			// original client and hotsync user.
			currentItem = new SRWorkDB();
			currentItem.setPun(Main.getClient().getName());
			currentItem.setHotSyncUser(Main.getHotSyncUser());
		}
		// The picked date is converted to a day count and narrowed to int for storage.
		// populateDisplay reverses this with Main.calculateDate.
		currentItem.setDaysNum(new Integer((int)Main.calculateDaysNum(datePicker.getSelectedDate())));
		currentItem.setPos1(parseInt(txtSeatPosition1));
		currentItem.setPos2(parseInt(txtSeatPosition2));
		currentItem.setReps(parseInt(txtReps));
		currentItem.setWeight(parseInt(txtWeight));
		// The stored name is the selected category's toString(). populateDisplay matches it back
		// against getExType().
		currentItem.setName(cmbType.getSelectedItem().toString());
		Main.DEBUG = false;
	}

	/**
	 *	This information assumes the current exercise number has been properly
	 *	filled out into currentItem.
	 */
	protected void populateDisplay() {
		// Sets are not kept on the entry, so editing always starts from 1.
		txtSets.setText("1");
		// This is a linear search for the category whose exType equals the entry's name. If none
		// matches, the combo selection is left unchanged. The selection change fires prepopulate,
		// but its result is ignored because currentItem is already set.
		for (int i = 0; i < cmbType.getItemCount(); i++) {
			SRCatDB s = (SRCatDB)cmbType.getItemAt(i);
			if (s.getExType().equals(currentItem.getName())) {
				cmbType.setSelectedIndex(i);
				break;
			}
		}
		// Requires currentItem and its daysNum to be non-null.
		datePicker.setSelectedDate(Main.calculateDate(currentItem.getDaysNum().longValue()));
		if (currentItem.getWeight() == null) {
			txtWeight.setText(null);
		} else {
			txtWeight.setText(currentItem.getWeight().toString());
		}
		if (currentItem.getReps() == null) {
			txtReps.setText(null);
		} else {
			txtReps.setText(currentItem.getReps().toString());
		}
		if (currentItem.getPos1() == null) {
			txtSeatPosition1.setText(null);
		} else {
			txtSeatPosition1.setText(currentItem.getPos1().toString());
		}
		if (currentItem.getPos2() == null) {
			txtSeatPosition2.setText(null);
		} else {
			txtSeatPosition2.setText(currentItem.getPos2().toString());
		}
	}

	public void setCurrentItem(SRWorkDB n) {
		currentItem = n;
		// Null means "new entry": the form is reset to today's date and empty fields.
		if (currentItem == null) {
			clearDisplay();
		} else {
			populateDisplay();		
		}
	}

	/**
	 *	Create all the primary components of the dialog.
	 */
	private void initComponents() {

		btnSave = new JButton(Main.getBundle().getString("save.button.label"));
		btnCancel = new JButton(Main.getBundle().getString("cancel.button.label"));

		// The "0" initial text comes before the column count, which sizes the field for 2
		// characters, or 3 for weight.
		txtReps = new JTextField(new NumberDocument(2), "0", 2);
		txtSets = new JTextField(new NumberDocument(2), "0", 2);
		// Sets default to 1 rather than 0, matching getSets' fallback.
		txtSets.setText("1");
		txtWeight = new JTextField(new NumberDocument(3), "0", 3);
		
		txtSeatPosition1 = new JTextField(new NumberDocument(2), "0", 2);
		txtSeatPosition2 = new JTextField(new NumberDocument(2), "0", 2);
		
		datePicker = new JDatePicker();
		datePicker.setDateFormat(java.text.DateFormat.SHORT);
	
		cmbType = new JComboBox();
	}

	/**
	 *	Sets up the labels and fields for each item and collects the
	 *	fields in an ArrayList for the tab order.
	 */
	private void layoutComponents() {

		ArrayList al = new ArrayList();
		
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// RELATIVE gridx places each add in the next column of the current gridy row, so each row
		// is a label followed by its field.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2,2,2,2);

		p.add(new JLabel(Main.getBundle().getString(
			"editsrdialog.label.type"),
			SwingConstants.RIGHT), gbc); 
		// The combo spans two columns. gridwidth is reset to 1 so the later rows use one column
		// per cell.
		gbc.gridwidth = 2;
		p.add(cmbType, gbc);
		al.add(cmbType);
		gbc.gridwidth = 1;

		gbc.gridy ++;
		p.add(new JLabel(Main.getBundle().getString(
			"editsrdialog.label.date"),
			SwingConstants.RIGHT), gbc);
		p.add(datePicker, gbc);

		gbc.gridy++;
		p.add(new JLabel(Main.getBundle().getString(
			"editsrdialog.label.weight"),
			SwingConstants.RIGHT), gbc);
		p.add(txtWeight, gbc);
		// The list holds the fields in tab order. The date picker is placed in the layout but not
		// added to it.
		al.add(txtWeight);

		gbc.gridy++;
		p.add(new JLabel(Main.getBundle().getString(
			"editsrdialog.label.reps"),
			SwingConstants.RIGHT), gbc);
		p.add(txtReps, gbc);
		al.add(txtReps);

		gbc.gridy++;
		p.add(new JLabel(Main.getBundle().getString(
			"editsrdialog.label.sets"),
			SwingConstants.RIGHT), gbc);
		p.add(txtSets, gbc);
		al.add(txtSets);

		gbc.gridy++;
		p.add(new JLabel(Main.getBundle().getString(
			"editsrdialog.label.sp1"),
			SwingConstants.RIGHT), gbc);
		p.add(txtSeatPosition1, gbc);
		al.add(txtSeatPosition1);

		gbc.gridy++;
		p.add(new JLabel(Main.getBundle().getString(
			"editsrdialog.label.sp2"),
			SwingConstants.RIGHT), gbc);
		p.add(txtSeatPosition2, gbc);
		al.add(txtSeatPosition2);

		gbc.gridy++;
		// The button row spans all three columns and, with NONE fill and EAST anchor, sits at the
		// right edge.
		gbc.gridwidth = 3;

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnCancel);
		p.add(buttons, gbc);

		setContentPane(p);
		
		setTabOrder(al, cmbType);
	}
}
