/*
 * Shows a Swing panel for picking a date range and a report category, loading the matching rows
 * from Hibernate and showing them in a table or a JFreeReport preview. Generate starts a
 * ReportWorker, which calls loadData off the event thread and then hands the rows to the shared
 * ReportTableModel through setType and setList. Preview uses whatever rows that model holds at the
 * time. The table's columns and headers, the HQL entity name and the report definition file all
 * come from resource bundle keys built from the category's name. Dates are compared as day numbers
 * from Main.calculateDaysNum.
 */
package com.mimelio.reports;

import com.mimelio.Main;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;
import org.jfree.report.JFreeReport;
import org.jfree.report.JFreeReportBoot;
import org.jfree.report.modules.gui.base.PreviewFrame;
import org.jfree.report.modules.parser.base.ReportGenerator;

/**
 * Holds the selectors, the two buttons, the date pickers and one table model that lives as long as
 * the panel.
 */
public class ReportPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These values must match the item order in initComponents, because loadData compares them
	 * with the combo's selected index: ALL_DATA is item 0 and CUSTOM_DATES is item 7, the last.
	 */
	public final static int LAST_7_DAYS = 1;
	public final static int LAST_14_DAYS = 2;
	public final static int LAST_30_DAYS = 3;
	public final static int LAST_3_MONTHS = 4;
	public final static int LAST_6_MONTHS = 5;
	public final static int LAST_1_YEAR = 6;
	public final static int ALL_DATA = 0;
	public final static int CUSTOM_DATES = 7;
	
	private static final Logger _log = Logger.getLogger(ReportPanel.class);
	
	private JComboBox cmbDateRange;
	/**
	 * Package-private so ReportWorker can read the chosen category when it is created.
	 */
	JComboBox cmbCategory;
	private JButton btnPreview;
	private JButton btnGenerate;
	
	private JDatePicker dpStart;
	private JDatePicker dpEnd;
	
	/**
	 * Package-private because ReportWorker.finished fills the model and sets renderers on the
	 * table.
	 */
	ReportTableModel model;
	JTable table;
	
	/**
	 * initComponents must run first, since layoutComponents adds those components and wraps the
	 * model in the JTable, and the listeners reference the fields it sets.
	 */
	public ReportPanel() {
		initComponents();
		layoutComponents();
		initListeners();
	}

	private void initListeners() {
		cmbDateRange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Compares the label text, not the index, so the pickers are enabled only when the
				// custom entry is chosen.
				String s = (String) cmbDateRange.getSelectedItem();
				if(s.equals(getStr("chart.date.custom"))) {
					dpStart.setEnabled(true);
					dpEnd.setEnabled(true);
				} else {
					dpStart.setEnabled(false);
					dpEnd.setEnabled(false);
				}
			}
		});
		btnPreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				preview();
			}
		});
		btnGenerate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A new worker is made on each click, so each query captures the category selected
				// at that moment.
				new ReportWorker(ReportPanel.this).start();
			}
		});
	}
	
	private void preview() {
		CategoryStructure cs = (CategoryStructure) cmbCategory.getSelectedItem();
		// The report definition's file name comes from the key reports.<name>.xml and is loaded
		// from the classpath root because of the leading slash.
		String fileName = getStr("reports." + cs.name + ".xml");
		URL resource = getClass().getResource("/" + fileName);	
		if(resource == null) {
			JOptionPane.showMessageDialog(Main.getParentReference(), "Unable to locate xml property sheet: " + fileName, "Unable to generate report", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// JFreeReport parses a report definition only once it has booted; later calls do nothing.
		JFreeReportBoot.getInstance().start();
		ReportGenerator generator = ReportGenerator.getInstance();
		try {
			JFreeReport report = generator.parseReport(resource);
			// The preview shows the rows already in the table model, from the last completed
			// Generate, not a fresh query.
			report.setData(model);
			PreviewFrame previewFrame = new PreviewFrame(report);
        	previewFrame.pack();
        	previewFrame.setVisible(true);
		} catch (Exception e) {
			// Any parse or preview failure is logged and shown in a dialog instead of being thrown
			// to the caller.
			_log.error("Should not happen in production", e);
			JOptionPane.showMessageDialog(Main.getParentReference(), e, "Error generating report", JOptionPane.ERROR_MESSAGE);
		}
	}
	
    /**
     * Turns the range choice into inclusive start and end day numbers, then queries completed,
     * non-deleted rows for the current client. For example, "last 7 days" gives start = today
     * minus 7 days and end = today.
     */
    final List loadData(CategoryStructure cs) { 	
    	long startDate, endDate;	
        if(cmbDateRange.getSelectedIndex() != ReportPanel.CUSTOM_DATES) {
			Calendar start = Calendar.getInstance();
			// Every preset ends today except ALL_DATA, which replaces this end below.
			endDate = Main.calculateDaysNum(new Date());
			switch(cmbDateRange.getSelectedIndex()) {
				case ReportPanel.ALL_DATA:
					// Only the year changes, so the start keeps today's month and day in 1904, and
					// the end is set 100 years ahead, covering almost any stored date.
					start.set(Calendar.YEAR, 1904);
					Calendar future = Calendar.getInstance();
					future.add(Calendar.YEAR, 100);
					endDate = Main.calculateDaysNum(future.getTime());
					break;
				case ReportPanel.LAST_7_DAYS:
					start.add(Calendar.DAY_OF_MONTH, -7);
					break;
				case ReportPanel.LAST_14_DAYS:
					start.add(Calendar.DAY_OF_MONTH, -14);
					break;
				case ReportPanel.LAST_30_DAYS:
					start.add(Calendar.DAY_OF_MONTH, -30);
					break;
				case ReportPanel.LAST_3_MONTHS:
					start.add(Calendar.MONTH, -3);
				    break;
				case ReportPanel.LAST_6_MONTHS:
					start.add(Calendar.MONTH, -6);
				    break;
				case ReportPanel.LAST_1_YEAR:
					start.add(Calendar.YEAR, -1);
				    break;
			}
			startDate = Main.calculateDaysNum(start.getTime());
		} else {
			startDate = Main.calculateDaysNum(dpStart.getSelectedDate());
			endDate = Main.calculateDaysNum(dpEnd.getSelectedDate());
		}
		
		Session session = null;
		try {
			// Only the entity name is pasted into the HQL, from the key reports.<name>.table; all
			// values are bound as named parameters.
			String hql = "from " + getStr("reports." + cs.name + ".table") + 
					" where pun = :pun and daysNum >= :start and daysNum <= :end and " +
							"isDeleted = :d and completed = :c order by daysNum";
			session = Main.getSessionFactory().openSession();
			Query q = session.createQuery(hql);
			q.setString("pun", Main.getClient().getName());
			q.setLong("start", startDate);
			q.setLong("end", endDate);
			q.setBoolean("d", false);
			q.setBoolean("c", true);
			// The list is returned before the finally block closes the session.
			return q.list();
		} catch(HibernateException e) {
			// The error is logged and control falls through to return null.
			_log.error("Hibernate Error", e);
		} finally {
			// A failure while closing is logged and swallowed so it cannot replace the returned
			// list.
			try {
				if(session != null) session.close();
			} catch(Throwable e) {
				_log.error("Error closing session", e);
			}
		}
		// A null result means the query failed; ReportWorker then keeps the table as it is.
		return null;
    }

	/**
	 * Builds a two-row header. Row 0 has the range and category selectors and Generate; row 1 has
	 * the date pickers and Preview. RELATIVE gridx places each component after the one before it.
	 */
	private void layoutComponents() {
		setLayout(new BorderLayout());
		JPanel north = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 2, 0, 2);
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;
		north.add(new JLabel(getStr("chart.label.daterange"), JLabel.RIGHT), gbc);
		north.add(cmbDateRange, gbc);
		north.add(new JLabel(getStr("chart.label.category"), JLabel.RIGHT), gbc);
		north.add(cmbCategory, gbc);
		// Only Generate takes extra width; weightx is reset so later cells stay at their preferred
		// size.
		gbc.weightx = 1;
		north.add(btnGenerate, gbc);
		gbc.weightx = 0;
		gbc.gridy++;
		north.add(new JLabel(getStr("chart.label.startdate"), JLabel.RIGHT), gbc);
		// Fill is turned on just for each picker so it stretches, then off again for the labels
		// and Preview.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		north.add(dpStart, gbc);
		gbc.fill = GridBagConstraints.NONE;
		north.add(new JLabel(getStr("chart.label.enddate"), JLabel.RIGHT), gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		north.add(dpEnd, gbc);
		gbc.fill = GridBagConstraints.NONE;
		north.add(btnPreview, gbc);
		add(north, BorderLayout.NORTH);
		
		table = new JTable(model);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}
	
	private String getStr(String n) {
		return Main.getBundle().getString(n);
	}

	/**
	 * Item order here defines the indices that loadData checks against the range constants.
	 */
	private void initComponents() {
		cmbDateRange = new JComboBox();
		cmbDateRange.addItem(getStr("chart.date.all"));
		cmbDateRange.addItem(getStr("chart.date.7days"));
		cmbDateRange.addItem(getStr("chart.date.14days"));
		cmbDateRange.addItem(getStr("chart.date.30days"));
		cmbDateRange.addItem(getStr("chart.date.3months"));
		cmbDateRange.addItem(getStr("chart.date.6months"));
		cmbDateRange.addItem(getStr("chart.date.year"));
		cmbDateRange.addItem(getStr("chart.date.custom"));
	    
	    cmbCategory = new JComboBox();
	    // reports.names is a comma-separated list: "a, b" yields the names "a" and "b", and each
	    // title comes from reports.<name>.title.
	    String names = getStr("reports.names");
	    String[] categories = names.split(",");
	    for(int i = 0; i < categories.length; i++) {
	    	String c = categories[i].trim();
	    	CategoryStructure cs = new CategoryStructure();
	    	cs.display = getStr("reports." + c + ".title");
	    	cs.name = c;
	    	cmbCategory.addItem(cs);
	    }
	    
	    btnPreview = new JButton(getStr("report.button.preview"));
	    btnGenerate = new JButton(getStr("report.button.generate"));
	    
	    dpStart = new JDatePicker();
	    dpEnd = new JDatePicker();
	    
	    // The pickers stay disabled until the custom range is chosen in the combo.
	    dpStart.setEnabled(false);
	    dpEnd.setEnabled(false);
	    
	    model = new ReportTableModel();
	}
	
	/**
	 * The combo shows display through toString, while name is used to build bundle keys.
	 */
	class CategoryStructure {
		String display;
		String name;
		
		public String toString() {
			return display;
		}
	}
	
	/**
	 * fields and columns are parallel lists: index i holds a bean property name and its header
	 * text. data holds one bean per row.
	 */
	class ReportTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private ArrayList data;
		private ArrayList fields;
		private ArrayList columns;
		private String type;
		
		public ReportTableModel() {
			NumberFormat timeFormat = NumberFormat.getIntegerInstance();
			timeFormat.setMinimumIntegerDigits(2);
			
			fields = new ArrayList();
			columns = new ArrayList();
		}
		
		/**
		 * An ArrayList argument is kept as is, not copied; any other list is copied into a new
		 * ArrayList.
		 */
		public void setList(List l) {
			if(l instanceof ArrayList) data = (ArrayList) l;
			else data = new ArrayList(l);
			fireTableDataChanged();
		}
		
		/**
		 * Returning early when the type is unchanged keeps the existing columns and their
		 * renderers. Otherwise the column list is rebuilt from reports.<type>.order, with headers
		 * from reports.<type>.column.<field>.
		 */
		public void setType(String s) {
			if(type != null && type.equals(s)) return;
			fields.clear();
			columns.clear();
			type = s;
			int dnColumn = -1;
			String[] colNames = getStr("reports." + s + ".order").split(",");
			for(int i = 0; i < colNames.length; i++) {
				String colName = colNames[i].trim();
				while(colName.startsWith(" ")) colName = colName.substring(1);
				fields.add(colName);
				columns.add(getStr("reports." + s + ".column." + colName));
				// Remembers where a daysNum column sits, ignoring case, so it can get a date
				// renderer.
				if(colName.equalsIgnoreCase("daysnum")) dnColumn = fields.indexOf(colName);
			}
			// The JTable rebuilds its columns on a structure change, dropping custom renderers, so
			// the renderer is set only after this call.
			fireTableStructureChanged();
			if(dnColumn >= 0) {
				TableColumn tc = table.getColumnModel().getColumn(dnColumn);
				tc.setCellRenderer(new DateCellRenderer("MM/dd/yyyy"));
			}
		}
		
		public String getColumnName(int column) {
			return (String) columns.get(column);
		}
		
		public int getRowCount() {
			if(data == null) return 0;
			return data.size();
		}
		
		public int getColumnCount() {
			return columns.size();
		}
		
		/**
		 * Each call introspects the row's class and calls the getter whose property name matches
		 * the field, ignoring case. A daysNum value is converted with Main.calculateDate before it
		 * is returned.
		 */
		@SuppressWarnings("unchecked")
		public Object getValueAt(int rowIndex, int columnIndex) {
			String field = (String) fields.get(columnIndex);
			Object element = data.get(rowIndex);
			try {
				BeanInfo info = Introspector.getBeanInfo(element.getClass());
				PropertyDescriptor[] props = info.getPropertyDescriptors();
				Object result;
                Method m;
                for(int i = 0; i < props.length; i++) {
                	PropertyDescriptor prop = props[i];
  		      		if(prop.getName().equalsIgnoreCase(field)) {
  		      			m = prop.getReadMethod();
  		      			// A null argument array suits a getter that takes no arguments.
  		      			result = m.invoke(element, null);
  		      			if(field.equalsIgnoreCase("daysnum")) {
  		      				Number daysNum = (Number) result;
  		      				result = Main.calculateDate(daysNum.longValue());
  		      			}
  		      			return result;
  		      		}
                }
            } catch(IllegalAccessException e) {
            	_log.error("This should not happen", e);
            } catch(InvocationTargetException e) {
            	_log.error("This should not happen", e);
            } catch(IntrospectionException e) {
            	_log.error("This should not happen", e);
            }
   			// Reached when no property matches or reflection fails, so the cell shows as empty.
   			return null;
		}		
	}
	
	/**
	 * Formats Date values with the given pattern; any other value is cast to String for display.
	 */
	class DateCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		SimpleDateFormat df;
		
		public DateCellRenderer(String format) {
			df = new SimpleDateFormat(format);
		}

		/**
		 * A new label is built for every cell, rather than reusing this renderer as a component.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			JLabel testLabel;
			
			if(value instanceof Date)
				testLabel = new JLabel(df.format((Date)value));
			else
				testLabel = new JLabel((String)value);
			//Left-align every column but the first
			if(col != 0)
				testLabel.setHorizontalAlignment(JLabel.LEFT);
			
			// The label is made opaque so the selection background actually shows.
			if (isSelected)
		    {
		      testLabel.setBackground(table.getSelectionBackground()); 
		      testLabel.setOpaque(true);
		      
		      testLabel.setForeground(table.getSelectionForeground());
		    }
			
			// The focused cell swaps the selection colors, using the selection background as its
			// text color so it stands out from the rest of the selected row.
			if(hasFocus) {
				testLabel.setForeground(table.getSelectionBackground());
				testLabel.setBackground(table.getSelectionForeground());
				testLabel.setOpaque(true);
			}

			return testLabel;
		}
	  }
}
