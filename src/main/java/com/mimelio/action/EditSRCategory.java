package com.mimelio.action;

import com.mimelio.CategoryEditor;
import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Shows the category editor window.
 *
 */
public class EditSRCategory extends AbstractAction {

  /**
   * Creates new EditSRCategory action with an icon and label.
   * @param i the icon representation
   */
  public EditSRCategory(Icon i) {
    super(Main.getBundle().getString("action.edit.category"), i);
  } // EditSRCategory(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    // The editor is created and shown on a later pass of the event queue, after this handler
    // returns.
    Runnable r = new Runnable() {
      public void run() {
        // A new editor is built on each invocation.
        CategoryEditor ce = new CategoryEditor(Main.getParentReference());
        ce.setVisible(true);
      }
    };
    SwingUtilities.invokeLater(r);
  } // actionPerformed(ActionEvent)

} // EditSRCategory
