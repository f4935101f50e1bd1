/*
 * Edits the ACCatDB records of the current hot-sync user as a list beside a name field and a
 * three-digit coefficient field. The constructor builds the components, lays them out, wires
 * listeners and loads the records; listeners come after initComponents because they attach to
 * those fields. Selecting a list entry copies its values into the fields, typing enables the
 * update button, and update validates the name and saves it. Add and remove change the list Model
 * directly, and each database change opens and closes its own session from Main and ends with
 * Main.databaseUpdated().
 */
package com.mimelio;

import com.mimelio.data.ACCatDB;
import com.mimelio.util.BoundDocument;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MaskFormatter;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

/**
 * This panel edits the exercise types and their calorie coefficients
 */
public class ARPanel extends JPanel {
	private static final Logger _log = Logger.getLogger(ARPanel.class);


	/**
	 * Backs the JList; the list shows only what this holds, so every database change is mirrored
	 * here by hand.
	 */
	private Model model;
	private JTextField txtName;
	private JTextField txtCoEff;
	private JList list;
	private JButton btnAdd;
	private JButton btnRemove;
	private JButton btnUpdate;
	private JButton btnOk;
	/**
	 * Set on every selection change, including to null when the selection clears, in which case
	 * update does nothing.
	 */
	private ACCatDB selected;
	private JDialog parent;

	public ARPanel(JDialog dialog) {
		super();
		this.parent = dialog;
		this.initComponents();
		this.initLayout();
		this.initListeners();
		this.loadData();
	}

	/**
	 * This method adds a new item to the model and puts it into edit mode
	 */
	private void addItem() {
		// Not written to the database here; it reaches it only when update calls saveOrUpdate.
		ACCatDB s = new ACCatDB();
		s.setHotSyncUser(Main.getHotSyncUser());
		int counter = 1;
		// Loops only while the current type name is already taken, ignoring case; a null name
		// never matches, since equalsIgnoreCase(null) is false. Each pass tries the untitled text
		// with the next suffix: if the "-1" name exists too, counter is 2 and the name becomes the
		// untitled text plus "-2".
		while (this.model.exists(s.getExType())) {
			String temp = Main.getBundle().getString("main.default.untitled");
			temp += "-" + counter;
			s.setExType(temp);
			counter++;
		}
		this.model.addItem(s);
		// Selecting fires the list listener, which copies the new record into the text fields.
		this.list.setSelectedValue(s, true);
		// Update sets these labels back after saving.
		this.btnUpdate.setText(this.getStr("save.button.label"));
		this.btnOk.setText(this.getStr("cancel.button.label"));
		Main.databaseUpdated();
	}

	/**
	 * This method removes the selected item from the system
	 */
	private void removeItem() {
		// confirm the delete
		int answer = JOptionPane.showConfirmDialog(this, Main.getBundle()
				.getString("confirm.delete.msg"), Main.getBundle().getString(
						"confirm.delete.title"), JOptionPane.YES_NO_OPTION);
		// Any answer but yes returns before anything changes.
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		ACCatDB s = (ACCatDB) this.list.getSelectedValue();
		if (s == null) {
			return;
		}
		// A record with a null oid is only dropped from the model, with no database call.
		if (s.getOid() != null) {
			Session session = null;
			try {
				session = Main.getSessionFactory().openSession();
				Transaction t = session.beginTransaction();
				session.delete(s);
				t.commit();
			}
			catch (HibernateException e) {
				_log.error("Error removing item", e);
				JOptionPane.showMessageDialog(this, Main
						.getBundle().getString("database.error.message"), Main
						.getBundle().getString("database.error.title"),
						JOptionPane.ERROR_MESSAGE);
				// Returning here keeps the record in the list, so the list still matches the
				// database.
				return; // bail here
			}
			finally {
				if (session != null) {
					try {
						session.close();
					}
					catch (Throwable e) {
						_log.error("Error closing session", e);
					}
				}
			}
		}
		this.model.removeItem(s);
		// The listener receives null here and returns early, so the fields keep the removed
		// record's text.
		this.list.setSelectedValue(null, false);
		Main.databaseUpdated();
	}

