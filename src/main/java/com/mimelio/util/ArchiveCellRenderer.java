package com.mimelio.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.mimelio.data.BaseObject;

/**
 * Renders the cells of a log-book table so that archived records stand apart: grey and italic.
 * It is given the panel's own model, and maps the view row it draws through the table's sorter.
 */
public class ArchiveCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private BaseObjectTableModel model;

	public ArchiveCellRenderer(BaseObjectTableModel model) {
		this.model = model;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		int modelRow = row;
		if (table.getModel() instanceof TableSorter) {
			modelRow = ((TableSorter) table.getModel()).modelIndex(row);
		}
		BaseObject o = null;
		if (modelRow >= 0 && modelRow < model.getRowCount()) {
			o = model.getObjectAt(modelRow);
		}
		boolean archived = o != null && o.isIsArchived();
		if (!isSelected) {
			c.setForeground(archived ? Color.GRAY : table.getForeground());
		}
		c.setFont(archived ? table.getFont().deriveFont(Font.ITALIC) : table.getFont());
		return c;
	}
}
