package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Shows the logbook.
 *
 */
public class LogBook extends AbstractAction {

  private static final Logger _log = Logger.getLogger(LogBook.class);

  /**
   * Creates new LogBook action with an icon and label.
   * @param icon the icon to use
   */
  public LogBook(Icon icon) {
    // The label comes from the bundle key "action.logbook".
    super(Main.getBundle().getString("action.logbook"), icon);
  } // LogBook(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent event) {
    _log.debug("LogBook selected");
    // The view name "logbook" is the only link to the target screen.
    Main.show("logbook");
  } // actionPerformed(ActionEvent)

} // LogBook
