/*
 * A Swing panel whose only behaviour is to log a debug message when it is created.
 */
package com.mimelio;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class GeneralPanel extends JPanel {
  static private final Logger _log = Logger.getLogger( GeneralPanel.class );

  public GeneralPanel() {
    _log.debug( "General Panel initialized" );
  }
}
