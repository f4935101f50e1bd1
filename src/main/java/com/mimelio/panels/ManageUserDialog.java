/*
 * Shows a modal dialog that lists the clients of the current HotSync user and edits one profile
 * per client: goal, age, weight, target heart rate range, health notes and a date. Each database
 * step opens its own Hibernate session, and shared state sits in displayedProfile and the list
 * model. Selecting a list entry loads that client's profile into the fields. Losing focus on a
 * field writes any changed values back. A double click makes the entry the application's current
 * client. The buttons add, rename, delete or archive clients, and rename and delete also reach the
 * per-client tables in tablesToUpdate through their pun column. The range is computed from a
 * resting rate entered in a nested dialog, on a worker thread.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.data.BaseObject;
import com.mimelio.data.ClientProfileDB;
import com.mimelio.data.ClientsDB;
import com.mimelio.data.WEWorkDB;
import com.mimelio.util.BoundDocument;
import com.mimelio.util.NumberDocument;
import com.mimelio.util.SwingWorker;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

/**
 * Modal dialog bound to the main frame. It keeps the displayed fields, the selected list entry and
 * displayedProfile in step, and every path that changes displayedProfile calls authorizeCalculate
 * afterwards.
 */
public class ManageUserDialog extends JDialog {
    
    /** The logger for this class */
    private static final Logger _log = Logger.getLogger(ManageUserDialog.class);
    
    //INPUT FIELDS
    private JTextField txtGoal;
    /**
     * Age and weight accept digits only, through NumberDocument, and are read back with
     * integerFormat and sToI.
     */
    private JTextField txtAge;
    private JTextField txtWeight;
    /**
     * Labels, not editable fields: the low and high ends of the range are set only by
     * populateDisplay, clearDisplay and calculateTHRR.
     */
    private JLabel txtTHRRL;
    private JLabel txtTHRRR;
    private JTextArea txtConsiderations;
    
    //LIST AND BUTTONS
    private JList lstUsers;
    /**
     * Shows the name of the application's current client (Main.getClient()), which may differ from
     * the list selection.
     */
    private JLabel lblCurrentUser; 
    private JButton btnNew;
    private JButton btnRename;
    private JButton btnDelete;
    private JButton btnOk;
    private JButton btnCalculateTHRR;
    
    private JDatePicker datePicker;
    
    //model
    private Model model;
    
    /**
     * Profile behind the fields, or null when nothing is selected. For a client with no stored
     * profile it is a new object that holds only the pun, and the first save inserts it.
     */
    private ClientProfileDB displayedProfile;
    
    /**
     * Parses age and weight text in compare.
     */
    private NumberFormat integerFormat;
    
    /**
     * HotSync user the list was loaded for; setVisible compares it with Main.getHotSyncUser() to
     * decide on a reload.
     */
    private String currentHotSyncUser;
    
    /**
     * Create a new instance
     */
    public ManageUserDialog(JFrame parent) {
        // Order matters: components must exist before layout and listeners, loadData fills the
        // model, authorizeCalculate disables the button while displayedProfile is still null, and
        // pack sizes the dialog so setVisible can center it.
        super(parent, Main.getBundle().getString("mud.title"), true);
        setResizable(false);
        initComponents();
        layoutComponents();
        initListeners();
        loadData();
        authorizeCalculate();
        pack();
    }
    
