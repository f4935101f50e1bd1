package com.mimelio.action;

import com.mimelio.Main;
import com.mimelio.panels.ManageUserDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Shows the manage user dialog.
 *
 */
public class ManageUser extends AbstractAction {

  private static final Logger _log = Logger.getLogger(ManageUser.class);
  ManageUserDialog mud = null;

  /**
   * Creates new ManageUser action with an icon and label.
   * @param icon the icon to use
   */
  public ManageUser(Icon icon) {
    super(Main.getBundle().getString("menu.file.changeuser"), icon);
  } // ManageUser(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    _log.debug("Manage User selected");
    // The dialog is created on the first click and reused afterwards, so its state carries over
    // between openings.
    if(mud == null) {
      mud = new ManageUserDialog(Main.getParentReference());
    }
    mud.setVisible(true);
  } // actionPerformed(ActionEvent)

} // ManageUser
