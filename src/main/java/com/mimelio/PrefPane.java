/*
 * Modal preferences dialog, centred on the main window, that edits three settings stored through
 * Main.getApplicationPreferences(): the measurement system as a boolean, the update-check
 * frequency as a combo index, and an active flag for each RSS feed. The constructor must run
 * initComponents before layoutComponents and initListeners, because those use the radio buttons it
 * creates, while the combo and table are created during layout. Feed rows are rebuilt from the
 * bundle's comma-separated rss.feeds list each time the dialog is shown. Ticking a feed sets
 * feedsChanged, and hiding or closing the dialog then asks Main.refreshRSS() to reload.
 * Measurement changes are announced at once through Main.preferencesChanged().
 */
package com.mimelio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A preferences pane
 */
public class PrefPane extends JDialog {
    private static Log log = LogFactory.getLog(PrefPane.class);
    private JRadioButton rbtnAmerican;
    private JRadioButton rbtnMetric;
    private ButtonGroup measurementGroup;
    private JTable rssTable;
    private RSSTableModel rssModel;
    private JComboBox updateCheckCombo;
    /**
     * Set by any table edit and cleared each time the dialog is shown, so a refresh is requested
     * only when the feed selection was edited during the current showing.
     */
    private boolean feedsChanged = false;


    public PrefPane() {
        super(Main.getParentReference(), Main.getBundle().getString("preferences.window.title"), true);
        initComponents();
        layoutComponents();
        initListeners();
        // pack sizes the dialog here so that setVisible can read real bounds when it centres it.
        pack();
    }

