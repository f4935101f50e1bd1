/*
 * Switches the main window to the logbook view, then selects the log panel whose name was given at
 * construction; the action shows an icon but no label.
 */
package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class MainPanelSwitchAction extends AbstractAction {

  private String tabName;

  public MainPanelSwitchAction(String tab, Icon icon) {
    super(null, icon);
    this.tabName = tab;
  }

  public void actionPerformed(ActionEvent evt) {
    Main.show("logbook");
    Main.showLogPanel(this.tabName);
  }
}
