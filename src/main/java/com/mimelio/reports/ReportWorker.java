package com.mimelio.reports;

import com.mimelio.util.SwingWorker;

import java.util.List;

import javax.swing.table.TableColumn;

class ReportWorker extends SwingWorker {
	
	private final ReportPanel panel;

	ReportWorker(ReportPanel panel) {
		this.panel = panel;
	}

	/**
	 * Fetches the rows for the current range and category.
	 */
	public Object construct() {
		return panel.loadData();
	}

	public void finished() {
		ReportPanel.CategoryStructure cs = (ReportPanel.CategoryStructure) panel.cmbCategory.getSelectedItem();
		panel.model.setType(cs.name);
		// The renderer is set after setType, whose structure change can replace the columns.
		TableColumn tc = panel.table.getColumnModel().getColumn(0);
		tc.setCellRenderer(panel.new DateCellRenderer("MM/dd/yyyy"));
		// A null result leaves the previous rows in place.
		if (get() != null) {
			panel.model.setList((List) get());
		}
	}

}
