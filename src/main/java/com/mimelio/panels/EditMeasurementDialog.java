/*
 * Edits one MeWorkDB measurement record, with a date and a left and a right three-column field for
 * each of eight body parts. The constructor builds the fields, lays them out, wires Save and
 * Cancel to the inherited save() and cancel(), then packs. setCurrentItem decides the mode. A
 * record is shown through populateDisplay. A null record goes through clearDisplay, which empties
 * the form and starts prepopulate to fill it in the background from the client's latest record.
 * populateObject copies the form back into currentItem and creates the record first when there is
 * none.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.MeWorkDB;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;

/**
 * Dialog for one MeWorkDB record holding a left and a right value for each of eight body
 * measurements. Save copies the fields into the record and sets the close state to OK_OPTION;
 * callers read getCloseState() and then getCurrentItem().
 */
public class EditMeasurementDialog
	extends AbstractEditDialog {
	/**
	 * Used only to report Hibernate failures from the background lookup in prepopulate.
	 */
	private static final Logger _log = Logger.getLogger (EditMeasurementDialog.class);
	private javax.swing.JTextField txtNeckL;
	private javax.swing.JTextField txtChestL;
	private javax.swing.JTextField txtBicepsL;
	private javax.swing.JTextField txtForearmsL;
	private javax.swing.JTextField txtWaistL;
	private javax.swing.JTextField txtHipsL;
	private javax.swing.JTextField txtThighsL;
	private javax.swing.JTextField txtCalvesL;
	private javax.swing.JTextField txtNeckR;
	private javax.swing.JTextField txtChestR;
	private javax.swing.JTextField txtBicepsR;
	private javax.swing.JTextField txtForearmsR;
	private javax.swing.JTextField txtWaistR;
	private javax.swing.JTextField txtHipsR;
	private javax.swing.JTextField txtThighsR;
	private javax.swing.JTextField txtCalvesR;
	private javax.swing.JButton btnSave;
	private javax.swing.JButton btnCancel;

	/**
	 * Null means Save will create a new record in populateObject; otherwise Save overwrites this
	 * record in place. The prepopulate callback also reads this field, to avoid overwriting a
	 * record set while the lookup ran.
	 */
	private MeWorkDB currentItem;
	private NumberFormat integerNF;

	/** Fills the fields in the background with the client's most recent measurement. */
	protected void prepopulate() {
	    // construct() does the database lookup and returns a record or null; finished() reads that
	    // result through get() and writes it into the form.
	    new com.mimelio.util.SwingWorker() {
	      public Object construct() {
	        Session s = null;
	        try {
	          s = Main.getSessionFactory().openSession();
	          // The subquery finds the highest daysNum among the client's undeleted records, and
	          // the outer query returns the undeleted records on that day. For example, with
	          // records on days 95 and 120, only the day-120 records match.
	          Query q = s.createQuery(
	                                  "from MeWorkDB sr " +
	                                    "where sr.isDeleted = :d and sr.pun = :pun and " +
	                                  "sr.daysNum = (select max(temp.daysNum) from MeWorkDB temp " +
	                                  	"where temp.isDeleted = :d and temp.pun = :pun)");
	          q.setBoolean("d", false);
	          q.setString("pun", Main.getClient().getName());
	          List l = q.list();
	          // With no earlier record the result is null, and finished() leaves the cleared
	          // fields empty.
	          if (l.size() == 0) return null;
	          // If several records share the latest daysNum, the first one in the list is used.
	          MeWorkDB last = (MeWorkDB) l.get(0);
	          return last;
	        }
	        catch (HibernateException ex) {
	          // After logging, control falls through to the final return null, so a failed lookup
	          // just leaves the form blank.
	          _log.error("Hibernate Error", ex);
	        }
	        finally {
	          // The session is closed whether the query succeeded or failed; errors from close are
	          // swallowed so they cannot replace the result already chosen.
	          try {
	            if (s != null) s.close();
	          }
	          catch (Throwable t) {
	          }
	        }
	        return null;
	      }

	      public void finished() {
	        // An existing record set meanwhile keeps its own values.
	        if (get() == null || currentItem != null) {return;}
	        MeWorkDB s = (MeWorkDB) get();

	        // Only non-null values are written, so a part missing from the earlier record keeps
	        // the empty text set by clearDisplay.
	        if (s.getNeckL() != null) txtNeckL.setText(s.getNeckL().toString());
	        if (s.getChestL() != null) txtChestL.setText(s.getChestL().toString());
	        if (s.getBicepsL() != null) txtBicepsL.setText(s.getBicepsL().toString());
	        if (s.getForearmsL() != null) txtForearmsL.setText(s.getForearmsL().toString());
	        if (s.getWaistL() != null) txtWaistL.setText(s.getWaistL().toString());
	        if (s.getHipsL() != null) txtHipsL.setText(s.getHipsL().toString());
	        if (s.getThighsL() != null) txtThighsL.setText(s.getThighsL().toString());
	        if (s.getCalvesL() != null) txtCalvesL.setText(s.getCalvesL().toString());

	        if (s.getNeckR() != null) txtNeckR.setText(s.getNeckR().toString());
	        if (s.getChestR() != null) txtChestR.setText(s.getChestR().toString());
	        if (s.getBicepsR() != null) txtBicepsR.setText(s.getBicepsR().toString());
	        if (s.getForearmsR() != null) txtForearmsR.setText(s.getForearmsR().toString());
	        if (s.getWaistR() != null) txtWaistR.setText(s.getWaistR().toString());
	        if (s.getHipsR() != null) txtHipsR.setText(s.getHipsR().toString());
	        if (s.getThighsR() != null) txtThighsR.setText(s.getThighsR().toString());
	        if (s.getCalvesR() != null) txtCalvesR.setText(s.getCalvesR().toString());
	      }
	    }.start();
	  }
	
	/**
	 * The order matters: initComponents must create the fields and buttons before initLayout
	 * places them and initListeners attaches to the buttons. pack then sizes the fixed-size dialog
	 * to the finished layout.
	 */
	public EditMeasurementDialog(javax.swing.JFrame parent) {
		super(parent, Main.getBundle().getString("emd.title"), true);
		setResizable(false);
		initComponents();
		initLayout();
		initListeners();
		pack();
	}

	public void setVisible(boolean b) {
		// Centres the dialog on its parent. For example, a parent centred at x=500 and a dialog
		// 200 wide give x = 500 - 100 = 400.
		if (b) {
			java.awt.Rectangle d = getParent().getBounds();
			java.awt.Rectangle m = getBounds();
			int x = (int) (d.getCenterX() - m.width / 2);
			int y = (int) (d.getCenterY() - m.height / 2);
			setLocation(x, y);
		}
		super.setVisible(b);
	}
	/**
	 * Resets the date to today and blanks all sixteen fields.
	 */
	protected void clearDisplay() {
		datePicker.setSelectedDate(new Date());
		txtNeckL.setText(null);
		txtChestL.setText(null);
		txtBicepsL.setText(null);
		txtForearmsL.setText(null);
		txtWaistL.setText(null);
		txtHipsL.setText(null);
		txtThighsL.setText(null);
		txtCalvesL.setText(null);
		txtNeckR.setText(null);
		txtChestR.setText(null);
		txtBicepsR.setText(null);
		txtForearmsR.setText(null);
		txtWaistR.setText(null);
		txtHipsR.setText(null);
		txtThighsR.setText(null);
		txtCalvesR.setText(null);
		// This runs last, so values from the latest record land on top of the blanks; it returns
		// at once and the fields fill in later.
		prepopulate();
	}
	/**
	 * pun and HotSync user are set only when a new record is created. The chosen date and all
	 * sixteen values are written on every save.
	 */
	protected void populateObject() {
		if (currentItem == null) {
			currentItem = new MeWorkDB();
			currentItem.setPun(Main.getClient().getName());
                 currentItem.setHotSyncUser(Main.getHotSyncUser());
		}
		// The selected date is turned into a day number and narrowed to int before it is stored.
		currentItem.setDaysNum(new Integer((int)Main.calculateDaysNum(datePicker.getSelectedDate())));
		// Each of the sixteen fields goes through the inherited parseInt, so the record always
		// mirrors the form exactly, blanks included.
		currentItem.setNeckL(parseInt(txtNeckL));
		currentItem.setNeckR(parseInt(txtNeckR));
		currentItem.setChestL(parseInt(txtChestL));
		currentItem.setChestR(parseInt(txtChestR));
		currentItem.setBicepsL(parseInt(txtBicepsL));
		currentItem.setBicepsR(parseInt(txtBicepsR));
		currentItem.setForearmsL(parseInt(txtForearmsL));
		currentItem.setForearmsR(parseInt(txtForearmsR));
		currentItem.setWaistL(parseInt(txtWaistL));
		currentItem.setWaistR(parseInt(txtWaistR));
		currentItem.setHipsL(parseInt(txtHipsL));
		currentItem.setHipsR(parseInt(txtHipsR));
		currentItem.setThighsL(parseInt(txtThighsL));
		currentItem.setThighsR(parseInt(txtThighsR));
		currentItem.setCalvesL(parseInt(txtCalvesL));
		currentItem.setCalvesR(parseInt(txtCalvesR));
	}
	/**
	 * A measurement that was left blank shows as an empty field.
	 */
	protected void populateDisplay() {
		// Expects a non-null currentItem with a non-null daysNum, because longValue() is called on
		// it directly; setCurrentItem calls this only for a non-null record.
		datePicker.setSelectedDate(Main.calculateDate(currentItem.getDaysNum().longValue()));
		txtNeckL.setText(text(currentItem.getNeckL()));
		txtNeckR.setText(text(currentItem.getNeckR()));
		txtChestL.setText(text(currentItem.getChestL()));
		txtChestR.setText(text(currentItem.getChestR()));
		txtBicepsL.setText(text(currentItem.getBicepsL()));
		txtBicepsR.setText(text(currentItem.getBicepsR()));
		txtForearmsL.setText(text(currentItem.getForearmsL()));
		txtForearmsR.setText(text(currentItem.getForearmsR()));
		txtWaistL.setText(text(currentItem.getWaistL()));
		txtWaistR.setText(text(currentItem.getWaistR()));
		txtHipsL.setText(text(currentItem.getHipsL()));
		txtHipsR.setText(text(currentItem.getHipsR()));
		txtThighsL.setText(text(currentItem.getThighsL()));
		txtThighsR.setText(text(currentItem.getThighsR()));
		txtCalvesL.setText(text(currentItem.getCalvesL()));
		txtCalvesR.setText(text(currentItem.getCalvesR()));
	}
	/**
	 * Both buttons delegate to AbstractEditDialog, which drives populateObject and the close
	 * state.
	 */
	private void initListeners() {
		btnSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				save();
			}
		});
		btnCancel
			.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancel();
			}
		});
	}
	public MeWorkDB getCurrentItem() {
		return currentItem;
	}
	public void setCurrentItem(MeWorkDB ci) {
		// The field is assigned before clearDisplay runs, so the background callback sees null and
		// is allowed to fill the form.
		currentItem = ci;
		if (currentItem == null) {
			clearDisplay();
		}
		else {
			populateDisplay();
		}
	}
	private void initLayout() {
          // Collects the sixteen fields in row order, left then right (neck L, neck R, chest L,
          // ...). This list is the order passed to setTabOrder.
          java.util.ArrayList al = new java.util.ArrayList();
		String dash = Main.getBundle().getString("emd.dash");
		
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// With RELATIVE, each add places the component right of the previous one on the current
		// row, and gridy++ starts a new row. A measurement row is therefore label, left field,
		// dash, right field: four columns.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;
		gbc.weightx = 1.0D;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.HORIZONTAL;

		p.add(
			new JLabel(Main.getBundle().getString("emd.date"), JLabel.RIGHT),
			gbc);
		// The date picker spans the three columns after its label to line up with the measurement
		// rows, and the width is reset to 1 for the label-plus-fields rows.
		gbc.gridwidth = 3;
		p.add(datePicker, gbc);
		gbc.gridwidth = 1;

		gbc.gridy++;
		// Only the date row was added with horizontal weight 1.0; the measurement rows get none.
		gbc.weightx = 0.0D;
		p.add(
			new JLabel(Main.getBundle().getString("emd.neck"), JLabel.RIGHT),
			gbc);
		p.add(txtNeckL, gbc);
		al.add(txtNeckL);
		p.add(new JLabel(dash), gbc);
		p.add(txtNeckR, gbc);
		al.add(txtNeckR);

		gbc.gridy++;
		p.add(
			new JLabel(
				Main.getBundle().getString("emd.chest"),
				JLabel.RIGHT),
			gbc);
		p.add(txtChestL, gbc);
		al.add(txtChestL);
		p.add(new JLabel(dash), gbc);
		p.add(txtChestR, gbc);
		al.add(txtChestR);

		gbc.gridy++;
		p.add(
			new JLabel(
				Main.getBundle().getString("emd.biceps"),
				JLabel.RIGHT),
			gbc);
		p.add(txtBicepsL, gbc);
		al.add(txtBicepsL);
		p.add(new JLabel(dash), gbc);
		p.add(txtBicepsR, gbc);
		al.add(txtBicepsR);

		gbc.gridy++;
		p.add(
			new JLabel(
				Main.getBundle().getString("emd.forearms"),
				JLabel.RIGHT),
			gbc);
		p.add(txtForearmsL, gbc);
		al.add(txtForearmsL);
		p.add(new JLabel(dash), gbc);
		p.add(txtForearmsR, gbc);
		al.add(txtForearmsR);

		gbc.gridy++;
		p.add(
			new JLabel(
				Main.getBundle().getString("emd.waist"),
				JLabel.RIGHT),
			gbc);
		p.add(txtWaistL, gbc);
		al.add(txtWaistL);
		p.add(new JLabel(dash), gbc);
		p.add(txtWaistR, gbc);
		al.add(txtWaistR);

		gbc.gridy++;
		p.add(
			new JLabel(Main.getBundle().getString("emd.hips"), JLabel.RIGHT),
			gbc);
		p.add(txtHipsL, gbc);
		al.add(txtHipsL);
		p.add(new JLabel(dash), gbc);
		p.add(txtHipsR, gbc);
		al.add(txtHipsR);

		gbc.gridy++;
		p.add(
			new JLabel(
				Main.getBundle().getString("emd.thighs"),
				JLabel.RIGHT),
			gbc);
		p.add(txtThighsL, gbc);
		al.add(txtThighsL);
		p.add(new JLabel(dash), gbc);
		p.add(txtThighsR, gbc);
		al.add(txtThighsR);

		gbc.gridy++;
		p.add(
			new JLabel(
				Main.getBundle().getString("emd.calves"),
				JLabel.RIGHT),
			gbc);
		p.add(txtCalvesL, gbc);
		al.add(txtCalvesL);
		p.add(new JLabel(dash), gbc);
		p.add(txtCalvesR, gbc);
		al.add(txtCalvesR);

		gbc.gridy++;
		// The button panel spans all four columns and right-aligns Save and Cancel inside it.
		gbc.gridwidth = 4;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnCancel);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(buttons, gbc);

		setContentPane(p);
		setTabOrder(al, txtNeckL);
	}
	private void initComponents() {
		integerNF = NumberFormat.getIntegerInstance();
		integerNF.setMaximumIntegerDigits(3);

		// Every measurement field uses its own NumberDocument(3) and is three columns wide; the
		// left and right fields are built identically.
		txtNeckL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtChestL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtBicepsL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtForearmsL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtWaistL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtHipsL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtThighsL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtCalvesL = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);

		txtNeckR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtChestR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtBicepsR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtForearmsR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtWaistR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtHipsR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtThighsR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		txtCalvesR = new javax.swing.JTextField(new com.mimelio.util.NumberDocument(3), "", 3);
		// datePicker is inherited from the base class, and it must exist before initLayout adds it
		// to the grid.
		datePicker = new JDatePicker();
		datePicker.setDateFormat(DateFormat.SHORT);

		btnSave = new JButton(Main.getBundle().getString("save.button.label"));
		btnCancel =
			new JButton(Main.getBundle().getString("cancel.button.label"));
	}
}