	private void initListeners() {
		this.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent componentEvent) {
				// make sure the update button is disabled by default
				ARPanel.this.btnUpdate.setEnabled(false);
			}
		});
		this.btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ARPanel.this.parent.setVisible(false);
			}
		});
		this.btnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ARPanel.this.update();
			}
		});
		this.btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ARPanel.this.addItem();
			}
		});
		this.btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ARPanel.this.removeItem();
			}
		});
		this.list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				ARPanel.this.selected = (ACCatDB) ARPanel.this.list
						.getSelectedValue();
				// selection is cleared after a remove
				if (ARPanel.this.selected == null) {
					return;
				}
				ARPanel.this.txtName.setText(ARPanel.this.selected.getExType());
				ARPanel.this.txtCoEff.setText(String
						.valueOf(ARPanel.this.selected.getCalorieCoEff()));
			}
		});
		// Any typed key in either field enables update, even if the value ends up unchanged.
		KeyListener kl = new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
				ARPanel.this.btnUpdate.setEnabled(true);
			}
		};
		this.txtName.addKeyListener(kl);
		this.txtCoEff.addKeyListener(kl);
	}

	/**
	 * This method updates the item into the DB
	 */
	private void update() {

		if (this.selected == null) {
			return;
		}
		// validate the data
		// see if the new name is taken
		String newName = this.txtName.getText();
		// The duplicate scan runs only when the name differs ignoring case, so a change of letter
		// case alone is neither checked nor stored.
		if (!newName.equalsIgnoreCase(this.selected.getExType())) { // name
																	// changed
			for (int i = 0; i < this.list.getModel().getSize(); i++) {
				ACCatDB temp = (ACCatDB) this.list.getModel().getElementAt(i);
				// Identity comparison skips the record being edited, so its own name never counts
				// as a clash.
				if (temp == this.selected) {
					_log.debug("Equals found");
					continue;
				}
				if (temp.getExType().equalsIgnoreCase(newName)) {
					JOptionPane.showMessageDialog(this, Main.getBundle()
							.getString("error.duplicate.name.msg"), Main
							.getBundle().getString("error.duplicate.name.title"),
							JOptionPane.ERROR_MESSAGE);
					// Puts the old name back and selects it so the user can type a new one.
					this.txtName.setText(this.selected.getExType());
					this.txtName.selectAll();
					this.txtName.requestFocus();
					return; // bail here
				}
			}
			this.selected.setExType(this.txtName.getText());
		}
		// The coefficient is passed as the field's text, in the mask's three-digit form.
		this.selected.setCalorieCoEff(this.txtCoEff.getText());
		this.selected.setIsDirty(true);
		// save it
		Session session = null;
		try {
			session = Main.getSessionFactory().openSession();
			Transaction t = session.beginTransaction();
			// saveOrUpdate covers both cases: a record added by addItem and one loaded from the
			// database.
			session.saveOrUpdate(this.selected);
			t.commit();
			// Repaints the list rows so a renamed entry shows its new name.
			this.model.fireChange();
		}
		catch (HibernateException e) {
			_log.error("Error saving to database", e);
			JOptionPane.showMessageDialog(this, Main.getBundle().getString(
					"database.error.message"), Main.getBundle().getString(
							"database.error.title"), JOptionPane.ERROR_MESSAGE);
		}
		finally {
			if (session != null) {
				try {
					session.close();
				}
				catch (Throwable e) {
					_log.error("Error closing session", e);
				}
			}
		}
		// These run after a failed save too, restoring the labels and disabling update.
		this.btnUpdate.setText(this.getStr("button.update"));
		this.btnOk.setText(this.getStr("ok.button.label"));
		this.btnUpdate.setEnabled(false);
		Main.databaseUpdated();
	}

	public void reload() {
		this.loadData();
	}

	/**
	 * Replaces the whole model content with the query result; on an error the model keeps its
	 * previous items.
	 */
	private void loadData() {
		Session session = null;
		try {
			session = Main.getSessionFactory().openSession();
			Query q = session
					.createQuery("from ACCatDB where hotsyncuser = :hsu");
			// Only records of the current hot-sync user are shown.
			q.setString("hsu", Main.getHotSyncUser());
			List l = q.list();
			this.model.addItems(l);
		}
		catch (HibernateException e) {
			_log.error("Hibernate Error", e);
		}
		finally {
			if (session != null) {
				try {
					session.close();
				}
				catch (Throwable e) {
					_log.error("Error closing session", e);
				}
			}
		}
	}

	private void initLayout() {
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		// RELATIVE puts each add to the right of the previous one in the current row.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;
		// The list spans two rows and, with weights of 1, takes all spare width and height.
		gbc.gridheight = 2;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		this.add(new JScrollPane(this.list), gbc);
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(new JLabel(this.getStr("arcateditor.extype.label")), gbc);
		this.add(this.txtName, gbc);
		gbc.gridy++;
		// Gives the second row the spare vertical space, so the button row below stays at its
		// preferred height.
		gbc.weighty = 1;
		this.add(new JLabel(this.getStr("arcateditor.caloriecoeff.label")), gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weighty = 0;
		this.add(this.txtCoEff, gbc);
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy += 1;
		JToolBar buttons = new JToolBar();
		buttons.setFloatable(false);
		buttons.setRollover(false);
		buttons.add(this.btnAdd);
		buttons.add(this.btnRemove);
		this.add(buttons, gbc);
		// The save/OK buttons go in column 2 of the button row, aligned to the right.
		gbc.gridx = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightButtons.add(this.btnUpdate);
		rightButtons.add(this.btnOk);
		this.add(rightButtons, gbc);
	}

	private void initComponents() {
		// creating
		this.txtName = new JTextField(new BoundDocument(20), "", 20);
		try {
			// The mask accepts digits only, and the '0' placeholder shows unfilled positions as
			// zeros.
			MaskFormatter mf = new MaskFormatter("###");
			mf.setPlaceholderCharacter('0');
			this.txtCoEff = new JFormattedTextField(mf);
		}
		catch (ParseException e) {
			_log.error("Should never happen", e);
		}
		// the mask only takes 3 digits
		this.txtCoEff.setColumns(4);
		this.model = new Model();
		this.list = new JList<>(this.model);
		this.btnAdd = new JButton(this.getStr("button.add"));
		this.btnRemove = new JButton(this.getStr("button.remove"));
		this.btnUpdate = new JButton(this.getStr("button.update"));
		this.btnOk = new JButton(this.getStr("ok.button.label"));
	}

	public String getStr(String s) {
		return Main.getBundle().getString(s);
	}

	public void shutdown() {
		// nothing to do
	}

	/**
	 * List model over an ArrayList; every change fires one contents-changed event over the whole
	 * range, so the JList repaints all rows instead of tracking single inserts or removals.
	 */
	class Model extends AbstractListModel {
		private ArrayList list;

		public Model() {
			this.list = new ArrayList();
		}

		/**
		 * Case-insensitive match, the same rule update uses to reject duplicate names.
		 */
		public boolean exists(String s) {
			Iterator i = this.list.iterator();
			while (i.hasNext()) {
				ACCatDB acCatDB = (ACCatDB) i.next();
				if (acCatDB.getExType().equalsIgnoreCase(s)) {
					return true;
				}
			}
			return false;
		}

		public void fireChange() {
			this.fireContentsChanged(this, 0, this.list.size());
		}

		public void addItem(Object o) {
			this.list.add(o);
			this.fireContentsChanged(this, 0, this.list.size());
		}

		public void removeItem(Object o) {
			this.list.remove(o);
			this.fireContentsChanged(this, 0, this.list.size());
		}

		/**
		 * Clears first, so reload replaces the entries instead of appending duplicates.
		 */
		public void addItems(Collection c) {
			this.list.clear();
			this.list.addAll(c);
			this.fireContentsChanged(this, 0, this.list.size());
		}

		public int getSize() {
			return this.list.size();
		}

		public Object getElementAt(int i) {
			return this.list.get(i);
		}
	}

}
