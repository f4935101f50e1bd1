package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class SaveChart extends AbstractAction {

  /**
   * Creates new SaveChart action with an icon and label.
   * @param i the icon representation
   */
  public SaveChart(Icon i) {
    super(Main.getBundle().getString("action.save.chart"), i);
  } // SaveChart(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    // This action supplies only the label and icon; the dialog itself comes from Main.
    Main.showSaveChartDialog();
  } // actionPerformed(ActionEvent)

} // SaveChart
