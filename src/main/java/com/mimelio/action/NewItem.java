/*
 * A menu action labelled from the bundle key "menu.new.item" that hands every invocation to
 * Main.newItem and keeps no state of its own.
 */
package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class NewItem extends AbstractAction {

  public NewItem() {
    super(Main.getBundle().getString("menu.new.item"));
  } // NewItem()

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent event) {
    Main.newItem();
  } // actionPerformed(ActionEvent)

} // NewItem
