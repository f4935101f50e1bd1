package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;

/**
 * Deletes data based on the focus.
 *
 */
@SuppressWarnings("serial")
public class DeleteAction extends AbstractAction {

  static final private Logger _log = Logger.getLogger(DeleteAction.class);

  /**
   * Creates a new DeleteAction.
   */
  public DeleteAction() {
    // This action has no icon. What actually gets deleted is left to Main.deleteOccurred.
    super(Main.getBundle().getString("menu.delete"));
  } // DeleteAction()

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent event) {
    // Logged at warn level on every press.
    _log.warn("Delete key pressed!");
    Main.deleteOccurred();
  } // actionPerformed(ActionEvent)

} // DeleteAction
