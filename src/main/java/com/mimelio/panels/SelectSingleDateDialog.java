/*
 * Provides one shared modal dialog with a date picker and OK/Cancel buttons, opened through the
 * static showDialog, which returns the chosen date or null. The dialog is built on first use and
 * reused, so the same picker object is shown each time. showDialog clears the result before
 * showing and reads it once the modal setVisible(true) returns.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Small modal dialog for date selection
 */
public class SelectSingleDateDialog extends JDialog {

  /**
   * Created lazily by showDialog and kept for later calls.
   */
  private static SelectSingleDateDialog ssdd;
  private JDatePicker datePicker;

  private Date selectedDate;

  public static Date showDialog() {
    if(ssdd == null) ssdd = new SelectSingleDateDialog(Main.getParentReference());
    // Cleared first, so closing the window without a button returns null, as Cancel does.
    ssdd.selectedDate = null;
    ssdd.setVisible(true);
    return ssdd.selectedDate;
  }

  private SelectSingleDateDialog(JFrame parent) {
    super(parent,Main.getBundle().getString("select.single.date.title"),true);
    datePicker = new JDatePicker();
    datePicker.setDateFormat(DateFormat.SHORT);
    JButton btnOK = new JButton(getStr("ok.button.label"));
    JButton btnCancel = new JButton(getStr("cancel.button.label"));
    JLabel lblSelect = new JLabel(getStr("select.single.date.label"));
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        selectedDate = null;
        setVisible(false);
      }
    });
    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // OK takes whatever the picker holds at that moment.
        selectedDate = datePicker.getSelectedDate();
        setVisible(false);
      }
    });
    //layout
    getContentPane().setLayout(new BorderLayout());
    JPanel north = new JPanel(new FlowLayout());
    JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    north.add(lblSelect);
    north.add(datePicker);
    south.add(btnOK);
    south.add(btnCancel);
    getContentPane().add(north, BorderLayout.NORTH);
    getContentPane().add(south, BorderLayout.SOUTH);
    pack();
  }

  /**
   * Recenters over the parent on every show; for example, a parent centered at (500, 350) and a
   * 200 by 100 dialog put the dialog at (400, 300).
   */
  public void setVisible(boolean b) {
    if(b) {
      //center dialog
      Rectangle d = getParent().getBounds();
      Rectangle m = getBounds();
      int x = (int)(d.getCenterX() - m.width/2);
      int y = (int)(d.getCenterY() - m.height/2);
      setLocation(x,y);
    }
    super.setVisible(b);
  }

  private String getStr(String s) {
    return Main.getBundle().getString(s);
  }
}
