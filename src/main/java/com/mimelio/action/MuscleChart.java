package com.mimelio.action;

import com.mimelio.Main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Shows the muscle chart.
 *
 */
public class MuscleChart extends AbstractAction {

  private static final Logger _log = Logger.getLogger(MuscleChart.class);

  /**
   * Creates new MuscleChart action with an icon and label.
   * @param i the icon to use
   */
  public MuscleChart(Icon i) {
    super(Main.getBundle().getString("action.muscle"), i);
  } // MuscleChart(Icon)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent evt) {
    _log.debug("Opening Muscle Chart");
    // Modal dialog titled with the same bundle text as the action label.
    JDialog dialog = new JDialog(Main.getParentReference(), Main.getBundle().getString("action.muscle"), true);
    dialog.getContentPane().setLayout(new BorderLayout());
    // The image path comes from the bundle and is resolved against this class's package unless it
    // starts with '/'. The resource must exist on the classpath.
    ImageIcon icon = new ImageIcon(getClass().getResource(Main.getBundle().getString("muscle.chart.filename")));
    JLabel label = new JLabel(icon);
    dialog.getContentPane().add(label, BorderLayout.CENTER);
    dialog.pack();
    // calculate location to center dialog on screen
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres on the screen rather than the main frame. For example, a 1280-wide screen and a
    // 400-wide dialog give x = 440.
    int x = (screen.width - dialog.getWidth()) / 2;
    int y = (screen.height - dialog.getHeight()) / 2;
    dialog.setLocation(x, y);
    // Blocks until the user closes the dialog.
    dialog.setVisible(true);
  } // actionPerformed(ActionEvent)

} // MuscleChart
