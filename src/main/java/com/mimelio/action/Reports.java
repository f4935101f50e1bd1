package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Shows the report.
 *
 */
public class Reports extends AbstractAction {

  private static final Logger _log = Logger.getLogger(Reports.class);

  /**
   * Creates new Reports action with an icon and label.
   * @param icon the icon for the reports menu item
   */
  public Reports(Icon icon) {
    // The label comes from the bundle key "action.report".
    super(Main.getBundle().getString("action.report"), icon);
  } // Reports(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    _log.debug("Reports clicked");
    // The view name "reports" is the only link to the target screen.
    Main.show("reports");
  } // actionPerformed(ActionEvent)

} // Reports
