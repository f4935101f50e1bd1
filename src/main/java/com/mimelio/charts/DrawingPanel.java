/*
 * Charts the current client's strength, cardio or health records over a chosen span of days as a
 * JFreeChart time-series plot inside a Swing panel. Each setter (category, data field, date range,
 * start or end date, exclusion names) changes one piece of shared state and then calls
 * produceChart. produceChart starts a SwingWorker whose construct dispatches on category to
 * handleSR, handleAC or handleHealth; each of these fetches rows through loadData and turns them
 * into a TimeSeriesCollection. The worker's finished step passes that collection through
 * createChart and processXYDataset and shows the result in a single reused ChartPanel. The loads
 * counter makes sure that, when loads overlap, only the newest result is shown. setDataField
 * resolves its label under the current category, so the category has to be set first.
 */
package com.mimelio.charts;

import com.mimelio.Main;
import com.mimelio.data.ACWorkDB;
import com.mimelio.data.SRWorkDB;
import com.mimelio.data.WEWorkDB;
import com.mimelio.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Rebuilds its chart on every setter call and each time it is shown, so callers never request a
 * redraw themselves.
 */
public class DrawingPanel extends JPanel
{
    static final Logger _log = Logger.getLogger(DrawingPanel.class);
    /**
     * Date range codes read by prepareDates. Every code except CUSTOM_DATES makes it recompute
     * both ends from today, while CUSTOM_DATES keeps whatever setStartDate and setEndDate stored.
     */
    public static final int LAST_7_DAYS = 0;
    public static final int LAST_14_DAYS = 1;
    public static final int LAST_30_DAYS = 2;
    public static final int LAST_3_MONTHS = 3;
    public static final int LAST_6_MONTHS = 4;
    public static final int LAST_1_YEAR = 5;
    public static final int ALL_DATA = 6;
    public static final int CUSTOM_DATES = 7;
    /**
     * Category codes choose the entity queried in loadData, the builder run by the worker and the
     * label set used in createChart.
     */
    public static final int SR_CATEGORY = 0;
    public static final int AC_CATEGORY = 1;
    public static final int HEALTH_CATEGORY = 2;
    /**
     * Data field codes restart at zero in each category, so a value only means something together
     * with category; for example 1 is SR_WEIGHT, AC_TIME or HEALTH_BP.
     */
    public static final int SR_REPS = 0;
    public static final int SR_WEIGHT = 1;
    public static final int AC_DISTANCE = 0;
    public static final int AC_TIME = 1;
    public static final int AC_HR = 2;
    public static final int AC_CALORIES = 3;
    public static final int AC_INCLINE = 4;
    public static final int AC_LEVEL = 5;
    public static final int AC_SPEED = 6;
    public static final int HEALTH_WEIGHT = 0;
    public static final int HEALTH_BP = 1;
    public static final int HEALTH_FAT = 2;
    public static final int HEALTH_BMI = 3;
    public static final int HEALTH_HR = 4;
    public static final int HEALTH_CHOL = 5;
    public static final int HEALTH_VO2MAX = 6;
    /**
     * Read by the worker's construct as well as by the setters; the default pairs with the default
     * datafield SR_REPS.
     */
    int category = SR_CATEGORY;
    private int datafield = SR_REPS;
    /**
     * Starts as ALL_DATA, so the first chart, built from the constructor, spans every record back
     * to 1904.
     */
    private int dateRange = ALL_DATA;
    /**
     * Inclusive bounds in the day numbers of Main.calculateDaysNum, the same unit as the DaysNum
     * column that loadData compares against.
     */
    private long startDate;
    private long endDate;
    /**
     * Null until the first accepted load finishes; after that the same panel is kept and only its
     * chart is swapped.
     */
    org.jfree.chart.ChartPanel cpanel;
    /**
     * Exercise names left out of strength charts; null means nothing is left out.
     */
    private ArrayList srFilterNames;
    /** Counts the loads started, so only the latest one's result is charted. */
    private volatile int loads;

    public DrawingPanel()
    {
        super();
        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new BorderLayout());
        // Must run before the first load, because loadData reads startDate and endDate.
        prepareDates();
        
