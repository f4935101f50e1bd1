/*
 * Edits one NotesDBAC20 note made of a date, a title and free text, built with the same steps as
 * the other edit dialogs. setCurrentItem either shows an existing note through populateDisplay or
 * resets the form through clearDisplay. Save and Cancel go to the inherited save() and cancel(),
 * and populateObject writes the form back, creating a note bound to the current client when none
 * was given.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.NotesDBAC20;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.text.DateFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog for one NotesDBAC20 note: a date, a title and the note text. Save fills the record and
 * sets the close state to OK_OPTION.
 */
public class EditNotesDialog
	extends AbstractEditDialog {
	private javax.swing.JButton btnSave;
	private javax.swing.JButton btnCancel;
	private javax.swing.JTextField txtTitle;
	private javax.swing.JTextArea txtNote;

	/**
	 * Null until a note is given or Save creates one; getCurrentItem returns it to the caller.
	 */
	private NotesDBAC20 currentItem;

	/**
	 * Components must exist before layoutComponents places them and initListeners wires the
	 * buttons.
	 */
	public EditNotesDialog(javax.swing.JFrame parent) {
		super(parent, Main.getBundle().getString("editnotesdialog.title"), true);
		setResizable(false);
		initComponents();
		layoutComponents();
		initListeners();
		pack();
	}
	public NotesDBAC20 getCurrentItem() {
		return currentItem;
	}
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
	/**
	 * The client name and HotSync user are stamped only on a new note; date, title and text are
	 * overwritten on every save.
	 */
	protected void populateObject() {
		if (currentItem == null) {
			currentItem = new NotesDBAC20();
			currentItem.setPun(Main.getClient().getName());
                 currentItem.setHotSyncUser(Main.getHotSyncUser());
		}
		int daysNum = (int)Main.calculateDaysNum(datePicker.getSelectedDate());
		currentItem.setDaysNum(new Integer(daysNum));
		currentItem.setTitle(txtTitle.getText());
		currentItem.setNoteTxt(txtNote.getText());
	}
	/**
	 * Needs a note with a non-null daysNum, which setCurrentItem guarantees only as far as the
	 * note is non-null.
	 */
	protected void populateDisplay() {
		java.util.Date d = Main.calculateDate(currentItem.getDaysNum().longValue());
		datePicker.setSelectedDate(d);
		txtTitle.setText(currentItem.getTitle());
		txtNote.setText(currentItem.getNoteTxt());
	}
	/**
	 * A new note starts on today's date with the localised default title and empty text.
	 */
	protected void clearDisplay() {
		datePicker.setSelectedDate(new java.util.Date());
		txtTitle.setText(getStr("main.default.untitled"));
		txtNote.setText("");
	}
	private void layoutComponents() {
          java.util.ArrayList al = new java.util.ArrayList();
		JPanel p =
			new JPanel(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
		gbc.insets = new java.awt.Insets(2, 2, 2, 2);

		// Two columns: right-aligned labels on the left, with the date picker and title field
		// beside them.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(
			new JLabel(getStr("editnotesdialog.label.date"), JLabel.RIGHT),
			gbc);
		p.add(datePicker, gbc);

		gbc.gridy++;
		p.add(
			new JLabel(getStr("editnotesdialog.label.title"), JLabel.RIGHT),
			gbc);
		p.add(txtTitle, gbc);
		al.add(txtTitle);

		gbc.gridy++;
		// The note area spans both columns and takes all extra space through weights of 1.0. The
		// weights are reset afterwards so the button row gets none.
		gbc.gridwidth = 2;
		gbc.weightx = 1.0D;
		gbc.weighty = 1.0D;
		JScrollPane jsp = new JScrollPane(txtNote);
		jsp.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		p.add(jsp, gbc);
		gbc.weightx = 0.0D;
		gbc.weighty = 0.0D;
		al.add(txtNote);

		gbc.gridy++;
		// The button panel keeps its natural size and is pinned to the right edge.
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		JPanel buttons =
			new JPanel(new java.awt.FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnCancel);
		p.add(buttons, gbc);
          // Title, then note text, is the tab sequence built in al.
          setTabOrder(al, txtTitle);

		setContentPane(p);
	}
	private String getStr(String n) {
		return Main.getBundle().getString(n);
	}
	/**
	 * Centres on the parent in the same way as the measurement dialog. For example, a parent
	 * centred at y=300 and a dialog 180 high give y = 300 - 90 = 210.
	 */
	public void setVisible(boolean b) {
		if (b) {
			java.awt.Rectangle d = getParent().getBounds();
			java.awt.Rectangle m = getBounds();
			int x = (int) (d.getCenterX() - m.width / 2);
			int y = (int) (d.getCenterY() - m.height / 2);
			setLocation(x, y);
		}
		super.setVisible(b);
	}
	private void initComponents() {
		btnSave =
			new javax.swing.JButton(getStr("save.button.label"));
		btnCancel =
			new javax.swing.JButton(getStr("cancel.button.label"));
		datePicker = new JDatePicker();
		datePicker.setDateFormat(DateFormat.SHORT);
		// The title field is built over BoundDocument(36) and the note area over
		// BoundDocument(251); the note area wraps long lines instead of scrolling sideways.
		txtTitle = new javax.swing.JTextField(new com.mimelio.util.BoundDocument(36), "", 15);
		txtNote = new javax.swing.JTextArea(new com.mimelio.util.BoundDocument(251), "", 5, 20);
		txtNote.setLineWrap(true);
	}
	public void setCurrentItem(NotesDBAC20 d) {
		currentItem = d;
		if (d != null) {
			populateDisplay();
		}
		else {
			clearDisplay();
		}
	}
}
