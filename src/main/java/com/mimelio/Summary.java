/*
 * A Swing panel of workout statistics for the current week, month or year, as chosen in a combo
 * box. Each refresh works out the date range, then loads ACWorkDB, SRWorkDB and WEWorkDB records
 * in that range through Hibernate inside a SwingWorker's construct step. Its finished step hands
 * the result to populateDisplay, which derives every label from those lists. A refresh runs on
 * construction, when the view changes, and when Main reports a preference change or a database
 * update through ChangeListener. A shared counter lets only the newest refresh reach the labels.
 */
package com.mimelio;

import com.mimelio.data.ACWorkDB;
import com.mimelio.data.SRWorkDB;
import com.mimelio.data.WEWorkDB;
import com.mimelio.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;

public class Summary extends JPanel implements ChangeListener {

    private static final Logger log = Logger.getLogger(Summary.class);

    private JComboBox viewSelector;

    private JLabel lblRange;

    private JLabel lblDaysStored;

    private JLabel lblDaysMissed;

    private JLabel lblDaysLeft;

    private JLabel lblCardioWorkouts;

    private JLabel lblWeightWorkouts;

    private JLabel lblAvgBodyWeight;

    private JLabel lblMaxDistance;

    private JLabel lblMinDistance;

    private JLabel lblTotalDistance;

    private JLabel lblTotalWorkouts;

    private JLabel lblTotalTime;

    /**
     * These indexes match the order of the three view names given to the combo box in
     * initComponents.
     */
    private static final int WEEK = 0;

    private static final int MONTH = 1;

    private static final int YEAR = 2;

    /**
     * nf prints distances with exactly two decimals, and intf prints time parts with at least two
     * digits.
     */
    private NumberFormat nf, intf;

    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

    /** Counts the refreshes started, so only the latest one's result is shown. */
    private volatile int refreshes;

    /**
     * Switching between American and metric units changes the suffixes on the weight and distance
     * labels, so the whole panel is refreshed.
     */
    public void preferencesChanged() {
        updateDisplay();
    }

    public Summary() {
        // Components must exist before layout adds them and before listeners attach to the combo
        // box, and updateDisplay reads the selected view.
        initComponents();
        initLayout();
        initListeners();
        updateDisplay();
        Main.addChangeListener(this);
    }

    public boolean isMinimumSizeSet() {
        return true;
    }

    /**
     * Reporting the preferred size as the minimum keeps layouts from shrinking the panel below
     * what its labels need.
     */
    public Dimension getMinimumSize() {
        return super.getPreferredSize();
    }

    public void databaseUpdated() {
        updateDisplay();
    }

    private void updateDisplay() {
        // Each call takes the next number, and the worker keeps its own copy to compare against
        // the latest value when it finishes.
        final int refresh = ++refreshes;
        new SwingWorker() {
            public Object construct() {
                HashMap lists = new HashMap();
                Date startDate = getStartDate();
                Date endDate = getEndDate();
                // The dates travel with the lists so that populateDisplay uses the same range the
                // query used, even if the view changes meanwhile.
                lists.put("sd", startDate);
                lists.put("ed", endDate);
                int startDaysNum = (int) Main.calculateDaysNum(startDate);
                int endDaysNum = (int) Main.calculateDaysNum(endDate);
                // AC and SR records are limited to completed ones. Weight records have no
                // completed filter.
                lists.put("ac", loadWorkDB(startDaysNum, endDaysNum, "ACWorkDB", true));
                lists.put("sr", loadWorkDB(startDaysNum, endDaysNum, "SRWorkDB", true));
                lists.put("we", loadWorkDB(startDaysNum, endDaysNum, "WEWorkDB", false));
                return lists;
            }

            public void finished() {
                // A later refresh has started since, and its result is shown instead.
                if (refresh != refreshes) return;
                populateDisplay((HashMap) get());
            }
        }.start();

    }