        // The panel stays empty until this first load finishes and adds the chart panel.
        produceChart();
        
        // Regenerate the chart whenever the panel becomes visible
        addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                _log.debug("Produce Chart called");
                produceChart();
            }
        });
    }

    /**
     * The list is kept by reference, so later changes to that same list take effect on the next
     * load without another call.
     */
    public void setSRFilterNames(ArrayList al)
    {
        this.srFilterNames = al;
        produceChart(); // Update
    }

    private void prepareDates()
    { // We don't use custom dates here, skip if they're picked
        // This keeps the values stored by setStartDate and setEndDate from being overwritten.
        if (dateRange == CUSTOM_DATES)
            return;
        Calendar start = Calendar.getInstance();
        // Moves start back from now by the chosen span. For example, LAST_7_DAYS gives a start
        // seven days before today, and with endDate today the query spans eight day numbers
        // inclusive. An unknown code matches no case and leaves start at now, so only today is
        // covered.
        switch (dateRange)
        {
            case LAST_7_DAYS:
                start.add(Calendar.DATE, -7);
                break;
            case LAST_14_DAYS:
                start.add(Calendar.DATE, -14);
                break;
            case LAST_30_DAYS:
                start.add(Calendar.DATE, -30);
                break;
            case LAST_3_MONTHS:
                start.add(Calendar.MONTH, -3);
                break;
            case LAST_6_MONTHS:
                start.add(Calendar.MONTH, -6);
                break;
            case LAST_1_YEAR:
                start.add(Calendar.YEAR, -1);
                break;
            case ALL_DATA:
                // Only the year changes and today's month and day are kept, so the range reaches
                // back into 1904 and forward to today.
                start.set(Calendar.YEAR, 1904);
                break;
        }
        startDate = Main.calculateDaysNum(start.getTime());
        // For every non-custom range the end is today, which replaces any value set through
        // setEndDate.
        endDate = Main.calculateDaysNum(new Date());
    }

    /**
     * Compares s with each localized label of the current category and stores the matching code. A
     * label from another category, or no match at all, leaves datafield unchanged, but the chart
     * is still rebuilt.
     */
    public void setDataField(String s)
    { // This should ONLY be called when both the tab category and radio button are set
        if (s == null)
        {
            _log.warn("setDataField passed in a null");
            return;
        } // Find the constant
        // The ifs are not chained, so if two labels in one category were equal, the later one
        // would win.
        switch (category)
        {
            case SR_CATEGORY:
                if (s.equals(getStr("chart.datafield.sr.reps")))
                    datafield = SR_REPS;
                if (s.equals(getStr("chart.datafield.sr.weight")))
                    datafield = SR_WEIGHT;
                break;
            case AC_CATEGORY:
                if (s.equals(getStr("chart.datafield.ac.distance")))
                    datafield = AC_DISTANCE;
                if (s.equals(getStr("chart.datafield.ac.time")))
                    datafield = AC_TIME;
                if (s.equals(getStr("chart.datafield.ac.avghr")))
                    datafield = AC_HR;
                if (s.equals(getStr("chart.datafield.ac.speed")))
                    datafield = AC_SPEED;
                if (s.equals(getStr("chart.datafield.ac.incline")))
                    datafield = AC_INCLINE;
                if (s.equals(getStr("chart.datafield.ac.level")))
                    datafield = AC_LEVEL;
                if (s.equals(getStr("chart.datafield.ac.calories")))
                    datafield = AC_CALORIES;
                break;
            case HEALTH_CATEGORY:
                if (s.equals(getStr("chart.datafield.health.weight")))
                    datafield = HEALTH_WEIGHT;
                if (s.equals(getStr("chart.datafield.health.bp")))
                    datafield = HEALTH_BP;
                if (s.equals(getStr("chart.datafield.health.fat")))
                    datafield = HEALTH_FAT;
                if (s.equals(getStr("chart.datafield.health.bmi")))
                    datafield = HEALTH_BMI;
                if (s.equals(getStr("chart.datafield.health.hr")))
                    datafield = HEALTH_HR;
                if (s.equals(getStr("chart.datafield.health.chol")))
                    datafield = HEALTH_CHOL;
                if (s.equals(getStr("chart.datafield.health.vo2max")))
                    datafield = HEALTH_VO2MAX;
                break;
        }
        produceChart();
    }

    /**
     * Load data appropriate for the selected graph type. Returns null on a
     * Hibernate error.
     */
    private List loadData()
    {
        // Opens a fresh session for each load and closes it in finally, so the session does not
        // outlive the call.
        Session session = null;
        try
        {
            session = Main.getSessionFactory().openSession();
            String hql = null;
            // Both DaysNum bounds are inclusive. Health rows have no completed filter, which is
            // why that parameter is set only for the other two categories below.
            switch (category)
            {
                case SR_CATEGORY:
                    hql = "from SRWorkDB where DaysNum >= :start and DaysNum <= :end and pun = :pun and completed = :completed and isDeleted = :d";
                    break;
                case AC_CATEGORY:
                    hql = "from ACWorkDB where DaysNum >= :start and DaysNum <= :end and pun = :pun and completed = :completed and isDeleted = :d";
                    break;
                case HEALTH_CATEGORY:
                    hql = "from WEWorkDB where DaysNum >= :start and DaysNum <= :end and pun = :pun and isDeleted = :d";
                    break;
            }
            Query q = session.createQuery(hql);
            switch (category)
            {
                case SR_CATEGORY:
                case AC_CATEGORY:
                    q.setBoolean("completed", true);
                    break;
            }
            // pun limits the rows to the current client's name, and d excludes rows flagged as
            // deleted.
            q.setLong("start", startDate);
            q.setLong("end", endDate);
            q.setString("pun", Main.getClient().getName());
            q.setBoolean("d", false);
            // Rows come back in whatever order the query yields. The builders keep only the first
            // row per series per day, so this order decides which value wins on a day that has
            // several rows.
            return q.list();
        }
        catch (HibernateException ex)
        {
            // A null return makes each builder return null, and createChart then turns that into a
            // null chart.
            _log.error("Hibernate Error", ex);
            return null;
        }
        finally
        {
            // Errors raised while closing are swallowed, so they cannot replace the list being
            // returned or the null from the catch.
            if (session != null) try
            {
                session.close();
            }
            catch (Throwable t)
            {

            }
        }
    }

    /**
     * datafield keeps its old number. Until setDataField maps a label under the new category, that
     * number is read with the new category's meaning; for example AC_SPEED (6) under SR_CATEGORY
     * matches no strength field, which gives placeholder labels and an empty series for each
     * exercise.
     */
    public void setCategory(int c)
    {
        category = c;
        produceChart();
    }

    /**
     * prepareDates runs before produceChart so that the new bounds are in place when the load runs
     * its query.
     */
    public void setDateRange(int dr)
    {
        dateRange = dr;
        prepareDates();
        produceChart();
    }

    /**
     * prepareDates keeps this value only when dateRange is CUSTOM_DATES. Under any other range it
     * recomputes both ends, and this call then only triggers a reload.
     */
    public void setStartDate(Date sd)
    {
        startDate = Main.calculateDaysNum(sd);
        prepareDates();
        produceChart();
    }

    /**
     * As with setStartDate, the value survives only under CUSTOM_DATES.
     */
    public void setEndDate(Date ed)
    {
        endDate = Main.calculateDaysNum(ed);
        prepareDates();
        produceChart();
    }

    protected void produceChart()
    {
    	// Each load takes the next number, and finished compares it with the counter, so a slower,
    	// older load cannot overwrite a newer chart. For example, if loads 4 and 5 are both
    	// running and 4 finishes second, loads is already 5, so load 4's result is dropped.
    	final int load = ++loads;
    	SwingWorker w = new SwingWorker() 
		{
            public Object construct() 
            {
            	// category is read when construct runs, not when produceChart was called.
            	switch (category)
                {
                    case SR_CATEGORY:
                        return handleSR();
                    case AC_CATEGORY:
                        return handleAC();
                    case HEALTH_CATEGORY:
                        return handleHealth();
                    default:
                        return null;
                }
            }
            
            public void finished()
            {
            	// A later load has started since, and its result is charted instead.
            	if (load != loads)
            		return;
            	// get returns what construct returned. The builders return a TimeSeriesCollection
            	// or null, and both pass this cast; a null dataset makes createChart return null.
            	Dataset dataset = (XYDataset)get();
            	// The chart panel is added to the layout only once, on the first accepted load.
            	if (cpanel == null)
                {
                	JFreeChart chart = createChart(dataset);
	                cpanel = new org.jfree.chart.ChartPanel(chart);
	                add(cpanel, BorderLayout.CENTER);
                }
                else
                {
                	cpanel.setChart(createChart(dataset));
                }
            }
        };
        w.start();
    }

    /**
     * Picks title, domain and range labels from category and datafield, using placeholder text for
     * any combination not listed. It builds a time-series chart only when the dataset is an
     * XYDataset and returns null otherwise.
     */
    final JFreeChart createChart(Dataset dataset)
    {
        // create the chart...
        String title, domain, range;
        switch (category)
        {
            case SR_CATEGORY:
                switch (datafield)
                {
                    case SR_REPS:
                        title = getStr("chart.title.reps");
                        domain = getStr("chart.domain.reps");
                        range = getStr("chart.range.reps");
                        break;
                    case SR_WEIGHT:
                        title = getStr("chart.title.weight");
                        domain = getStr("chart.domain.weight");
                        range = getStr("chart.range.weight");
                        break;
                    default:
                        title = "UNSET TITLE";
                        domain = "UNSET DOMAIN";
                        range = "UNSET RANGE";
                        break;
                }
                break;
            case AC_CATEGORY:
                switch (datafield)
                {
                    case AC_DISTANCE:
                        title = getStr("chart.title.distance");
                        domain = getStr("chart.domain.distance");
                        range = getStr("chart.range.distance");
                        break;
                    case AC_TIME:
                        title = getStr("chart.title.time");
                        domain = getStr("chart.domain.time");
                        range = getStr("chart.range.time");
                        break;
                    case AC_HR:
                        title = getStr("chart.title.heartrate");
                        domain = getStr("chart.domain.heartrate");
                        range = getStr("chart.range.heartrate");
                        break;
                    case AC_CALORIES:
                        title = getStr("chart.title.calories");
                        domain = getStr("chart.domain.calories");
                        range = getStr("chart.range.calories");
                        break;
                    case AC_INCLINE:
                        title = getStr("chart.title.incline");
                        domain = getStr("chart.domain.incline");
                        range = getStr("chart.range.incline");
                        break;
                    case AC_LEVEL:
                        title = getStr("chart.title.level");
                        domain = getStr("chart.domain.level");
                        range = getStr("chart.range.level");
                        break;
                    case AC_SPEED:
                        title = getStr("chart.title.speed");
                        domain = getStr("chart.domain.speed");
                        range = getStr("chart.range.speed");
                        break;
                    default:
                        title = "UNSET TITLE";
                        domain = "UNSET DOMAIN";
                        range = "UNSET RANGE";
                        break;
                }
                break;
            case HEALTH_CATEGORY:
                switch (datafield)
                {
                    case HEALTH_WEIGHT:
                        title = getStr("health.chart.title.weight");
                        domain = getStr("health.chart.domain.weight");
                        range = getStr("health.chart.range.weight");
                        break;
                    case HEALTH_BP:
                        title = getStr("chart.title.bp");
                        domain = getStr("chart.domain.bp");
                        range = getStr("chart.range.bp");
                        break;
                    case HEALTH_FAT:
                        title = getStr("chart.title.fat");
                        domain = getStr("chart.domain.fat");
                        range = getStr("chart.range.fat");
                        break;
                    case HEALTH_BMI:
                        title = getStr("chart.title.bmi");
                        domain = getStr("chart.domain.bmi");
                        range = getStr("chart.range.bmi");
                        break;
                    case HEALTH_HR:
                        title = getStr("chart.title.hr");
                        domain = getStr("chart.domain.hr");
                        range = getStr("chart.range.hr");
                        break;
                    case HEALTH_CHOL:
                        title = getStr("chart.title.chol");
                        domain = getStr("chart.domain.chol");
                        range = getStr("chart.range.chol");
                        break;
                    case HEALTH_VO2MAX:
                        title = getStr("chart.title.vo2max");
                        domain = getStr("chart.domain.vo2max");
                        range = getStr("chart.range.vo2max");
                        break;
                    default:
                        title = "UNSET TITLE";
                        domain = "UNSET DOMAIN";
                        range = "UNSET RANGE";
                        break;
                }
                break;
            default:
                title = "UNSET TITLE";
                domain = "UNSET DOMAIN";
                range = "UNSET RANGE";
                break;
        }
        // The legend has to be on, because processXYDataset casts it to StandardLegend.
        boolean legend = true;
        boolean tooltips = true;
        boolean urls = false;
        // A null dataset fails this test, so a failed load yields a null chart.
        if (dataset instanceof XYDataset)
        {
            JFreeChart chart = ChartFactory.createTimeSeriesChart(title,
                    domain, range, (XYDataset) dataset, legend, tooltips, urls);
            return processXYDataset(chart);
        }
        else
        {
            return null;
        }
    }

    /**
     * Adjusts the chart from createChart in place and returns the same object.
     */
    private JFreeChart processXYDataset(JFreeChart chart)
    {
        XYPlot plot = chart.getXYPlot();
        NumberAxis naxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the range labels whole, so there is no label such as 2.5 reps.
        naxis.setStandardTickUnits(naxis.createIntegerTickUnits());
        // Draw filled shapes at each data point
        XYItemRenderer renderer = plot.getRenderer();
        if (renderer instanceof StandardXYItemRenderer)
        {
            StandardXYItemRenderer rr = (StandardXYItemRenderer) renderer;
            rr.setPlotShapes(true);
            rr.setShapesFilled(true);
        }
        StandardLegend sl = (StandardLegend) chart.getLegend();
        sl.setDisplaySeriesShapes(true);
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        // Because a format override is also set, the tick labels show dd-MMM whichever unit is
        // picked; the per-unit formats from createStandardTickUnits are not used while the
        // override is in place.
        axis.setStandardTickUnits(createStandardTickUnits());
        axis.setDateFormatOverride(
                new SimpleDateFormat("dd-MMM"));
        axis.setTickMarkPosition(DateTickMarkPosition.START);
        // Adjust the range axis for time charts which involve hours/mins/secs
        if (datafield == AC_TIME && category == AC_CATEGORY)
        {
            DateAxis rangeAxis = new DateAxis(Main.getBundle().getString(
                    "chart.range.time"));
            // Margins are fractions of the axis length, so 15% is added below and above the data.
            rangeAxis.setLowerMargin(0.15); // Gives some space at bottom of
                                            // chart
            rangeAxis.setUpperMargin(0.15);
            plot.setRangeAxis(rangeAxis);
        }
        return chart;
    }

    /**
     * Candidate tick spacings from one day up to a century, listed from smallest to largest; the
     * date axis chooses among them according to the space available.
     */
    private TickUnitSource createStandardTickUnits()
    {
        TickUnits units = new TickUnits();
        units.add(new DateTickUnit(DateTickUnit.DAY, 1, 3, 1, new SimpleDateFormat("d-MMM")));
        units.add(new DateTickUnit(DateTickUnit.DAY, 2, 3, 1, new SimpleDateFormat("d-MMM")));
        units.add(new DateTickUnit(DateTickUnit.DAY, 7, 2, 1, new SimpleDateFormat("d-MMM")));
        units.add(new DateTickUnit(DateTickUnit.DAY, 15, 2, 1, new SimpleDateFormat("d-MMM")));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 1, 2, 1,
                new SimpleDateFormat("MMM-yyyy")));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 2, 2, 1,
                new SimpleDateFormat("MMM-yyyy")));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 3, 1, 1,
                new SimpleDateFormat("MMM-yyyy")));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 4, 1, 1,
                new SimpleDateFormat("MMM-yyyy")));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 6, 1, 1,
                new SimpleDateFormat("MMM-yyyy")));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 1, 1, 1, new SimpleDateFormat("yyyy")));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 2, 1, 3, new SimpleDateFormat("yyyy")));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 5, 0, 1, new SimpleDateFormat("yyyy")));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 10, 0, 1, new SimpleDateFormat("yyyy")));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 25, 0, 5, new SimpleDateFormat("yyyy")));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 50, 0, 10, new SimpleDateFormat("yyyy")));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 100, 0, 20, new SimpleDateFormat("yyyy")));
        return units;
    }

    /**
     * Builds one time series per strength exercise.
     */
    final XYDataset handleSR()
    {
        // A failed query yields a null dataset, which createChart turns into a null chart.
        List l = loadData();
        if (l == null)
            return null;
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        Iterator i = l.iterator();
        HashMap series = new HashMap(); // Stores the TimeSeries
        // We want to filter in some cases, to display only a few minimal exercises
        while (i.hasNext())
        {
            SRWorkDB db = (SRWorkDB) i.next();
            // Names on the list are skipped entirely, so they get no series at all.
            if (srFilterNames != null && srFilterNames.contains(db.getName()))
            {
                _log.debug("Skipping exercise as it is on exclusion list");
                continue;
            }
            // The day number is turned back into a date through Main.calculateDate and then into a
            // whole-day period.
            Day day = new Day(Main.calculateDate(db.getDaysNum().longValue()));
            // There is one series per exercise name. Each is created the first time its name
            // appears and is added to the collection in that order, so legend order follows row
            // order.
            TimeSeries ts = (TimeSeries) series.get(db.getName());
            if (ts == null)
            {
                ts = new TimeSeries(db.getName());
                series.put(db.getName(), ts);
                dataset.addSeries(ts);
            }
            // TimeSeries takes only one item per Day, so only the first record per exercise per
            // day is kept. Which record is first depends on the order loadData returns.
            if (ts.getDataItem(day) != null)
                continue;
            // An unknown datafield still leaves an empty series for the exercise and logs an error
            // once per row.
            switch (datafield)
            {
                case SR_REPS:
                    ts.add(day, db.getReps());
                    break;
                case SR_WEIGHT:
                    ts.add(day, db.getWeight());
                    break;
                default:
                    _log.error("Invalid datafield: " + datafield);
                    break;
            }
        }
        return dataset;
    }

    /**
     * Looks up a display string in Main's bundle. It supplies both the chart labels and the labels
     * that setDataField compares against.
     */
    private String getStr(String s)
    {
        return Main.getBundle().getString(s);
    }

    /**
     * Builds a single series for the chosen health field, or two for blood pressure.
     */
    final Dataset handleHealth()
    {
        List l = loadData();
        if (l == null)
            return null;
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        TimeSeries ts = null;
        TimeSeries ts2 = null; // BP has a second series
        // Must build time series according to what we're displaying
        switch (datafield)
        {
            case HEALTH_WEIGHT:
                ts = new TimeSeries(getStr("chart.datafield.health.weight"));
                break;
            case HEALTH_BP:
                ts = new TimeSeries(getStr("chart.datafield.health.bp.syst"));
                ts2 = new TimeSeries(getStr("chart.datafield.health.bp.dias"));
                break;
            case HEALTH_FAT:
                ts = new TimeSeries(getStr("chart.datafield.health.fat"));
                break;
            case HEALTH_BMI:
                ts = new TimeSeries(getStr("chart.datafield.health.bmi"));
                break;
            case HEALTH_HR:
                ts = new TimeSeries(getStr("chart.datafield.health.hr"));
                break;
            case HEALTH_CHOL:
                ts = new TimeSeries(getStr("chart.datafield.health.chol"));
                break;
            case HEALTH_VO2MAX:
                ts = new TimeSeries(getStr("chart.datafield.health.vo2max"));
                break;
            // An unknown datafield gives an empty series named Unknown Series, since the loop's
            // switch adds nothing for it.
            default:
                _log.error("Datafield mismatch!");
                ts = new TimeSeries("Unknown Series");
                break;
        }
        Iterator i = l.iterator();
        while (i.hasNext())
        {
            WEWorkDB db = (WEWorkDB) i.next();
            Day day = new Day(Main.calculateDate(db.getDaysNum().longValue()));
            // The duplicate-day check looks only at ts. For blood pressure, ts2 gets a value on
            // exactly the same days, so the two series stay aligned.
            if (ts.getDataItem(day) != null)
                continue;
            switch (datafield)
            {
                case HEALTH_WEIGHT:
                    ts.add(day, db.getWeight());
                    break;
                case HEALTH_BP:
                    ts.add(day, db.getBpSyst());
                    ts2.add(day, db.getBpDias());
                    break;
                case HEALTH_FAT:
                    ts.add(day, db.getBfPercent());
                    break;
                case HEALTH_BMI:
                    ts.add(day, db.getBmi());
                    break;
                case HEALTH_HR:
                    ts.add(day, db.getRestingHR());
                    break;
                case HEALTH_CHOL:
                    // Charts the sum of the two readings; for example, HDL 60 and LDL 130 are
                    // charted as 190.
                    int hdl = db.getCholesterolHDL();
                    int ldl = db.getCholesterolLDL();
                    ts.add(day, hdl + ldl);
                    break;
                case HEALTH_VO2MAX:
                    ts.add(day, db.getVo2Max());
                    break;
                default:
                    break;
            }
        }
        // Series are added after filling, even when empty, so an empty range still yields a chart
        // with a named series.
        dataset.addSeries(ts);
        if (ts2 != null)
            dataset.addSeries(ts2);
        return dataset;
    }

    /**
     * Same shape as handleSR, but with no exclusion list.
     */
    final Dataset handleAC()
    { // Much of this code is duplicated from dataset, but it's not too big an
        // issue
        List l = loadData();
        if (l == null)
            return null;
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        HashMap series = new HashMap();
        // Now determine which number to add to the dataset for each exercise
        Iterator i = l.iterator();
        while (i.hasNext())
        {
            ACWorkDB db = (ACWorkDB) i.next();
            Day day = new Day(Main.calculateDate(db.getDaysNum().longValue()));
            TimeSeries ts = (TimeSeries) series.get(db.getName());
            if (ts == null)
            {
                ts = new TimeSeries(db.getName());
                series.put(db.getName(), ts);
                dataset.addSeries(ts);
            }
            // As in handleSR, only the first row per exercise per day is charted.
            if (ts.getDataItem(day) != null)
                continue;
            switch (datafield)
            {
                case AC_DISTANCE:
                    ts.add(day, db.getDistance());
                    break;
                case AC_TIME:
                    // Encodes a duration as a time of day with Minute(m, h, 1, 1, 1970) in the
                    // default time zone. For example, 1 h 30 min becomes the millisecond at 01:30
                    // on that day, which matches the DateAxis that processXYDataset sets for this
                    // field.
                    Minute m = new Minute(db.getTimeM(), db.getTimeH(), 1, 1,
                            1970);
                    ts.add(day, new Long(m.getFirstMillisecond()));
                    break;
                case AC_HR:
                    ts.add(day, db.getHeartRate());
                    break;
                case AC_CALORIES:
                    ts.add(day, db.getCalories());
                    break;
                case AC_INCLINE:
                    ts.add(day, db.getInclinea());
                    break;
                case AC_LEVEL:
                    ts.add(day, db.getLevela());
                    break;
                case AC_SPEED:
                    // Speed is kept as text. A missing speed reads as "null", so a day whose speed
                    // is missing or not a number is left out.
                    try
                    {
                        ts.add(day, Double.valueOf(String.valueOf(db.getSpeed())));
                    }
                    catch (NumberFormatException e)
                    {
                        // Nothing was added for this day, so a later row for the same exercise on
                        // that day can still supply the speed.
                        _log.debug("Speed is not a number: " + db.getSpeed());
                    }
                    break;
                default:
                    _log.error("Invalid datafield: " + datafield);
                    // Unlike handleSR, an unknown datafield here drops the whole dataset, but only
                    // when at least one row exists; an empty list still returns an empty
                    // collection.
                    return null;
            }
        }
        return dataset;
    }
}
