/*
 * Caps the document's total length: an insert that would take it past maxLength is dropped whole
 * with a beep, never cut short, and a null insert is ignored.
 */
package com.mimelio.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that refuses text beyond its maximum length.
 */
public class BoundDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private int maxLength;

	public BoundDocument(int maxLength) {
		super();
		this.maxLength = maxLength;
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str == null) return;
		// Example: maxLength 5 and length 3; pasting "abc" makes 6, so nothing goes in.
		if (getLength() + str.length() > maxLength) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		super.insertString(offset, str, attr);
	}
}
