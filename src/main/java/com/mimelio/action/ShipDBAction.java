/*
 * Builds a plain-text report: the stored username, then a recursive listing of the working
 * directory. It attaches the database script file and mails both to the support address through
 * the SMTP host that the constructor puts into the system properties. The outcome is shown to the
 * user as a success or failure dialog.
 */
package com.mimelio.action;

import com.mimelio.Main;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Emails the database files back to the support staff.
 *
 */
public class ShipDBAction extends AbstractAction {

  private static Log log = LogFactory.getLog(ShipDBAction.class);
  /** Format used to output dates */
  private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  /**
   * Creates new ShipDBAction action with an icon and label.
   * @param icon the icon to use
   */
  public ShipDBAction(Icon icon) {
    super(Main.getBundle().getString("action.shipDB"), icon);
    Properties props = System.getProperties();
    // This changes the JVM-wide system properties, so the host applies to every mail session built
    // from them afterwards.
    props.put("mail.smtp.host", Main.getBundle().getString("smtp"));
  } // ShipDBAction(Icon)

  /**
   * Each level indents by four spaces. Files are listed first, one per line as short date-time,
   * tab, size in bytes, tab, name; subdirectories follow, each with its own contents.
   */
  private void populateDirectory(File directory, StringBuffer body, int indent) {
    StringBuffer indentStr = new StringBuffer();
    for(int j = 0; j < indent; j++) {
      indentStr.append(' ');
    }
    File[] children = directory.listFiles();
    // null when the directory cannot be read: it is listed without contents.
    if(children == null) {
      return;
    }

    // put all the files first
    for(int i = 0; i < children.length; i++) {
      // exclude directories
      if(!children[i].isDirectory()) {
        body.append(indentStr);
        body.append(df.format(new Date(children[i].lastModified())));
        body.append('\t');
        body.append(children[i].length());
        body.append('\t');
        body.append(children[i].getName());
        body.append('\n');
      }
    }
    // now put all the directories
    for(int i = 0; i < children.length; i++) {
      if(children[i].isDirectory()) {
        body.append(indentStr);
        body.append("Directory: ");
        body.append(children[i].getName());
        body.append('\n');
        // The deeper call adds four spaces, so the contents of a first-level subdirectory start at
        // column 4.
        populateDirectory(children[i], body, indent + 4);
      }
    }
  } // populateDirectory(File, StringBuffer, int)

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent actionEvent) {
    StringBuffer body = new StringBuffer("Username: ");
    // Without a saved username the report says so rather than leaving the field empty.
    body.append(Main.getApplicationPreferences().get("username", "Username not set"));
    body.append("\n\nFile information:\n\n");
    // "." is the process working directory, so the listing depends on where the program was
    // launched.
    File f = new File(".");
    populateDirectory(f, body, 0);
    // The attachment path is fixed per platform by databaseFile.
    File scriptFile = databaseFile();
    
    try {
      Session session = Session.getDefaultInstance(System.getProperties(), null);
      MimeMessage msg = new MimeMessage(session);
      msg.setHeader("X-Mailer", "PDAbs");
      msg.setSubject("Database upload from user");
      msg.setFrom(new InternetAddress(Main.getBundle().getString("from.emailaddress")));
      msg.addRecipient(Message.RecipientType.TO, new InternetAddress(Main.getBundle().getString("support.emailaddress")));
      
      // create the part containing the actual message
      Multipart multipart = new MimeMultipart();
      // Part one is the text report; part two, added below, is the file attachment.
      BodyPart messageBodyPart = new MimeBodyPart();
      messageBodyPart.setText(body.toString());
      multipart.addBodyPart(messageBodyPart);
      
      // create the part containing the database file
      messageBodyPart = new MimeBodyPart();
      DataSource source = new FileDataSource(scriptFile);
      messageBodyPart.setDataHandler(new DataHandler(source));
      messageBodyPart.setFileName(scriptFile.getName());
      multipart.addBodyPart(messageBodyPart);
      
      // add the total part to the message and send
      msg.setContent(multipart);
      
      // Any exception while building or sending the message reaches the catch, which logs it and
      // shows the failure message.
      Transport.send(msg);
      JOptionPane.showMessageDialog(Main.getParentReference(), Main.getBundle().getString("mail.success.message"));
    } catch(Exception e) {
      log.error("Error sending email", e);
      JOptionPane.showMessageDialog(Main.getParentReference(), Main.getBundle().getString("mail.failure.error.message"));
    }
  } // actionPerformed(ActionEvent)

  /**
   * When the "mrj.version" property is set, a fixed shared folder is used; otherwise the path is
   * "data/pdabs.script" under the working directory.
   */
  private File databaseFile() {
    if(System.getProperty("mrj.version") != null) {
      return new File("/Users/Shared/com.mimelio.pdabs", "pdabs.script");
    } else {
      return new File("data", "pdabs.script");
    }
  } // databaseFile()

} // ShipDBAction
