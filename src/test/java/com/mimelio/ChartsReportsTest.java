/*
 * Checks the charts, the chart filter, date ranges, saving a chart as PNG, reports with their
 * preview, the summary labels and the muscle chart. All of it runs against one launched program
 * and one set of records saved for "First Client" today. There are two completed strength sets,
 * one set not completed, one completed aerobic workout and one health record. The tests share the
 * main window and its panels, so each one sets the combos it depends on instead of relying on what
 * an earlier test left. The summary test switches the measurement preference and the default
 * locale, then restores both.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.jfree.data.xy.XYDataset;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mimelio.charts.ChartPanel;
import com.mimelio.data.ACWorkDB;
import com.mimelio.data.SRWorkDB;
import com.mimelio.data.WEWorkDB;
import com.mimelio.reports.ReportPanel;
import com.standbysoft.datepicker.JDatePicker;

/** Charts, reports, the summary and the muscle chart on completed records of the client. */
public class ChartsReportsTest {

	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = Driver.launch();
		// Every record gets today's daysNum, so "Last 7 days" and the summary's week both cover
		// all of them.
		Integer today = new Integer((int) Main.calculateDaysNum(new Date()));
		SRWorkDB bench = sr("Bench", 100, today);
		SRWorkDB squat = sr("Squat", 150, today);
		// The uncompleted Curl is what keeps the strength chart at two series and the strength
		// report at two rows.
		SRWorkDB notDone = sr("Curl", 20, today);
		notDone.setCompleted(false);
		ACWorkDB run = new ACWorkDB();
		run.setName("Treadmill");
		run.setPun("First Client");
		run.setDaysNum(today);
		run.setCompleted(true);
		run.setDistance(3.5);
		run.setTimeH(new Integer(0));
		run.setTimeM(new Integer(45));
		run.setTimeS(new Integer(30));
		run.setCalories(new Integer(300));
		run.setHeartRate(new Integer(140));
		run.setCourse("Park");
		run.setSpeed("4.6");
		// Weight 180 is checked in the summary, and BMI 22.5 in the Health chart.
		WEWorkDB health = new WEWorkDB();
		health.setPun("First Client");
		health.setDaysNum(today);
		health.setWeight(new Integer(180));
		health.setBmi(new Double(22.5));
		Driver.save(bench, squat, notDone, run, health);
	}

	/**
	 * A completed set of 10 reps for the client on the given day.
	 */
	static SRWorkDB sr(String name, int weight, Integer day) {
		SRWorkDB s = new SRWorkDB();
		s.setName(name);
		s.setPun("First Client");
		s.setDaysNum(day);
		s.setWeight(new Integer(weight));
		s.setReps(new Integer(10));
		s.setCompleted(true);
		return s;
	}

	/**
	 * Reads the dataset of the JFreeChart panel held in the chart panel's private drawingPanel;
	 * the idle first lets a redraw from the last combo change finish.
	 */
	static XYDataset chart(ChartPanel charts) throws Exception {
		Driver.idle();
		org.jfree.chart.ChartPanel cpanel = Driver.field(Driver.field(charts, "drawingPanel"), "cpanel");
		return cpanel.getChart().getXYPlot().getDataset();
	}

	/** Names the file in the open save dialog and waits for the chart to be written there. */
	static File saveAs(File file) throws Exception {
		final JDialog save = Driver.waitDialog("Save");
		final File png = file.getAbsoluteFile();
		// Deleting any earlier file means the later length and read checks can only pass on what
		// this run wrote.
		png.delete();
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				// approveSelection acts as if Save were pressed with that file chosen.
				JFileChooser fc = Driver.all(save, JFileChooser.class).get(0);
				fc.setSelectedFile(png);
				fc.approveSelection();
				return null;
			}
		});
		Driver.idle();
		return png;
	}

	@Test
	public void chartsDrawTheCompletedRecords() throws Exception {
		Driver.menu(main, "Charts");
		final ChartPanel charts = Driver.all(main, ChartPanel.class).get(0);
		Driver.choose((JComboBox) Driver.field(charts, "cmbCategory"), "Strength");
		Driver.choose((JComboBox) Driver.field(charts, "cmbDataField"), "Weight");
		Driver.choose((JComboBox) Driver.field(charts, "cmbDateRange"), "Last 7 days");
		XYDataset d = chart(charts);
		// Two series, Bench and Squat; the last series' first point is 150, Squat's weight.
		assertEquals(2, d.getSeriesCount());
		assertEquals(150, d.getYValue(d.getSeriesCount() - 1, 0), 0.01);

		// Filter leaves out the unticked exercise.
		Driver.press(charts, "Filter...");
		JDialog filter = Driver.waitDialog("Filter exercises");
		for (JCheckBox b : Driver.all(filter, JCheckBox.class)) {
			// doClick toggles the box, so it is clicked only when Squat is still ticked.
			if ("Squat".equals(b.getText()) && b.isSelected()) b.doClick();
		}
		Driver.close(filter, "OK");
		d = chart(charts);
		assertEquals(1, d.getSeriesCount());
		// Only Bench is left, at 100.
		assertEquals(100, d.getYValue(0, 0), 0.01);

		Driver.choose((JComboBox) Driver.field(charts, "cmbCategory"), "Aerobic");
		Driver.choose((JComboBox) Driver.field(charts, "cmbDataField"), "Calories");
		assertEquals(300, chart(charts).getYValue(0, 0), 0.01);
		Driver.choose((JComboBox) Driver.field(charts, "cmbDataField"), "Speed");
		// The speed is stored as the text "4.6" and charted as the number 4.6.
		assertEquals(4.6, chart(charts).getYValue(0, 0), 0.01);

		Driver.choose((JComboBox) Driver.field(charts, "cmbCategory"), "Health");
		Driver.choose((JComboBox) Driver.field(charts, "cmbDataField"), "BMI");
		assertEquals(22.5, chart(charts).getYValue(0, 0), 0.01);

		// A custom range that ends before today shows nothing.
		Driver.choose((JComboBox) Driver.field(charts, "cmbDateRange"), "Custom range");
		final JDatePicker start = Driver.field(charts, "dpStart");
		final JDatePicker end = Driver.field(charts, "dpEnd");
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				// The range runs from 20 to 10 days ago, ending before today's records, so the
				// series comes out empty; moving the end to tomorrow brings the one point back.
				start.setSelectedDate(new Date(System.currentTimeMillis() - 20 * Main.dayInMillis()));
				return null;
			}
		});
		// The start change is allowed to settle before the end is set, so the two updates are
		// handled one after the other.
		Driver.idle();
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				end.setSelectedDate(new Date(System.currentTimeMillis() - 10 * Main.dayInMillis()));
				return null;
			}
		});
		assertEquals(0, chart(charts).getItemCount(0));
		Driver.onEdt(new Callable<Object>() {
			public Object call() {
				end.setSelectedDate(new Date(System.currentTimeMillis() + Main.dayInMillis()));
				return null;
			}
		});
		assertEquals(1, chart(charts).getItemCount(0));

		// The chart's own menu saves it as PNG.
		final org.jfree.chart.ChartPanel cpanel = Driver.field(Driver.field(charts, "drawingPanel"), "cpanel");
		// invokeLater, not invokeAndWait: the SAVE command opens a modal file chooser, and waiting
		// on it would block the test thread that must answer it.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cpanel.actionPerformed(new java.awt.event.ActionEvent(cpanel, 0, "SAVE"));
			}
		});
		File png = saveAs(new File("chart.png"));
		assertTrue(png.length() > 0);
		// The written image is as wide as the chart panel on screen.
		assertEquals(javax.imageio.ImageIO.read(png).getWidth(), cpanel.getWidth());
	}

	@Test
	public void fileSaveChartWritesTheShownChartAsPng() throws Exception {
		Driver.menu(main, "Charts");
		ChartPanel charts = Driver.all(main, ChartPanel.class).get(0);
		Driver.choose((JComboBox) Driver.field(charts, "cmbCategory"), "Strength");
		// "All" makes sure the strength series has points before the menu saves it.
		Driver.choose((JComboBox) Driver.field(charts, "cmbDateRange"), "All");
		assertTrue(chart(charts).getItemCount(0) > 0);
		Driver.menu(main, "Save chart");
		assertNotNull(javax.imageio.ImageIO.read(saveAs(new File("saved-chart.png"))));
	}

	@Test
	public void reportsListTheCompletedRecordsAndPreviewThem() throws Exception {
		Driver.menu(main, "Reports");
		ReportPanel reports = Driver.all(main, ReportPanel.class).get(0);
		Driver.choose((JComboBox) Driver.field(reports, "cmbCategory"), "Strength");
		Driver.choose((JComboBox) Driver.field(reports, "cmbDateRange"), "All");
		Driver.press(reports, "Generate");
		final JTable table = Driver.all(reports, JTable.class).get(0);
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return table.getRowCount() == 2;
			}
		});
		// Row 1 is Squat, so column 2 reads 150.
		assertEquals("Exercise", table.getColumnName(1));
		assertEquals(new Integer(150), table.getValueAt(1, 2));
		Driver.press(reports, "Preview");
		// The preview opens in a frame of its own, found among all frames; it is disposed so later
		// tests do not see it.
		Frame preview = Driver.waitFor(new Callable<Frame>() {
			public Frame call() {
				for (Frame f : Frame.getFrames()) {
					if (f instanceof org.jfree.report.modules.gui.base.PreviewFrame && f.isShowing()) return f;
				}
				return null;
			}
		});
		Driver.idle();
		assertNotNull(preview);
		preview.dispose();

		Driver.choose((JComboBox) Driver.field(reports, "cmbCategory"), "Aerobic");
		Driver.press(reports, "Generate");
		Driver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The same table is reused, so the wait holds out for both the new row count and
				// the aerobic header.
				return table.getRowCount() == 1 && "Activity".equals(table.getColumnName(1));
			}
		});
		assertEquals(new Integer(300), table.getValueAt(0, 3));
	}

	@Test
	public void summaryCountsTheWeekInTheChosenUnits() throws Exception {
		Summary summary = Driver.all(main, Summary.class).get(0);
		// The expected values come from the records saved in setup: distance 3.5 shows as "3.50
		// mi" and 0:45:30 as "00:45:30".
		assertEquals("1", ((JLabel) Driver.field(summary, "lblCardioWorkouts")).getText());
		assertEquals("1", ((JLabel) Driver.field(summary, "lblWeightWorkouts")).getText());
		assertEquals("180 lb", ((JLabel) Driver.field(summary, "lblAvgBodyWeight")).getText());
		assertEquals("3.50 mi", ((JLabel) Driver.field(summary, "lblTotalDistance")).getText());
		assertEquals("00:45:30", ((JLabel) Driver.field(summary, "lblTotalTime")).getText());
		assertEquals("3", ((JLabel) Driver.field(summary, "lblTotalWorkouts")).getText());
		// With measurement.system false the unit turns to kg, but the number stays 180: the label
		// is not converted.
		Main.getApplicationPreferences().putBoolean("measurement.system", false);
		Main.preferencesChanged();
		Driver.idle();
		Driver.idle();
		assertEquals("180 kg", ((JLabel) Driver.field(summary, "lblAvgBodyWeight")).getText());
		// The preference is set back so other tests, whatever their order, see pounds and miles.
		Main.getApplicationPreferences().putBoolean("measurement.system", true);
		Main.preferencesChanged();

		// A week that starts on Monday where the summary runs still counts from Sunday.
		java.util.Locale locale = java.util.Locale.getDefault();
		// Locale.UK starts its weeks on Monday; the finally block restores the old default even
		// when the assertion fails.
		java.util.Locale.setDefault(java.util.Locale.UK);
		try {
			Driver.onEdt(new Callable<Object>() {
				public Object call() {
					// The summary is recomputed on the event thread under the new locale.
					Main.databaseUpdated();
					return null;
				}
			});
			Driver.idle();
			assertEquals("1", ((JLabel) Driver.field(summary, "lblCardioWorkouts")).getText());
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void muscleChartShowsItsImage() throws Exception {
		Driver.menu(main, "Muscle chart");
		JDialog d = Driver.waitDialog("Muscle chart");
		JLabel image = Driver.all(d, JLabel.class).get(0);
		// The muscle chart image is 400 pixels wide; the dialog is disposed so it does not stay
		// open for later tests.
		assertEquals(400, image.getIcon().getIconWidth());
		d.dispose();
	}
}
