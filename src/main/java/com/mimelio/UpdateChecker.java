/*
 * Checks for a newer program build in the background and offers the download. The constructor
 * starts the thread at once. run waits two seconds, then shouldCheckForUpdate compares the stored
 * time of the last check with the chosen frequency and asks the user for consent. checkForUpdate
 * reads a status file whose first line is a build number. If that build is newer, processUpdate
 * reads the version, the location and the notes. getNewVersion shows them in a modal dialog, and
 * openURL hands the location to an operating-system command.
 */
package com.mimelio;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class UpdateChecker extends Thread {

  private static final Logger log = Logger.getLogger(UpdateChecker.class);

  public UpdateChecker() {
    // Starting here means run executes on this new thread as soon as the object is built, so
    // callers only need to construct it.
    start();
  }

  /** {@inheritDoc} */
  public void run() {
    try {
      // An interrupt during the two-second wait is only logged, and the check still goes ahead.
      sleep(2000);
    } catch(InterruptedException exception) {
      log.error("Error waiting to start the update checker", exception);
    }

    if(this.shouldCheckForUpdate()) {
      checkForUpdate();
    }
  }

  private boolean shouldCheckForUpdate() {
    // A default of 0 makes the difference equal to the current time, so a first run passes every
    // interval.
    long lastCheck = Main.getApplicationPreferences().getLong("last.update.check", 0);
    long difference = System.currentTimeMillis() - lastCheck;
    // Values 0 to 3 pick day, week, 30 days or never, and a missing setting means daily.
    int updateFrequency = Main.getApplicationPreferences().getInt("update.check.frequency", 0);
    switch(updateFrequency) {
    case 0: // Day
      // One day is 86,400,000 ms, so a check 10 hours ago (36,000,000 ms) returns false.
      if(difference < 24 * 60 * 60 * 1000) {
        return false;
      }
      break;
    case 1: // Week
      // One week is 604,800,000 ms, which still fits in an int.
      if(difference < 7 * 24 * 60 * 60 * 1000) {
        return false;
      }
      break;
    case 2: // 30 days
      // 30 days is 2,592,000,000 ms, which is above the int maximum of 2,147,483,647, so 30L
      // forces long arithmetic.
      if(difference < 30L * 24 * 60 * 60 * 1000) {
        return false;
      }
      break;
    case 3: // Never
      return false;
    default:
      log.warn("Unknown update frequency:" + updateFrequency);
      return false;
    }

    // This prompt is reached only after the interval has passed. A "no" returns before the
    // timestamp is saved, so the user is asked again on the next start.
    String shouldCheckTitle = Main.getBundle().getString("should.check.update.title");
    String shouldCheckMessage = Main.getBundle().getString("should.check.update.message");
    int answer = JOptionPane.showConfirmDialog(Main.getParentReference(),
      shouldCheckMessage,
      shouldCheckTitle,
      JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE);
    // Closing the dialog returns -1, which counts as no.
    return (answer == JOptionPane.YES_OPTION);
  }

  private void checkForUpdate() {
    // The timestamp is saved before the fetch, so a failed or empty download still waits a full
    // interval.
    Main.getApplicationPreferences().putLong("last.update.check", System.currentTimeMillis());
    BufferedReader reader = null;
    try {
      // A malformed build number or any network error falls through to the single catch, is
      // logged, and nothing is shown.
      int currentBuildNumber = Integer.parseInt(Main.getBundle().getString("buildNumber"));
      log.debug("Current Build Number: " + currentBuildNumber);
      URL url = new URL(Main.getBundle().getString("statusFile"));
      InputStreamReader isr = new InputStreamReader(url.openStream());
      reader = new BufferedReader(isr);
      // An empty status file makes readLine return null, and parseInt(null) then throws and is
      // caught below.
      int newBuildNumber = Integer.parseInt(reader.readLine());
      log.debug("New Build Number: " + newBuildNumber);
      // An equal or older build ends the check silently.
      if(newBuildNumber > currentBuildNumber) {
        processUpdate(reader);
      }
    } catch(Exception exception) {
      log.error("Error checking for update", exception);
    } finally {
      if(reader != null) {
        try {
          reader.close();
        } catch(Throwable throwable) {
          log.error("Error closing stream for update check", throwable);
        }
      }
    }
  }

  /**
   * Lines after the build number are read in order: version, location, then every remaining line
   * as the notes, each ending in a newline. If lines are missing, version and location are null,
   * and a null location is rejected later by webAddress.
   */
  private void processUpdate(BufferedReader reader) throws Exception {
    String newVersionNumber = reader.readLine();
    String location = reader.readLine();
    ArrayList<String> al = new ArrayList<String>();
    String line = reader.readLine();
    while(line != null) {
      al.add(line);
      line = reader.readLine();
    }

    StringBuffer sb = new StringBuffer();
    Iterator i = al.iterator();
    while(i.hasNext()) {
      sb.append(i.next().toString());
      sb.append('\n');
    }
    if(getNewVersion(newVersionNumber, sb.toString())) {
      openURL(location);
    }
  }

  private boolean getNewVersion(String newVersionNumber, String versionMessage) {
    String title = Main.getBundle().getString("new.version.title");
    String msg = Main.getBundle().getString("new.version.message");
    JTextArea updateMessage = new JTextArea(versionMessage);
    // Disabling the text area keeps the notes from being edited.
    updateMessage.setEnabled(false);
    String version = Main.getBundle().getString("new.version.number") + " " + newVersionNumber;

    JButton btnCancel = new JButton(Main.getBundle().getString("registration.cancel.button"));
    JButton btnUpdate = new JButton(Main.getBundle().getString("button.update"));

    JPanel dialogPanel = new JPanel(new GridBagLayout());
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(btnCancel);
    buttonPanel.add(btnUpdate);

    GridBagConstraints gbc = new GridBagConstraints();
    // RELATIVE together with a rising gridy puts each component on its own row.
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridy = 0;
    dialogPanel.add(new JLabel(msg), gbc);

    gbc.gridy++;
    dialogPanel.add(new JLabel(version), gbc);

    gbc.gridy++;
    dialogPanel.add(updateMessage, gbc);

    gbc.gridy++;
    dialogPanel.add(buttonPanel, gbc);

    JDialog dialog = new JDialog(Main.getParentReference(), title , true);
    dialog.setContentPane(dialogPanel);
    dialog.pack();
    int width = dialog.getBounds().width;
    int height = dialog.getBounds().height;
    int masterWidth = Main.getParentReference().getBounds().width;
    int masterHeight = Main.getParentReference().getBounds().height;
    // The dialog is centred on the parent: a 300x200 dialog over an 800x600 parent at (100,50)
    // gets offsets (250,200) and lands at (350,250).
    int offsetX = (masterWidth - width) / 2;
    int offsetY = (masterHeight - height) / 2;
    int newX = Main.getParentReference().getBounds().x + offsetX;
    int newY = Main.getParentReference().getBounds().y + offsetY;
    dialog.setLocation(newX, newY);
    Toggle t = new Toggle(dialog);
    btnCancel.addActionListener(t);
    btnUpdate.addActionListener(t);

    // The dialog is modal, so this call blocks until Toggle hides it.
    dialog.setVisible(true);
    // Only the update button gives true. Closing the window leaves the source null, which counts
    // as cancel.
    return btnUpdate == t.getSource();
  }

  private void openURL(String location) throws IOException {
    String address = webAddress(location);
    // When the "mrj.version" property is set, "open" is used; otherwise the address goes to
    // rundll32's URL handler.
    if(System.getProperty("mrj.version") != null) {
      // mac
      // open URL in browser
      String[] commands = new String[]{"open", address};
      Runtime.getRuntime().exec(commands);
    } else {
      String[] commands = new String[]{"rundll32", "url.dll,FileProtocolHandler", address};
      Runtime.getRuntime().exec(commands);
    }
  }

  /**
   * Only absolute http or https URIs with a host pass, after trimming. A relative path has no
   * scheme and is rejected. toASCIIString escapes non-ASCII characters before the address reaches
   * the command.
   */
  private String webAddress(String location) throws IOException {
    if(location == null) {
      throw new IOException("No update location given");
    }
    URI uri;
    try {
      uri = new URI(location.trim());
    } catch(URISyntaxException exception) {
      throw new IOException("Invalid update location: " + location);
    }
    String scheme = uri.getScheme();
    if(scheme == null || uri.getHost() == null
        || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
      throw new IOException("Invalid update location: " + location);
    }
    return uri.toASCIIString();
  }

  /**
   * Shared by both buttons: it records which one fired and hides the dialog, which lets the
   * blocked setVisible call return.
   */
  class Toggle implements ActionListener {
    /**
     * Stays null until a button is clicked.
     */
    private Object target;
    private JDialog window;
    public Toggle(JDialog w) {
      window = w;
    }

    public Object getSource(){
      return target;
    }

    public void actionPerformed(ActionEvent event) {
      target = event.getSource();
      window.setVisible(false);
    }
  } // end class Toggle

}