    private void initListeners() {
        rbtnAmerican.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The stored value is true for American and false for metric, so both listeners
                // write the American button's state. A click on Metric first deselects American
                // through the button group, so false is stored.
                Main.getApplicationPreferences().putBoolean("measurement.system", rbtnAmerican.isSelected());
                Main.preferencesChanged();
            }
        });
        rbtnMetric.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Main.getApplicationPreferences().putBoolean("measurement.system", rbtnAmerican.isSelected());
                Main.preferencesChanged();
            }
        });
        // Closing through the window frame takes this path, while hiding through setVisible(false)
        // is handled in setVisible; either way the refresh depends on feedsChanged.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowEvent) {
                log.debug("preference window closing");
                if (feedsChanged) {
                    Main.refreshRSS();
                }
            }
        });
        updateCheckCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                log.debug("update check frequency has changed");
                // The frequency is stored as the combo index: 0 daily, 1 weekly, 2 monthly, 3
                // never, the order in which buildUpdateCheckPanel adds the items.
                Main.getApplicationPreferences().putInt("update.check.frequency", updateCheckCombo.getSelectedIndex());
            }
        });
    }

    private void populateRSSTable() {
        // StringTokenizer skips empty tokens and does not trim spaces, so a,,b gives two feeds
        // keyed a and b, while a, b gives the keys a and " b".
        StringTokenizer st = new StringTokenizer(getStr("rss.feeds"), ",");
        ArrayList feeds = new ArrayList();
        while (st.hasMoreTokens()) {
            feeds.add(new FeedStruct(st.nextToken()));
        }
        // The whole list is replaced and the table is refreshed in full; active flags are not
        // copied here but read from preferences for each cell.
        rssModel.setFeeds(feeds);
    }


    public void setVisible(boolean visible) {
        if (visible) {
            // Reset on every show so that edits from an earlier showing do not trigger another
            // refresh.
            feedsChanged = false;
            populateRSSTable();
            Rectangle d = this.getParent().getBounds();
            Rectangle m = this.getBounds();
            // Centres the dialog over its parent: with the parent's centre at (500, 400) and a 300
            // by 200 dialog, the location is (350, 300).
            int x = (int) (d.getCenterX() - (m.width / 2));
            int y = (int) (d.getCenterY() - (m.height / 2));
            this.setLocation(x, y);
        } else {
            //if user changed the active feeds
            if (feedsChanged) {
                Main.refreshRSS();
            }
        }
        // The table is filled and the dialog placed before this call, because for a modal dialog
        // super.setVisible(true) blocks until the dialog is hidden.
        super.setVisible(visible);
    }

    private void layoutComponents() {
        // Row 0 holds the measurement panel and the update-check panel side by side. Row 1 holds
        // the RSS panel across both columns and takes all extra space through weights of 1.
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        p.add(buildMeasurementsPanel(), gbc);
        gbc.weightx = .1;
        p.add(buildUpdateCheckPanel(), gbc);
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 2;
        gbc.gridy++;
        p.add(buildRSSPanel(), gbc);
        // The OK button, in the right column of row 2, is added only when the system property
        // mrj.version is unset.
        if (System.getProperty("mrj.version") == null) {
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            JButton btnOK = new JButton(getStr("preferences.ok.button"));
            p.add(btnOK, gbc);

            btnOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Hides through setVisible so that the feed refresh check there runs.
                    setVisible(false);
                }
            });
        }
        this.setContentPane(p);

    }

    private JPanel buildUpdateCheckPanel() {
        JPanel p = new JPanel(new FlowLayout());
        updateCheckCombo = new JComboBox();
        updateCheckCombo.addItem(getStr("preferences.update.daily"));
        updateCheckCombo.addItem(getStr("preferences.update.weekly"));
        updateCheckCombo.addItem(getStr("preferences.update.monthly"));
        updateCheckCombo.addItem(getStr("preferences.update.never"));
        // The saved index is applied directly, so it must be within 0 to 3; 0, daily, is used when
        // nothing is stored.
        int freq = Main.getApplicationPreferences().getInt("update.check.frequency", 0);
        updateCheckCombo.setSelectedIndex(freq);
        p.add(new JLabel(getStr("preferences.update.title")));
        p.add(updateCheckCombo);
        return p;
    }

    private JPanel buildRSSPanel() {
        rssModel = new RSSTableModel();
        rssTable = new JTable(rssModel);
        // No header is shown; the label placed above the table serves as the title.
        rssTable.setTableHeader(null);
        JScrollPane scroller = new JScrollPane(rssTable);
        JPanel p = new JPanel(new BorderLayout());
        p.add(scroller, BorderLayout.CENTER);
        p.add(new JLabel(getStr("preferences.rss.title"), JLabel.LEFT), BorderLayout.NORTH);
        // Column 0 is the Boolean active checkbox. Pinning it to its minimum width leaves the
        // remaining width to the feed name.
        TableColumn col = rssTable.getColumnModel().getColumn(0);
        col.setPreferredWidth(col.getMinWidth());
        col.setMaxWidth(col.getMinWidth());
        col.setResizable(false);
        return p;
    }

    private JPanel buildMeasurementsPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel title = new JLabel(getStr("pref.measurement.title"), JLabel.CENTER);
        p.add(title, gbc);
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        p.add(rbtnAmerican, gbc);
        gbc.gridy++;
        p.add(rbtnMetric, gbc);
        return p;
    }


    private void initComponents() {
        rbtnAmerican = new JRadioButton(getStr("pref.american"));
        rbtnMetric = new JRadioButton(getStr("pref.metric"));
        measurementGroup = new ButtonGroup();
        measurementGroup.add(rbtnAmerican);
        measurementGroup.add(rbtnMetric);

        // Defaults to true, so American is selected when no preference is stored.
        boolean measureChoice = Main.getApplicationPreferences().getBoolean("measurement.system", true);
        if (measureChoice) {
            rbtnAmerican.setSelected(true);
        } else {
            rbtnMetric.setSelected(true);
        }

    }

    private String getStr(String key) {
        return Main.getBundle().getString(key);
    }

    /**
     * One feed, identified by its key from rss.feeds. The name and URL come from the bundle keys
     * rss.<key>.title and rss.<key>.url. The active flag is not held in a field but kept in
     * preferences under rss.<key>.active.
     */
    private class FeedStruct {
        private String name;
        private String url;
        private String key;

        public FeedStruct(String k) {
            this.key = k;
            // key is assigned first because both bundle lookups build their keys from it.
            this.setName(getStr("rss." + key + ".title"));
            this.setUrl(getStr("rss." + key + ".url"));
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean isActive() {
            // Read on every call with a default of true, so a feed that was never toggled counts
            // as active.
            return Main.getApplicationPreferences().getBoolean("rss." + key + ".active", true);
        }

        public void setActive(boolean active) {
            Main.getApplicationPreferences().putBoolean("rss." + key + ".active", active);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Two columns: column 0 is the active flag, shown as an editable checkbox, and column 1 is the
     * read-only feed name. Rows follow the order of rss.feeds.
     */
    private class RSSTableModel extends AbstractTableModel {
        private ArrayList feeds = new ArrayList();

        public RSSTableModel() {
            super();

        }

        public void setFeeds(ArrayList al) {
            feeds = al;
            fireTableDataChanged();
        }

        public int getRowCount() {
            return feeds.size();
        }

        public Object getValueAt(int row, int col) {
            FeedStruct fs = (FeedStruct) feeds.get(row);
            switch (col) {
                case 0:
                    if (fs.isActive()) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }

                case 1:
                    return fs.getName();
            }
            return null;
        }

        public void setValueAt(Object value, int row, int col) {
            // Any edit marks the feeds as changed, even when the new value equals the old one.
            // Only column 0 is editable, so every edit is a checkbox toggle.
            feedsChanged = true;
            FeedStruct fs = (FeedStruct) feeds.get(row);
            switch (col) {
                case 0:
                    // Writes the checkbox value straight to preferences; no separate save step
                    // follows.
                    fs.setActive((Boolean) value);
                    break;
            }
        }

        public int getColumnCount() {
            return 2;
        }

        public boolean isCellEditable(int row, int col) {
            return (col == 0);
        }

        /**
         * Returning Boolean for column 0 makes JTable render and edit that column as a checkbox.
         */
        public Class getColumnClass(int i) {
            switch (i) {
                case 0:
                    return Boolean.class;
                case 1:
                    return String.class;
            }
            return String.class;
        }
    }    //inner class RSSTableModel
}
