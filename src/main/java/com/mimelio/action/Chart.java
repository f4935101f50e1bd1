package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Shows the chart screen.
 *
 */
public class Chart extends AbstractAction {

  private static final Logger _log = Logger.getLogger(Chart.class);

  /**
   * Creates new Chart action with an icon and label.
   * @param i the icon to use
   */
  public Chart(Icon i) {
    // The label comes from the bundle key "action.chart", so the bundle must be available before
    // this action is built.
    super(Main.getBundle().getString("action.chart"), i);
  } // Chart(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    _log.debug("Chart clicked");
    // The view name "charts" is the only link to the target screen.
    Main.show("charts");
  } // actionPerformed(ActionEvent)

} // Chart