    private void populateDisplay(HashMap hash) {
        ArrayList acList = (ArrayList) hash.get("ac");
        ArrayList srList = (ArrayList) hash.get("sr");
        ArrayList weList = (ArrayList) hash.get("we");
        Date startDate = (Date) hash.get("sd");
        Date endDate = (Date) hash.get("ed");

        lblRange.setText(dateRange(startDate, endDate));

        // Days that have both AC and SR records count once, because both lists feed a single set
        // of day numbers.
        int daysStored = calDaysStored(acList, srList);
        lblDaysStored.setText(String.valueOf(daysStored));

        // Negative results are clamped to zero. For example, with the range starting at day 100,
        // today at 106 and 4 stored days, the result is 106 - 100 - 4 = 2. It can go below zero
        // when records are stored for days after today within the range.
        int daysMissed = calDaysMissed(startDate, daysStored);
        if(daysMissed < 0) daysMissed = 0;
        lblDaysMissed.setText(String.valueOf(daysMissed));

        lblDaysLeft.setText(String.valueOf(calDaysLeft(endDate)));

        int cardWorkouts = calUniqueDays(acList);
        lblCardioWorkouts.setText(String.valueOf(cardWorkouts));

        int strWorkouts = calUniqueDays(srList);
        lblWeightWorkouts.setText(String.valueOf(strWorkouts));

        lblAvgBodyWeight.setText(calAvgBodyWeight(weList));

        double maxDistance = 0;
        // The minimum starts at the largest double, so the first record always replaces it. It
        // stays there only when acList is empty, and is then reset to zero below.
        double minDistance = Double.MAX_VALUE;
        double totalDistance = 0;
        
        int totalHours = 0;
        int totalMinutes = 0;
        int totalSeconds = 0;
        ACWorkDB db;
        for (Iterator i = acList.iterator(); i.hasNext();) {
            db = (ACWorkDB) i.next();
            if (db.getDistance() > maxDistance) {
                maxDistance = db.getDistance();
            }
            if(db.getDistance() < minDistance) {
                minDistance = db.getDistance();
            }
            totalDistance += db.getDistance();
            // A record with a missing hours, minutes or seconds part adds nothing for that part.
            if (db.getTimeH() != null) {
                totalHours += db.getTimeH().intValue();
            }
            if (db.getTimeM() != null) {
                totalMinutes += db.getTimeM().intValue();
            }
            if (db.getTimeS() != null) {
                totalSeconds += db.getTimeS().intValue();
            }
        }
        if(minDistance == Double.MAX_VALUE) {
            minDistance = 0.0;
        }
        lblMaxDistance.setText(nf.format(maxDistance) + getDistanceMeasurement());

        lblMinDistance.setText(nf.format(minDistance) + getDistanceMeasurement());

        lblTotalDistance.setText(nf.format(totalDistance) + getDistanceMeasurement());

        // Counts records rather than days, so two AC records on one day count as two. Weight
        // records are not included.
        lblTotalWorkouts.setText(String.valueOf(acList.size() + srList.size()));

        lblTotalTime.setText(calTotalTime(totalHours, totalMinutes, totalSeconds));
    }

    private String getDistanceMeasurement() {
        if (Main.isUsingAmericanMeasure()) {
            return " " + Main.getBundle().getString("american.distance");
        }
        else {
            return " " + Main.getBundle().getString("metric.distance");
        }
    }

    /**
     * Carries overflow seconds into minutes and minutes into hours. For example, 1h 130m 75s
     * becomes 1h 131m 15s, then 3h 11m 15s, shown as "03:11:15". Hours are never carried further
     * and can exceed two digits.
     */
    private String calTotalTime(int th, int tm, int ts) {
        // Since we are adding them up we need the formatting
        if (ts >= 60) {
            int min = ts / 60;
            ts %= 60;
            tm += min;
        }
        if (tm >= 60) {
            int hour = tm / 60;
            tm %= 60;
            th += hour;
        }
        StringBuffer result = new StringBuffer(intf.format(th));
        result.append(":");
        result.append(intf.format(tm));
        result.append(":");
        result.append(intf.format(ts));
        return result.toString();
    }

    /**
     * Uses integer division, so weights 180 and 181 average to 361 / 2 = 180. An empty list gives
     * 0.
     */
    private String calAvgBodyWeight(ArrayList weList) {
        WEWorkDB weWorkDB;
        int weight = 0;
        for (Iterator i = weList.iterator(); i.hasNext();) {
            weWorkDB = (WEWorkDB) i.next();
            weight += weWorkDB.getWeight().intValue();
        }
        int avgWeight = (weList.size() == 0 ? 0 : weight / weList.size());
        if (Main.isUsingAmericanMeasure()) {
            return String.valueOf(avgWeight) + " "
                    + Main.getBundle().getString("american.weight");
        }
        else {
            return String.valueOf(avgWeight) + " "
                + Main.getBundle().getString("metric.weight");
        }
    }

