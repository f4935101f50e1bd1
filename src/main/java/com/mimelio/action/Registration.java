package com.mimelio.action;

import com.mimelio.Main;
import com.mimelio.panels.RegistrationDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFrame;

/**
 * Shows the registration screen.
 *
 */
public class Registration extends AbstractAction {

  /**
   * Creates new Registration action with an icon and label.
   * @param i the icon to use
   */
  public Registration(Icon i) {
    super(Main.getBundle().getString("action.registration"), i);
  } // Registration(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    String kc = Main.getKeyCode();
    JFrame f = Main.getParentReference();
    RegistrationDialog rd = new RegistrationDialog(f, kc);
    // getState is read as soon as setVisible returns, so the dialog must block until it closes.
    rd.setVisible(true);
    // state 2: leave without saving the registration
    if(rd.getState() == 2) {
      return;
    }
    // Any state other than 2 saves the user name and license key the dialog returns.
    String userName    = rd.getUserName();
    String licenseKey  = rd.getLicenseKey();

    Main.saveRegistration(userName, licenseKey);
  } // actionPerformed(ActionEvent)

} // Registration
