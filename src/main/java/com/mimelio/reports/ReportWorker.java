package com.mimelio.reports;

import com.mimelio.Main;
import com.mimelio.util.SwingWorker;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

class ReportWorker extends SwingWorker {
	
	private final ReportPanel panel;

	/** The category chosen when the worker was made, so its rows and columns match. */
	private final ReportPanel.CategoryStructure cs;

	ReportWorker(ReportPanel panel) {
		this.panel = panel;
		cs = (ReportPanel.CategoryStructure) panel.cmbCategory.getSelectedItem();
	}

	/**
	 * Fetches the rows for the current range and the chosen category.
	 */
	public Object construct() {
		return panel.loadData(cs);
	}

	public void finished() {
		// A failed query leaves the rows and columns in place, and the user is told.
		if (get() == null) {
			JOptionPane.showMessageDialog(Main.getParentReference(),
					Main.getBundle().getString("database.error.message"),
					Main.getBundle().getString("database.error.title"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		panel.model.setType(cs.name);
		// The renderer is set after setType, whose structure change can replace the columns.
		TableColumn tc = panel.table.getColumnModel().getColumn(0);
		tc.setCellRenderer(panel.new DateCellRenderer("MM/dd/yyyy"));
		panel.model.setList((List) get());
	}

}
