package com.mimelio.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model in sorted order. A click on a column header
 * of the table sorts by that column; a second click on the same column reverses the order. View
 * rows differ from model rows once sorted: modelIndex maps one to the other.
 */
public class TableSorter extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private TableModel model;
	private Integer[] viewToModel = new Integer[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				sort();
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					fireTableStructureChanged();
				} else {
					fireTableDataChanged();
				}
			}
		});
		sort();
	}

	/**
	 * Sorts the rows when a header of the given table is clicked.
	 */
	public void setTableHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = header.columnAtPoint(e.getPoint());
				if (column < 0) return;
				column = header.getTable().convertColumnIndexToModel(column);
				ascending = (column == sortColumn) ? !ascending : true;
				sortColumn = column;
				sort();
				fireTableDataChanged();
			}
		});
	}

	/**
	 * The row of the wrapped model shown in the given view row.
	 */
	public int modelIndex(int viewRow) {
		if (viewRow < 0 || viewRow >= viewToModel.length) return viewRow;
		return viewToModel[viewRow].intValue();
	}

	/**
	 * The rows of the wrapped model shown in the given view rows.
	 */
	public int[] modelIndexes(int[] viewRows) {
		int[] result = new int[viewRows.length];
		for (int i = 0; i < viewRows.length; i++) {
			result[i] = modelIndex(viewRows[i]);
		}
		return result;
	}

	private void sort() {
		viewToModel = new Integer[model.getRowCount()];
		for (int i = 0; i < viewToModel.length; i++) {
			viewToModel[i] = new Integer(i);
		}
		if (sortColumn < 0 || sortColumn >= model.getColumnCount()) return;
		Arrays.sort(viewToModel, new Comparator() {
			public int compare(Object a, Object b) {
				Object x = model.getValueAt(((Integer) a).intValue(), sortColumn);
				Object y = model.getValueAt(((Integer) b).intValue(), sortColumn);
				int result;
				if (x == null || y == null) {
					result = (x == null ? 0 : 1) - (y == null ? 0 : 1);
				} else if (x instanceof Comparable && x.getClass() == y.getClass()) {
					result = ((Comparable) x).compareTo(y);
				} else {
					result = x.toString().compareToIgnoreCase(y.toString());
				}
				return ascending ? result : -result;
			}
		});
	}

	public int getRowCount() {
		return viewToModel.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, modelIndex(row), column);
	}
}