    /**
     * Initialize the listeners
     */
    private void initListeners() {
        btnCalculateTHRR.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                calculateTHRR();
            }
        });
        btnNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addItem();
            }
        });
        btnRename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                renameItem();
            }
        });
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteItem();
            }
        });
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });
        // A single click reloads the profile and a double click makes the entry the current
        // client; clicks with no selection are ignored.
        lstUsers.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if (lstUsers.getSelectedIndex() < 0) return;

                if (event.getClickCount() == 1) {
                    populateDisplay();
                } else if (event.getClickCount() == 2) {
                    setUser();
                }
            }
        });
        // Covers keyboard and programmatic selection changes, such as setSelectedValue in addItem
        // and setDefault, or the cleared selection after a delete.
        lstUsers.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                populateDisplay();
            }
        });
        
        // One listener serves every field, and saveUpdate compares all of them, so leaving any
        // field saves every pending change at once.
        FocusListener saveListener = new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                saveUpdate();
            }
        };
        
        txtGoal.addFocusListener(saveListener);
        txtAge.addFocusListener(saveListener);
        txtWeight.addFocusListener(saveListener);
        txtTHRRL.addFocusListener(saveListener);
        txtTHRRR.addFocusListener(saveListener);
        txtConsiderations.addFocusListener(saveListener);
    }
    
    /**
     * enable the ability to calculate the target heart rate range if there is an age
     * to calculate it with
     */
    private void authorizeCalculate() {
        // The maximum rate is 220 less the age, so an age under 1 (for example a cleared field
        // stored as 0) keeps the button disabled with an explanatory tooltip.
        if (displayedProfile == null || 
                displayedProfile.getAge() == null || 
                displayedProfile.getAge().intValue() < 1) {
            btnCalculateTHRR.setEnabled(false);
            btnCalculateTHRR.setToolTipText(getStr("mud.thrr.calculate.disabled"));
        } else {
            btnCalculateTHRR.setEnabled(true);
            btnCalculateTHRR.setToolTipText(null);
        }
    }
    
    /**
     * asks for the resting heart rate, then calculates and saves the
     * target heart rate range of the displayed profile
     */
    private void calculateTHRR() {
        // RestingHRDialog is modal and shows itself in its constructor, so getRHR runs only after
        // the user has closed it.
        RestingHRDialog r = new RestingHRDialog(this);
        final int rhr = r.getRHR();
        // -1 stands for Cancel, a closed window or text that does not parse.
        if (rhr == -1) return;
        
        // The query and save run in construct, off the event thread; finished shows the result
        // afterwards.
        new SwingWorker() {
            public Object construct() {
                Session session = null;
                // Starts at 220, and a matching WEWorkDB row replaces it with that row's weight.
                // The maximum rate is 220 less the age, whatever the weight.
                int weight = 220;
                try {
                    session = Main.getSessionFactory().openSession();
                    // Picks the row of the displayed client whose daysNum is the latest
                    // one up to today that has a weight. Several rows can share that daysNum, and
                    // only the first is used.
                    String hql = "from WEWorkDB where pun = :pun and daysNum = " +
                    "(select max(s.daysNum) from WEWorkDB s where " +
                    "s.pun = :pun and s.daysNum <= :daysNum and weight != null)";
                    Query query = session.createQuery(hql);
                    query.setString("pun", displayedProfile.getPun());
                    // Today's date is turned into a day number, so that rows up to today are
                    // considered.
                    query.setLong("daysNum", Main.calculateDaysNum(new Date()));
                    List list = query.list();
                    if (list.size() > 0) {
                        WEWorkDB w = (WEWorkDB) list.get(0);
                        weight = w.getWeight();
                    }
                } catch (HibernateException e) {
                    _log.error("Hibernate Error",e);
                } finally {
                    try {
                        if(session!=null) session.close();
                    } catch(HibernateException e) {
                        _log.error("Exception thrown",e);
                    }
                }
                // Worked example: age 45 gives 220 - 45 = 175, and
                // rhr 70 leaves a reserve of 105. Low is 105 * .55 + 70 = 127.75 and high is 105 *
                // .85 + 70 = 159.25. The int casts truncate these to 127 and 159.
                int age = displayedProfile.getAge().intValue();
                int mhr = 220 - age;
                double reserve = mhr - rhr;
                double thrrlow = reserve * .55;
                double thrrhigh = reserve * .85;
                thrrlow += rhr;
                thrrhigh += rhr;
                displayedProfile.setThrrl(new Integer((int) thrrlow));
                displayedProfile.setThrrr(new Integer((int) thrrhigh));
                // The new range is stored straight away, marked dirty like any other edit.
                saveProfile(displayedProfile);
                return null;
            }
            public void finished() {
                // Only the two range labels are refreshed; the other fields already show the
                // profile.
                txtTHRRL.setText(displayedProfile.getThrrl().toString());
                txtTHRRR.setText(displayedProfile.getThrrr().toString());
            }
        }.start();
    }
    
    /**
     * method populates the display
     */
    private void populateDisplay() {
        _log.debug("populateDisplay called");
        // Null when the selection was cleared, for example by deleteUser after a delete.
        ClientsDB c = (ClientsDB) lstUsers.getSelectedValue();
        if (c == null) {
            displayedProfile = null;
            clearDisplay();
            authorizeCalculate();
            return;
        }
        // loadProfile returns null both when no row exists and when the query fails, and both
        // cases get the blank display.
        displayedProfile = loadProfile(c);
        if (displayedProfile == null) {
            clearDisplay();
            // The placeholder is not the client's notes.
            txtConsiderations.setText("");
            // The pun is the client name, which is how loadProfile and deleteUser find the profile
            // again.
            displayedProfile = new ClientProfileDB();
            displayedProfile.setPun(c.getName());
            authorizeCalculate();
            return;
        }
        txtGoal.setText(displayedProfile.getGoal());
        txtAge.setText(displayedProfile.getAge().toString());
        txtWeight.setText(displayedProfile.getWeight().toString());
        // Missing range values show the same "000" placeholder that clearDisplay uses.
        if (displayedProfile.getThrrl() == null) {
            txtTHRRL.setText("000");
        } else {
            txtTHRRL.setText(displayedProfile.getThrrl().toString());
        }
        if (displayedProfile.getThrrr() == null) {
            txtTHRRR.setText("000");
        } else {
            txtTHRRR.setText(displayedProfile.getThrrr().toString());
        }
        txtConsiderations.setText(displayedProfile.getHealth());
        // The stored day number is converted back to a Date for the picker.
        datePicker.setSelectedDate(Main.calculateDate(displayedProfile.getDaysNum().longValue()));
        authorizeCalculate();
    }
    
    /**
     * method to compare strings to integers
     */
    private boolean compare(String s, Integer i) {
        // Returns true when the text and the number match. Two nulls match; a null on one side
        // only does not.
        if (s == null && i == null) {
            return true;
        } else if (s == null) {
            return false;
        } else if (i == null) {
            return false;
        } else {
            // Unparseable text, including an empty string, leaves parsed at 0. So an empty field
            // matches a stored 0 and is not saved again, while "45" against 45 also matches.
            int parsed = 0;
            try {
                parsed = integerFormat.parse(s).intValue();
            } catch (ParseException e) {}
            return parsed == i.intValue();
        }
    }
    
    /**
     * method to update the object when a field was changed
     */
    private void saveUpdate() {
        // Nothing to save while no client is selected.
        if (displayedProfile == null) return;
        boolean modified = false;
        // Plain equals, so a null goal against any field text, even an empty one, counts as a
        // change.
        if (!txtGoal.getText().equals(displayedProfile.getGoal())) {
            _log.debug("modified on goal");
            displayedProfile.setGoal(txtGoal.getText());
            modified = true;
        }
        if (!compare(txtAge.getText(), displayedProfile.getAge())) {
            _log.debug("modified on age");
            // sToI stores an empty field as 0.
            displayedProfile.setAge(sToI(txtAge.getText()));
            modified = true;
        }
        if (!compare(txtWeight.getText(), displayedProfile.getWeight())) {
            _log.debug("modified on weight");
            displayedProfile.setWeight(sToI(txtWeight.getText()));
            modified = true;
        }
        if (!txtConsiderations.getText().equals(displayedProfile.getHealth())) {
            _log.debug("modified on considerations");
            displayedProfile.setHealth(txtConsiderations.getText());
            modified = true;
        }
        // The picker's date is always compared, as a day number cast to int, so a changed date
        // alone is enough to save.
        int daysNum = (int) Main.calculateDaysNum(datePicker.getSelectedDate());
        _log.debug("Temp date: "+daysNum);
        if (displayedProfile.getDaysNum() == null ||
                displayedProfile.getDaysNum().intValue() != daysNum) {
            _log.debug("modified on date: "+(displayedProfile.getDaysNum() == null?"NULL":displayedProfile.getDaysNum().toString()));
            displayedProfile.setDaysNum(new Integer(daysNum));
            modified = true;
        }
        // At most one save per focus change, and none when nothing differs.
        if (modified) {
            saveProfile(displayedProfile);
        }
    }
    
    /**
     * method to save or update a client profile
     */
    private void saveProfile(ClientProfileDB c) {
        // The dirty flag is set before every save. saveOrUpdate inserts a profile created in
        // populateDisplay and updates one that was loaded.
        c.setIsDirty(true);
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            session.saveOrUpdate(c);
            t.commit();
        } catch (HibernateException e) {
            // Failures are only logged; the caller is not told and the in-memory profile keeps its
            // new values.
            _log.error("Hibernate Error",e);
        } finally {
            try {
                if(session!=null) session.close();
            } catch(HibernateException e) {
                _log.error("Exception thrown",e);
            }
        }
    }
    
    /**
     * method to parse a string into an Integer
     */
    private Integer sToI(String s) {
        // Null or empty text becomes 0, so a cleared age field is stored as 0 and
        // authorizeCalculate then disables the calculation.
        if (s == null || s.length() == 0) return new Integer(0);
        return new Integer(s);
    }
    
    /**
     * method to clear the display
     */
    private void clearDisplay() {
        _log.debug("Entering clearDisplay");
        txtGoal.setText("");
        txtAge.setText("");
        txtWeight.setText("000");
        txtTHRRL.setText("000");
        txtTHRRR.setText("000");
        // Placeholder text for an empty selection; populateDisplay replaces it with an empty
        // string when a client simply has no profile yet.
        txtConsiderations.setText("No User Selected");
        // The date resets to today.
        datePicker.setSelectedDate(new Date());
    }
    
    /**
     * method to load the profile for a particular client
     */
    private ClientProfileDB loadProfile(ClientsDB c) {
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            // Profiles are matched to clients by name in the pun column, and only the first match
            // is used.
            Query q = session.createQuery("from ClientProfileDB where pun = :p");
            q.setString("p", c.getName());
            List l = q.list();
            if (l.size() >= 1) return (ClientProfileDB) l.get(0);
            return null;
        } catch (HibernateException e) {
            _log.error("Hibernate Error",e);
            return null;
        } finally {
            try {
                if(session!=null) session.close();
            } catch(HibernateException e) {
                _log.error("Exception thrown",e);
            }
        }
    }
    
    /**
     * Method to display dialog centered on the screen
     */
    public void setVisible(boolean b) {
        if(b) {
            // Centers on the screen using the current bounds, which is why the constructor packs
            // before the dialog is first shown.
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle m = getBounds();
            
            int x = (d.width - m.width) / 2;
            int y = (d.height - m.height) / 2;
            
            setLocation(x,y);
            
            // The list is reloaded when the main window has switched HotSync user since.
            if (!Main.getHotSyncUser().equals(currentHotSyncUser)) {
                // The model is emptied first because loadData only appends; without this, entries
                // would be listed twice.
                model.setList(new ArrayList());
                loadData();
            }
            if (Main.getClient() != null) {
                lblCurrentUser.setText(Main.getClient().getName());
                // Selects the current client and shows that client's profile each time the dialog
                // opens.
                setDefault();
            }
        }
        super.setVisible(b);
    }
    
    /**
     * method to select the current user in the list
     */
    private void setDefault() {
        _log.debug("setting Default");
        int oid = Main.getClient().getOid().intValue();
        // Linear search of the list by oid. If nothing matches, the selection stays as it was and
        // populateDisplay reflects that.
        for (int i = 0; i < lstUsers.getModel().getSize(); i++) {
            ClientsDB db = (ClientsDB) lstUsers.getModel().getElementAt(i);
            if (db.getOid().intValue() == oid) {
                lstUsers.setSelectedValue(db, true);
            }
        }
        // Called even after setSelectedValue, whose selection event already repopulates, so the
        // display is refreshed when the selection did not change.
        populateDisplay();
    }
    
    /**
     * method is set to determine if a name exists
     */
    private boolean nameExists(String s) {
        Session session = null;
        // Case-insensitive match over every ClientsDB row, whatever its HotSync user or deleted
        // and archived flags, so "Ann" and "ANN" collide.
        String sql = "from ClientsDB where lower(name) = lower(:name)";
        try {
            session = Main.getSessionFactory().openSession();
            Query q = session.createQuery(sql);
            q.setString("name",s);
            List results = q.list();
            if (results == null || results.size() == 0) return false;
            return true;
        } catch (HibernateException e) {
            _log.error("Hibernate Error",e);
            // A failed query is treated as an existing name, so addItem shows the error and asks
            // again.
            return true;
        } finally {
            try {
                if(session!=null) session.close();
            } catch(HibernateException e) {
                _log.error("Exception thrown",e);
            }
        }
    }
    
    /**
     * add a new user
     */
    private void addItem() {
        BoundDocument doc = new BoundDocument(21);
        JTextField tf = new JTextField(doc,"",21);
        Object[]   msg = {
            getStr("mud.new.name.text"),
            tf
        };
        // The text field is read however the message box is closed, so closing it with text typed
        // still adds that name.
        JOptionPane.showMessageDialog(this, msg, 
                getStr("mud.new.name.title"), 
                JOptionPane.QUESTION_MESSAGE);
        String s = tf.getText();
        // The duplicate check runs before the empty check, and a duplicate re-prompts through a
        // recursive call.
        if (nameExists(s)) {
            JOptionPane.showMessageDialog(this, 
                    getStr("mud.name.exists.msg"), 
                    getStr("mud.name.exists.title"), 
                    JOptionPane.ERROR_MESSAGE);
            addItem();
            return;
        } else if (s == null || s.length() == 0) {
            return;
        } else {
            ClientsDB c = new ClientsDB();
            c.setName(s);
            // The new client belongs to the current HotSync user, which keeps it in loadData's
            // query.
            c.setHotSyncUser(Main.getHotSyncUser());
            c.setIsDirty(true);
            Session session = null;
            try {
                session = Main.getSessionFactory().openSession();
                Transaction t = session.beginTransaction();
                session.save(c);
                t.commit();
                // Added to the model only after the commit, and appended at the end rather than in
                // loadData's sorted order.
                model.addItem(c);
                // Selecting the new client fires populateDisplay, which finds no profile and
                // prepares a blank one.
                lstUsers.setSelectedValue(c, true);
            } catch (HibernateException e) {
                _log.error("Hibernate Error",e);
            } finally {
                try {
                    if(session!=null) session.close();
                } catch(HibernateException e) {
                    _log.error("Error closing session",e);
                }
            }
            authorizeCalculate();
        }
    }
    
    /**
     * method to rename the selected user
     */
    private void renameItem() {
        // Null on Cancel.
        String s = JOptionPane.showInputDialog(this, getStr("mud.change.name.text"));
        _log.debug("S is "+s);
        // Blank names are rejected before anything else runs.
        if (s == null || s.trim().length() == 0) return;
        ClientsDB c = (ClientsDB) lstUsers.getSelectedValue();
        if (c == null) return;
        // The client's records are tied to it by name, so they are moved to the new name in the
        // same transaction as the client.
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            for (int i = 0; i < tablesToUpdate.length; i++) {
                // Plain SQL on the session's own JDBC connection, so these updates share the
                // transaction with the client update. Each name from tablesToUpdate is uppercased
                // as the table name.
                PreparedStatement ps = session.connection().prepareStatement(
                        "UPDATE " + tablesToUpdate[i].toUpperCase() + " SET PUN = ? WHERE PUN = ?");
                ps.setString(1, s);
                ps.setString(2, c.getName());
                ps.executeUpdate();
                ps.close();
            }
            // The name is changed only after all linked rows have been moved off the old name,
            // since their WHERE clause matches the old name.
            c.setName(s);
            c.setIsDirty(true);
            session.update(c);
            t.commit();
        } catch (Exception e) {
            _log.error("Error renaming client", e);
            return;
        } finally {
            try {
                if(session!=null) session.close();
            } catch(HibernateException e) {
                _log.error("Error closing session",e);
            }
        }
        // Repaints the list so the new name appears.
        model.update();
        // When the renamed client is the application's current client, Main and the label are
        // given the new name too.
        if (Main.getClient() != null && c.getOid().equals(Main.getClient().getOid())) {
            Main.setClient(c);
            lblCurrentUser.setText(c.getName());
            Main.databaseUpdated();
        }
        authorizeCalculate();
    }
    
    /**
     * method to delete a user from the database
     */
    private void deleteItem() {
        JRadioButton del = new JRadioButton(getStr("mud.delete.client.del"));
        final JRadioButton arc = new JRadioButton(getStr("mud.delete.client.arc"));
        ButtonGroup bg = new ButtonGroup();
        bg.add(del);
        bg.add(arc);
        // Archiving is the default choice.
        arc.setSelected(true);
        Object[] msg = new Object[] {getStr("mud.delete.client.msg"),arc,del};
        int answer = JOptionPane.showConfirmDialog(this, msg, 
                getStr("mud.delete.client.title"), 
                JOptionPane.YES_NO_OPTION);
        // Anything other than Yes, including closing the dialog, cancels.
        if (answer != JOptionPane.YES_OPTION) {
            _log.debug("Canceling delete");
            return;
        }
        final ClientsDB c = (ClientsDB) lstUsers.getSelectedValue();
        if (c == null) return;
        // The database work runs off the event thread; deleteUser moves the list update back onto
        // it.
        new SwingWorker() {
            public Object construct() {
                deleteUser(c,arc.isSelected());
                return null;
            }
        }.start();
        // Runs right away, while deleteUser may still be working, so the button state reflects the
        // profile still shown.
        authorizeCalculate();
    }
    
    /**
     * Entity names used in deleteUser's HQL, and table names once uppercased in renameItem's SQL;
     * each must have a pun column holding the client name.
     */
    private String[] tablesToUpdate = {"PaymentsDBAC20","NotesDBAC20","MeWorkDB","ACWorkDB","WEWorkDB","SRWorkDB","ClientProfileDB"};
    
    /**
     * method to delete or archive a user and the user's records
     */
    private void deleteUser(final ClientsDB client, boolean archive) {
        // The client row is always marked deleted, even when archiving. The archive choice affects
        // only its records in the tables below.
        client.setIsDeleted(true);
        client.setIsDirty(true);
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            session.update(client);
            for (int i = 0; i < tablesToUpdate.length; i++) {
                _log.debug("Loading from table: "+tablesToUpdate[i]);
                // The entity name is concatenated into HQL, so every entry in tablesToUpdate must
                // be a mapped entity.
                Query query = session.createQuery("from "+tablesToUpdate[i]+" where pun = :pun");
                query.setString("pun",client.getName());
                List records = query.list();
                for (Iterator j = records.iterator(); j.hasNext(); ) {
                    // Every entity listed must extend BaseObject for this cast and the flag
                    // setters.
                    BaseObject baseObject = (BaseObject) j.next();
                    baseObject.setIsDirty(true);
                    // Records are flagged and kept as rows; nothing here removes them from the
                    // database.
                    if (archive) {
                        baseObject.setIsArchived(true);
                    } else {
                        baseObject.setIsDeleted(true);
                    }
                    session.update(baseObject);
                }
            }
            // The list entry is removed only after a successful commit; on failure it stays.
            t.commit();
            // The list and its selection are changed on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    model.removeItem(client);
                    // Clearing the selection fires populateDisplay with no value, which empties
                    // the fields.
                    lstUsers.setSelectedIndex(-1);
                }
            });
        } catch (HibernateException e) {
            _log.error("Hibernate Error",e);
        } finally {
            try {
                if(session!=null) session.close();
            } catch(HibernateException e) {
                _log.error("Exception thrown",e);
            }
        }
    }
    
    /**
     * method to set the current user
     */
    private void setUser() {
        _log.debug("setUser");
        // Called only from a double click after the list has checked that a row is selected, so c
        // is not null here.
        ClientsDB c = (ClientsDB) lstUsers.getSelectedValue();
        lblCurrentUser.setText(c.getName());
        Main.setClient(c);
        // Lets the rest of the application refresh for the new current client.
        Main.databaseUpdated();
    }
    
    /**
     * method to load the data from the database
     */
    private void loadData() {
        // Recorded before the query so setVisible can detect a later change of HotSync user.
        currentHotSyncUser = Main.getHotSyncUser();
        _log.debug("Load Data called");
        Session session = null;
        try {
            session = Main.getSessionFactory().openSession();
            // Only clients of the current HotSync user that are neither deleted nor archived are
            // listed.
            Query q = session.createQuery("from ClientsDB where isDeleted = :d and isArchived = :a and hotSyncUser = :hsu");
            q.setBoolean("d",false);
            q.setBoolean("a",false);
            q.setString("hsu",currentHotSyncUser);
            // The TreeSet sorts by ClientsDB's natural ordering and drops entries that compare
            // equal.
            TreeSet<ClientsDB> list = new TreeSet<ClientsDB>(q.list());
            for (Iterator i = list.iterator(); i.hasNext();) {
                // Appends to whatever the model holds; callers other than the constructor must
                // empty it first, as setVisible does.
                model.addItem(i.next());
            }
        } catch (HibernateException e) {
            _log.error("Hibernate Error",e);
        } finally {
            try {
                if(session!=null) session.close();
            } catch(HibernateException e) {
                _log.error("Error saving data",e);
            }
        }
    }
    
    /**
     * helper method to retrieve a string from the resource bundle
     */
    private String getStr(String s) {
        return Main.getBundle().getString(s);
    }
    
    /**
     * method to instantiate the components for use in the dialog
     */
    private void initComponents() {
        // Needed by compare, which parses age and weight text.
        integerFormat = NumberFormat.getIntegerInstance();
        lblCurrentUser = new JLabel(getStr("mud.select.user"));
        txtGoal = new JTextField(new BoundDocument(21),"",5);
        // Age and weight hold up to three digits and start at "0".
        txtAge = new JTextField(new NumberDocument(3),"0",3);
        txtWeight = new JTextField(new NumberDocument(3),"0",3);
        txtTHRRL = new JLabel("000");
        txtTHRRR = new JLabel("000");
        btnNew = new JButton(getStr("mud.button.new"));
        btnRename = new JButton(getStr("mud.button.rename"));
        btnDelete = new JButton(getStr("mud.button.delete"));
        btnOk = new JButton(getStr("mud.button.ok"));
        btnCalculateTHRR = new JButton(getStr("mud.button.calc.thrr"));
        // The model must exist before loadData runs in the constructor.
        model = new Model();
        lstUsers = new JList(model);
        datePicker = new JDatePicker();
        txtConsiderations = new JTextArea(5,20);
        txtConsiderations.setLineWrap(true);
        txtConsiderations.setWrapStyleWord(true);
        // Wraps at word boundaries; horizontal scrolling is turned off in layoutComponents.
        txtConsiderations.setBorder(BorderFactory.createEtchedBorder());
    }
    
    /**
     * method to layout the dialog
     */
    private void layoutComponents() {
        this.setResizable(false);
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // RELATIVE places each added component to the right of the previous one in the current
        // row, so only gridy is advanced between rows.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(2,2,2,2);
        JPanel currentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        currentPanel.add(new JLabel(getStr("mud.current.label")));
        currentPanel.add(lblCurrentUser);
        p.add(currentPanel,gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        gbc.gridwidth = 4;
        // The list spans seven rows, and the date, goal, age, weight, range, health label and
        // notes rows sit beside it to its right.
        gbc.gridheight = 7;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        p.add(new JScrollPane(lstUsers),gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        // gridy is not advanced after the list, so the date row starts at row 1 next to the list.
        p.add(new JLabel(getStr("mud.date.label"),SwingConstants.RIGHT),gbc);
        gbc.weightx = 0.0;
        gbc.gridwidth = 4;
        p.add(datePicker,gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        p.add(new JLabel(getStr("mud.goal.label"),SwingConstants.RIGHT),gbc);
        gbc.gridwidth = 4;
        p.add(txtGoal,gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        p.add(new JLabel(getStr("mud.age.label"),SwingConstants.RIGHT),gbc);
        gbc.gridwidth = 4;
        p.add(txtAge,gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        p.add(new JLabel(getStr("mud.weight.label"),SwingConstants.RIGHT),gbc);
        gbc.gridwidth = 4;
        p.add(txtWeight,gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        p.add(new JLabel(getStr("mud.thrr.label"),SwingConstants.RIGHT),gbc);
        gbc.weightx = .5;
        // The two range labels share the spare width equally with weight .5 each; the dash and
        // button take none.
        p.add(txtTHRRL,gbc);
        gbc.weightx = 0;
        p.add(new JLabel(" - "),gbc);
        gbc.weightx = .5;
        p.add(txtTHRRR,gbc);
        gbc.weightx = 0;
        p.add(btnCalculateTHRR,gbc);
        gbc.gridy++;
        // The health label and notes area span the field columns beside the list.
        gbc.gridwidth = 5;
        p.add(new JLabel(getStr("mud.health.label")),gbc);
        gbc.gridy++;
        JScrollPane considerationsScroller = new JScrollPane(txtConsiderations,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The notes area grows vertically along with the list.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        p.add(considerationsScroller,gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.gridy++;
        // New, Rename and Delete sit side by side under the list in the last row.
        p.add(btnNew,gbc);
        p.add(btnRename,gbc);
        p.add(btnDelete,gbc);
        // An explicit column places OK beyond the other buttons, anchored to the right edge.
        gbc.gridx = 8;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        p.add(btnOk,gbc);
        this.setContentPane(p);
    }
    
    /**
     * List model over the displayed clients. Each change fires contentsChanged over the whole
     * range rather than add or remove events.
     */
    class Model extends AbstractListModel {
        
        ArrayList list = new ArrayList();
        
        public Model() {}
        
        public void update() {
            // Lets the list repaint after an element changed in place, as in renameItem.
            this.fireContentsChanged(this,0,list.size());
        }
        
        public void setList(List l) {
            // An ArrayList is kept as given, not copied, so later changes through the caller's
            // reference show up here.
            if (l instanceof ArrayList) {
                list = (ArrayList) l;
            } else {
                list = new ArrayList(l);
            }
            this.fireContentsChanged(this,0,list.size());
        }
        
        public void addItem(Object o) {
            list.add(o);
            this.fireContentsChanged(this,0,list.size());
        }
        
        public void removeItem(Object o) {
            list.remove(o);
            this.fireContentsChanged(this,0,list.size());
        }
        
        public int getSize() {
            return list.size();
        }
        
        public Object getElementAt(int i) {
            // Out-of-range indexes return null instead of throwing.
            if (i < 0 || i >= list.size()) return null;
            return list.get(i);
        }
        
    }
    
    /**
     * Modal prompt for the resting heart rate. It shows itself in the constructor and blocks there
     * until hidden, so getRHR is read afterwards.
     */
    class RestingHRDialog extends JDialog {
        
        private JTextField input;
        
        private NumberFormat integerFormat = NumberFormat.getIntegerInstance();
        
        /** Set by OK alone: Cancel or the window's close button leave it false. */
        private boolean confirmed;
        
        private String[] getMessage() {
            // The bundle message is split at newlines, one label per line.
            return ManageUserDialog.this.getStr("mud.thrr.message").split("\n");
        }
        
        /**
         * constructor
         */
        public RestingHRDialog(JDialog d) {
            // The parent is the outer dialog, which setVisible centers over.
            super(d, ManageUserDialog.this.getStr("mud.thrr.title"), true);
            input = new JTextField(new NumberDocument(3),"0",3);
            String[] msg = getMessage();
            JPanel north = new JPanel(new GridLayout(msg.length,1));
            for (int i = 0; i < msg.length; i++) {
                north.add(new JLabel(msg[i]));
            }
            JPanel p = new JPanel(new BorderLayout());
            p.add(north,BorderLayout.NORTH);
            JPanel inputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            inputPanel.add(new JLabel(ManageUserDialog.this.getStr("mud.thrr.question")));
            inputPanel.add(input);
            p.add(inputPanel,BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel(new FlowLayout());
            JButton btnOk = new JButton(ManageUserDialog.this.getStr("ok.button.label"));
            JButton btnCancel = new JButton(ManageUserDialog.this.getStr("cancel.button.label"));
            buttonPanel.add(btnOk);
            buttonPanel.add(btnCancel);
            p.add(buttonPanel,BorderLayout.SOUTH);
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    confirmed = true;
                    RestingHRDialog.this.setVisible(false);
                }
            });
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    RestingHRDialog.this.setVisible(false);
                    // Runs after the hide call but still before the modal constructor returns.
                    RestingHRDialog.this.input.setText("-1");
                }
            });
            this.setContentPane(p);
            this.pack();
            // Blocks here until OK or Cancel hides the dialog.
            this.setVisible(true);
        }
        
        public void setVisible(boolean b) {
            if(b) {
                // Centers over the parent dialog rather than the screen.
                Rectangle d = getParent().getBounds();
                Rectangle m = getBounds();
                int x = (int) (d.getCenterX() - m.width/2);
                int y = (int) (d.getCenterY() - m.height/2);
                setLocation(x,y);
            }
            super.setVisible(b);
        }
        
        public int getRHR() {
            // Without OK the result is -1. With OK, text that does not parse, such as an empty
            // field, also gives -1, while "0" gives 0.
            if (!confirmed) return -1;
            try {
                return integerFormat.parse(input.getText()).intValue();
            } catch (ParseException e) {
                return -1;
            }
        }
        
    }
    
}
