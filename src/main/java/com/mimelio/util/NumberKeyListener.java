/*
 * Restricts keyboard input to digits from keyPressed. Any press with Alt, Ctrl, Meta or Shift held
 * is consumed. Any key other than 0–9, Delete or Backspace is also consumed, which includes arrows
 * and Tab. keyTyped only logs.
 */
package com.mimelio.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class NumberKeyListener extends KeyAdapter {

  private static final Logger _log = Logger.getLogger(NumberKeyListener.class);
  
  public NumberKeyListener() {
    super();
  }
  
  public NumberKeyListener(boolean decimals) {
    this();
  }
  
  @Override
  public void keyTyped(KeyEvent evt) {
    _log.debug("KeyTyped: '" + evt.getKeyChar() + "'");
  }

  @Override
  public void keyPressed(KeyEvent evt) {
    _log.debug("KeyCode: " + evt.getKeyCode());
    if (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown() || evt.isShiftDown()) {
      _log.debug("Consuming on modifier key");
      _log.debug("Modifiers: " + evt.getModifiers());
      evt.consume();
      return;
    }
    // The check covers the top-row VK_0 to VK_9 codes only, so numeric keypad keys, which have
    // separate codes, are consumed.
    if ( !( (evt.getKeyCode() >= KeyEvent.VK_0 && evt.getKeyCode() <= KeyEvent.VK_9 ) ||
            ( evt.getKeyCode() == KeyEvent.VK_DELETE || evt.getKeyCode() == KeyEvent.VK_BACK_SPACE)
        )) {
      evt.consume();
    }
  }
}
