package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Statistics action.
 *
 */
public class Statistics extends AbstractAction {

  private static final Logger _log = Logger.getLogger(Statistics.class);

  /**
   * Creates new Statistics action with an icon and label.
   * @param i the icon to use
   */
  public Statistics(Icon i) {
    // The label comes from the bundle key "action.stat".
    super(Main.getBundle().getString("action.stat"), i);
  } // Statistics(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    // Only logs the click; no screen is opened.
    _log.info("Statistics clicked");
  } // actionPerformed(ActionEvent)

} // Statistics
