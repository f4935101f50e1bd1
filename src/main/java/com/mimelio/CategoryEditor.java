/*
 * Modal dialog with two tabs, an SRPanel and an ARPanel, each given the dialog as owner. Each time
 * it is shown it is centred and both panels reload. Closing it through the window frame calls
 * shutdown on both panels.
 */
package com.mimelio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CategoryEditor extends JDialog
{
  private SRPanel srPanel;
  private ARPanel arPanel;

  public CategoryEditor(Main m)
  {
    super(m, Main.getBundle().getString("category.editor.title"), true);
    initComponents();
    initLayout();
    initListeners();
    pack();
  }

  /**
   * Override setVisible to center the dialog and reload the panels.
   */
  public void setVisible(boolean b)
  {
    // Centring and reloading come before super.setVisible because a modal dialog's
    // setVisible(true) blocks until it is hidden.
    if (b) {
      center();
      srPanel.reload();
      arPanel.reload();
    }
    super.setVisible(b);
  }

  private void initListeners()
  {
    addWindowListener(new WindowAdapter() {

      public void windowClosing(WindowEvent event)
      {
        // Runs only on a window-close request, not when the dialog is hidden with
        // setVisible(false).
        srPanel.shutdown();
        arPanel.shutdown();
      }
    });
  }

  private void initComponents()
  {
    srPanel = new SRPanel(this);
    arPanel = new ARPanel(this);
  }

  private void initLayout()
  {
    JPanel mainPanel = new JPanel(new BorderLayout());

    JTabbedPane content = new JTabbedPane();
    content.addTab(Main.getBundle().getString("category.srtab.title"),
        srPanel);
    content.addTab(Main.getBundle().getString("category.artab.title"),
        arPanel);
    content.setSelectedIndex(0);

    mainPanel.add(content, BorderLayout.CENTER);
    
    setContentPane(mainPanel);
  }

  private void center()
  {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Example: a 1280x1024 screen and a 400x300 dialog give x = 440, y = 362.
    int x = (screen.width - getWidth()) / 2;
    int y = (screen.height - getHeight()) / 2;
    setLocation(x, y);
  }
}
