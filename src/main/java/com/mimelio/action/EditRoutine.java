package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Action for the Routine Editor.
 *
 */
public class EditRoutine extends AbstractAction {

  private static final Logger _log = Logger.getLogger(EditRoutine.class);

  /**
   * Creates new EditRoutine action with an icon and label.
   * @param i the icon representation
   */
  public EditRoutine(Icon i) {
    // Only the label and icon are set up here.
    super(Main.getBundle().getString("action.routine"), i);
  } // EditRoutine(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    // Only logs the click; no screen is opened.
    _log.info("Routine clicked");
  } // actionPerformed(ActionEvent)

}
