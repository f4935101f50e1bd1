/*
 * Provides one shared modal dialog with start and end date pickers and OK/Cancel buttons, opened
 * through the static showDialog, which returns a two-element array or null. The instance is
 * created on first use and reused, so both picker objects persist between calls. The button
 * listeners write the result and hide the dialog, and showDialog reads it once the modal
 * setVisible(true) returns. Callers get the dates exactly as the pickers hold them.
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
 * Small modal dialog for selecting a start and an end date
 */
public class SelectTwoDatesDialog extends JDialog {

  /**
   * Built lazily by showDialog and kept for every later call.
   */
  private static SelectTwoDatesDialog stdd;
  private JDatePicker startPicker,endPicker;

  private Date[] selectedDates;

  public static Date[] showDialog() {
    if(stdd == null) stdd = new SelectTwoDatesDialog(Main.getParentReference());
    // Only OK fills in the dates; closing the window without a button returns null, as Cancel does.
    stdd.selectedDates = null;
    stdd.setVisible(true);
    return stdd.selectedDates;
  }

  private SelectTwoDatesDialog(JFrame parent) {
    super(parent,Main.getBundle().getString("select.single.date.title"),true);
    startPicker = new JDatePicker();
    startPicker.setDateFormat(DateFormat.SHORT);
    endPicker = new JDatePicker();
    endPicker.setDateFormat(DateFormat.SHORT);
    JButton btnOK = new JButton(getStr("ok.button.label"));
    JButton btnCancel = new JButton(getStr("cancel.button.label"));
    JLabel lblStart = new JLabel(getStr("select.start.date.label"));
    JLabel lblEnd = new JLabel(getStr("select.end.date.label"));
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        selectedDates = null;
        setVisible(false);
      }
    });
    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // OK fills a fresh array: index 0 holds the start date, index 1 the end date.
        selectedDates = new Date[2];
        selectedDates[0] = startPicker.getSelectedDate();
        selectedDates[1] = endPicker.getSelectedDate();
        setVisible(false);
      }
    });
    //layout
    getContentPane().setLayout(new BorderLayout());
    // The nested panel stacks the start row above the end row, each with its label beside its
    // picker.
    JPanel north = new JPanel(new BorderLayout());
    JPanel northTop = new JPanel(new FlowLayout());
    JPanel northBottom = new JPanel(new FlowLayout());
    JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    northTop.add(lblStart);
    northTop.add(startPicker);
    northBottom.add(lblEnd);
    northBottom.add(endPicker);
    north.add(northTop,BorderLayout.NORTH);
    north.add(northBottom,BorderLayout.SOUTH);
    south.add(btnOK);
    south.add(btnCancel);
    getContentPane().add(north, BorderLayout.NORTH);
    getContentPane().add(south, BorderLayout.SOUTH);
    pack();
  }

  /**
   * Places the dialog's center on the parent's center each time it is shown; for example, a parent
   * centered at (640, 400) and a 300 by 120 dialog put the dialog at (490, 340).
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

  /**
   * Used by the constructor for every label and button text.
   */
  private String getStr(String s) {
    return Main.getBundle().getString(s);
  }
}
