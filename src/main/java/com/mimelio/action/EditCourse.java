package com.mimelio.action;

import com.mimelio.CoursePanel;
import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Shows the edit course window.
 *
 */
public class EditCourse extends AbstractAction {

  private static final Logger _log = Logger.getLogger(EditCourse.class);

  /**
   * Creates new EditCourse action with an icon and label.
   * @param i the icon representation
   */
  public EditCourse(Icon i) {
    super(Main.getBundle().getString("action.edit.course"), i);
  } // EditCourse(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    _log.debug("Showing Edit Course");
    // A new CoursePanel owned by the main frame is built on every click; nothing is reused between
    // clicks.
    CoursePanel cp = new CoursePanel(Main.getParentReference());
    cp.setVisible(true);
  } // actionPerformed(ActionEvent)

} // EditCourse
