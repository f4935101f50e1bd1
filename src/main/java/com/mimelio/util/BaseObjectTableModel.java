/*
 * Swing table model base whose subclasses must return the domain object behind a row.
 */
package com.mimelio.util;

import com.mimelio.data.BaseObject;

import javax.swing.table.AbstractTableModel;

abstract public class BaseObjectTableModel extends AbstractTableModel {
	
	abstract public BaseObject getObjectAt(int rowIndex);
}