    private int calDaysLeft(Date endDate) {
        // Day numbers, unlike days of the year, go on across a new year.
        long today = Main.calculateDaysNum(new Date());
        long end = Main.calculateDaysNum(endDate);
        // The +1 counts both today and the end day. With today at day 10 and the range ending at
        // day 16, the result is 7.
        return (int) (end - today + 1);
    }

    private int calDaysMissed(Date startDate, int daysStored) {
        // today - start counts the days before today in the range. For example, with a start of
        // Monday and today Wednesday, it counts 2 days, from which every stored day is subtracted,
        // including today's.
        long today = Main.calculateDaysNum(new Date());
        long start = Main.calculateDaysNum(startDate);
        return (int) (today - start - daysStored);
    }

    private String dateRange(Date startDate, Date endDate) {
        StringBuffer sb = new StringBuffer(df.format(startDate));
        sb.append(' ');
        sb.append(Main.getBundle().getString("summary.label.range.to"));
        sb.append(' ');
        sb.append(df.format(endDate));
        return sb.toString();
    }

    /**
     * Any element that is not an ACWorkDB is treated as an SRWorkDB. The result is the number of
     * distinct day numbers.
     */
    private int calUniqueDays(ArrayList al) {
        HashSet hs = new HashSet();
        Object o;
        Integer dn;
        for (Iterator i = al.iterator(); i.hasNext();) {
            o = i.next();
            if (o instanceof ACWorkDB) {
                dn = ((ACWorkDB) o).getDaysNum();
            }
            else {
                dn = ((SRWorkDB) o).getDaysNum();
            }
            if (!hs.contains(dn)) {
                hs.add(dn);
            }
        }
        return hs.size();
    }

    private int calDaysStored(ArrayList ac, ArrayList sr) {
        HashSet daysStored = new HashSet();
        ACWorkDB acWorkDB;
        SRWorkDB srWorkDB;
        for (Iterator i = ac.iterator(); i.hasNext();) {
            acWorkDB = (ACWorkDB) i.next();
            if (!daysStored.contains(acWorkDB.getDaysNum())) {
                daysStored.add(acWorkDB.getDaysNum());
            }
        }
        for (Iterator i = sr.iterator(); i.hasNext();) {
            srWorkDB = (SRWorkDB) i.next();
            if (!daysStored.contains(srWorkDB.getDaysNum())) {
                daysStored.add(srWorkDB.getDaysNum());
            }
        }
        return daysStored.size();
    }

    /**
     * Builds a query over the named entity for day numbers from start to end inclusive, excluding
     * deleted records. It adds a completed filter on request, and a pun filter matching the
     * client's name when Main has a client. On a HibernateException the error is logged and the
     * still-empty list is returned, so the labels show zeros. The session is closed on every path.
     */
    private ArrayList loadWorkDB(int start, int end, String table, boolean completed) {
        Session session = null;
        ArrayList al = new ArrayList();
        try {
            session = Main.getSessionFactory().openSession();
            // The entity name is joined into the query text, while all values are bound as named
            // parameters.
            String query = "select c from " + table + " c where c.daysNum >= :s and "
                    + "c.daysNum <= :e and c.isDeleted = :d" + (completed ? " and c.completed = :comp" : "");
            if (Main.getClient() != null) {
                query = query + " and c.pun = :p";
            }
            Query q = session.createQuery(query);
            q.setInteger("s", start);
            q.setInteger("e", end);
            if (Main.getClient() != null) {
                q.setString("p", Main.getClient().getName());
            }
            q.setBoolean("d", false);

            if (completed) {
                q.setBoolean("comp", true);
            }
            al.addAll(q.list());

        }
        catch (HibernateException ex) {
            log.error("Hibernate Error", ex);
        }
        finally {
            try {
                if (session != null) {
                    session.close();
                }
            }
            catch (Throwable e) {
                log.warn("Error closing session", e);
            }
        }
        return al;

    }

