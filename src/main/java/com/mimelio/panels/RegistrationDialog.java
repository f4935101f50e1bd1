/*
 * Shows a modal registration dialog that collects a user name and a license key, checks the key
 * against one calculated from that name and the key code passed in, and records which button
 * closed it. The constructor builds the components, lays them out, wires the listeners and packs,
 * in that order. Callers show the dialog and, once the modal setVisible(true) returns, read
 * getState and, for REGISTER, getUserName and getLicenseKey. The demo button appears only when the
 * caller allows it, and the message shows the days left in the demo.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.util.RegistrationUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class RegistrationDialog extends JDialog {

  private static final Logger _log = Logger.getLogger(RegistrationDialog.class);

  private JTextField txtKey;
  private JTextField txtName;
  private JButton btnDemo;
  private JButton btnRegister;
  private JButton btnCancel;
  /**
   * Set once in the constructor; it decides whether the demo button is added and whether the real
   * day count or zero is shown.
   */
  private boolean demoAllowed = false;
  private JComponent imageComponent;
  private JLabel[] lblRegistration;
  /**
   * Shown to the user in the layout and fed, together with the name, into the key calculation.
   */
  private String keyCode;

  /**
   * Values returned by getState, telling which button hid the dialog.
   */
  public static final int DEMO = 0;
  public static final int REGISTER = 1;
  public static final int CANCEL = 2;

  /**
   * Starts as CANCEL, so a fresh dialog closed without pressing Demo or Register reports CANCEL.
   */
  private int state = CANCEL;

  /**
   * @param parent
   * @param d whether the demo button is offered
   * @param kc key code used to calculate the license key
   */
  public RegistrationDialog(JFrame parent, boolean d, String kc) {
    super(parent,Main.getBundle().getString("registration.title"),true);
    this.keyCode = kc;
    demoAllowed = d;
    // Order matters: the layout adds the fields and buttons created here, the listeners need the
    // buttons, and pack sizes the dialog so setVisible can center it from its bounds.
    this.initComponents();
    this.layoutComponents();
    this.initListeners();
    this.pack();
  }

  public int getState() {
    return state;
  }

  public String getUserName() {
    return txtName.getText();
  }

  public String getLicenseKey() {
    return txtKey.getText();
  }

  private void initListeners() {
    btnDemo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        state = DEMO;
        setVisible(false);
      }
    });

    btnRegister.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // With an invalid key, state stays unchanged and the dialog stays open after the error
        // message, so the user can try again.
        boolean valid = validateKey();
        if(valid) {
          state = REGISTER;
          setVisible(false);
        }
      }
    });

    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        state = CANCEL;
        setVisible(false);
      }
    });
  }

  /**
   * Recomputes the expected key from the current name and keyCode and compares case-insensitively,
   * so "ab12" matches "AB12"; only the entered key's length is logged, never the key itself.
   */
  private boolean validateKey() {
    // Compare the entered key to the calculated key
    String key = txtKey.getText();
    if(Main.DEBUG) _log.debug("Testing key of length " + key.length());
    String name = txtName.getText();
    if(Main.DEBUG) _log.debug("Testing name: '" + name + "'");
    String check = RegistrationUtil.calculateKey(name,keyCode);
    if(Main.DEBUG) _log.debug("Checked key calculated");
    if(!key.equalsIgnoreCase(check)) {
      String msg = getStr("registration.invalid.key.msg");
      String title = getStr("registration.invalid.key.title");
      JOptionPane.showMessageDialog(this,msg,title,JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Centers the dialog each time it is shown; hiding skips the placement.
   */
  public void setVisible(boolean b) {
    if(b) {
      Rectangle d = getParent().getBounds();
      Rectangle m = getBounds();
      if(d.getX() <= 0) {
        //parent at or left of the screen origin: center on the screen instead
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        d = new Rectangle(0,0,dim.width,dim.height);
      }
      // Example: a parent at x 100, y 50, sized 800 by 600, has its center at (500, 350), so a 400
      // by 300 dialog goes to (300, 200).
      int x = (int)(d.getCenterX() - (int)(m.width/2));
      int y = (int)(d.getCenterY() - (int)(m.height/2));
      setLocation(x,y);
    }
    super.setVisible(b);
  }

  /**
   * Convenience form that never offers the demo button.
   */
  public RegistrationDialog(JFrame parent, String kc) {
    this(parent,false,kc);
  }

  private String getStr(String key) {
    return Main.getBundle().getString(key);
  }

  private void layoutComponents() {
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(2,2,2,2);
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.gridwidth = 2;
    p.add(imageComponent,gbc);
    gbc.gridy++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    for(int i=0;i<lblRegistration.length;i++) {
      // The last message line gets all spare vertical space and sticks to the top-left of its
      // cell; the weights are reset after it so later rows stay compact.
      if(i == lblRegistration.length - 1) {
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
      }
      p.add(lblRegistration[i],gbc);
      if(i == lblRegistration.length - 1) {
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.CENTER;
      }
      gbc.gridy++;
    }
    String _temp = getStr("registration.keycode.label") + " " + keyCode;
    p.add(new JLabel(_temp,JLabel.CENTER),gbc);
    gbc.gridy++;
    // The name and key rows each put a right-aligned label and its field side by side, one column
    // apiece.
    gbc.gridwidth = 1;
    gbc.weighty = 0.0;
    p.add(new JLabel(getStr("registration.name.label"),JLabel.RIGHT),gbc);
    p.add(txtName,gbc);
    gbc.gridy++;
    p.add(new JLabel(getStr("registration.key.label"),JLabel.RIGHT),gbc);
    p.add(txtKey,gbc);
    gbc.gridy++;
    gbc.gridwidth = 2;
    //add buttons
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton buyNow = new JButton(getStr("demo.buynow.button"));
    // Buy Now only opens the purchase page; it neither changes state nor closes the dialog.
    buyNow.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Main.openURL(getStr("demo.buynow.url"));
      }
    });
    buttonPanel.add(buyNow);
    if(demoAllowed) buttonPanel.add(btnDemo);
    buttonPanel.add(btnRegister);
    buttonPanel.add(btnCancel);
    p.add(buttonPanel,gbc);
    setContentPane(p);
  }

  private void initComponents() {
    txtName = new JTextField(20);
    txtKey = new JTextField(20);
    btnDemo = new JButton(getStr("registration.demo.button"));
    btnRegister = new JButton(getStr("registration.register.button"));
    btnCancel = new JButton(getStr("registration.cancel.button"));
    // The image path comes from the resource bundle; if no such resource exists, a 200 by 200 red
    // panel takes its place so the layout keeps its shape.
    URL url = getClass().getResource(getStr("registration.image"));
    if(url != null) {
      if(Main.DEBUG) _log.debug("image found");
      imageComponent = new JLabel(new ImageIcon(url));
    }
    else {
      if(Main.DEBUG) _log.debug("No image found, putting in panel");
      imageComponent = new JPanel();
      imageComponent.setBackground(Color.RED);
      imageComponent.setMinimumSize(new Dimension(200,200));
      imageComponent.setPreferredSize(new Dimension(200,200));
    }
    //need to determine how many days left in demo
    String temp = getStr("registration.msg");
    String daysLeft = String.valueOf(Main.daysLeftInDemo());
    // Without demo, the message always shows zero days left.
    if(!demoAllowed) daysLeft = "0";
    // The placeholder is matched as a regular expression; the text is then split on newlines into
    // one centered label per line, since each plain-text JLabel shows a single line.
    temp = temp.replaceAll("#days.left#",daysLeft);
    String[] labels = temp.split("\n");
    lblRegistration = new JLabel[labels.length];
    for(int i=0;i<lblRegistration.length;i++) {
      lblRegistration[i] = new JLabel(labels[i],JLabel.CENTER);
    }
  }
}