    /**
     * Calendar.getInstance keeps the current time of day, so only the date fields change. Any
     * index other than the three views gives null.
     */
    private Date getEndDate() {
        Calendar cal = Calendar.getInstance();
        int month;
        switch (viewSelector.getSelectedIndex()) {
        case WEEK:
            // Moves to Saturday within the current week, which runs from Sunday whatever the
            // locale's first day of the week.
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            return cal.getTime();
        case MONTH:
            month = cal.get(Calendar.MONTH);
            // Day 31 rolls over in shorter months, and the loop steps back into the current month.
            // For example, April 31 becomes May 1, and one step back gives April 30. February 31
            // in a non-leap year becomes March 3, and three steps back give February 28.
            cal.set(Calendar.DAY_OF_MONTH, 31);
            while (cal.get(Calendar.MONTH) != month) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
            return cal.getTime();
        case YEAR:
            // Month is set before day, so day 31 always lands in December.
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            return cal.getTime();
        }
        return null;
    }

    private Date getStartDate() {
        Calendar cal = Calendar.getInstance();
        switch (viewSelector.getSelectedIndex()) {
        case WEEK:
            // Uses the same Sunday-first week as getEndDate, so the range runs from Sunday to
            // Saturday of one week.
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            return cal.getTime();
        case MONTH:
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return cal.getTime();
        case YEAR:
            // Day of year 1 is January 1 of the current year.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            return cal.getTime();
        }
        return null;
    }

    private void initListeners() {
        viewSelector.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateDisplay();
            }
        });
    }

    private void initLayout() {
        setLayout(new BorderLayout());
        add(viewSelector, BorderLayout.NORTH);

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // RELATIVE places each added component to the right of the previous one in the current
        // row, so each caption and its value share one row.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.weightx = 0.5;

        // The range label spans both columns, above the caption and value pairs.
        gbc.gridwidth = 2;
        p.add(lblRange, gbc);
        gbc.gridwidth = 1;

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.days.stored"), JLabel.LEFT), gbc);
        p.add(lblDaysStored, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.days.missed"), JLabel.LEFT), gbc);
        p.add(lblDaysMissed, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.days.left"), JLabel.LEFT), gbc);
        p.add(lblDaysLeft, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.workout.cardio"), JLabel.LEFT), gbc);
        p.add(lblCardioWorkouts, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.workout.weight"), JLabel.LEFT), gbc);
        p.add(lblWeightWorkouts, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.average.weight"), JLabel.LEFT), gbc);
        p.add(lblAvgBodyWeight, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.max.distance"), JLabel.LEFT), gbc);
        p.add(lblMaxDistance, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.min.distance"), JLabel.LEFT), gbc);
        p.add(lblMinDistance, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.total.distance"), JLabel.LEFT), gbc);
        p.add(lblTotalDistance, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.total.workouts"), JLabel.LEFT), gbc);
        p.add(lblTotalWorkouts, gbc);

        gbc.gridy++;
        p.add(new JLabel(Main.getBundle().getString("summary.label.total.time"), JLabel.LEFT), gbc);
        p.add(lblTotalTime, gbc);

        gbc.gridy++;
        // A filler panel in the last row takes all the spare height, which keeps the rows at the
        // top of the scroll pane.
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.gridwidth = 2;
        p.add(new JPanel(), gbc);

        add(new JScrollPane(p), BorderLayout.CENTER);
    }

    private String getStr(String s) {
        return Main.getBundle().getString(s);
    }

    private void initComponents() {
        intf = NumberFormat.getIntegerInstance();
        // Two minimum digits turn 5 into "05" in the total time.
        intf.setMinimumIntegerDigits(2);
        nf = NumberFormat.getNumberInstance();
        // Fixing both limits at two prints 3.5 as "3.50" and 0 as "0.00", matching the initial
        // label text.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf.setMinimumIntegerDigits(1);
        String[] views = new String[] { getStr("summary.label.week"),
                getStr("summary.label.month"), getStr("summary.label.year") };
        viewSelector = new JComboBox(views);
        viewSelector.setFocusable(false);

        // This placeholder is replaced on the first populateDisplay.
        lblRange = new JLabel("Range", JLabel.CENTER);
        lblRange.setBorder(BorderFactory.createEtchedBorder());

        lblDaysStored = new JLabel("0");

        lblDaysMissed = new JLabel("0");

        lblDaysLeft = new JLabel("0");

        lblCardioWorkouts = new JLabel("0");

        lblWeightWorkouts = new JLabel("0");

        lblAvgBodyWeight = new JLabel("0");

        lblMaxDistance = new JLabel("0.00");

        lblMinDistance = new JLabel("0.00");
        
        lblTotalDistance = new JLabel("0.00");

        lblTotalWorkouts = new JLabel("0");

        lblTotalTime = new JLabel("00:00:00");
    }

}
