/*
 * Filters insertions so the text stays an unsigned number within digit limits. Each insertion
 * passes three checks in order. Every inserted character must be a digit or a single allowed
 * decimal point. The resulting integer and fractional parts must fit charLimit and decimalLimit.
 * The resulting text must parse with the configured NumberFormat. Any failure beeps and drops the
 * whole insertion.
 */
package com.mimelio.util;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

public class NumberDocument extends PlainDocument {

  private static final long serialVersionUID = 1L;
private static final Logger _log = Logger.getLogger(NumberDocument.class);
  
  /**
   * Maximum digits before the decimal point; both constructors overwrite the default.
   */
  private int charLimit = 2;
  /**
   * Stays 0 for the integer-only constructor, so any fractional part would fail the limit check.
   */
  private int decimalLimit = 0;
  private NumberFormat format;
  
  public NumberDocument(int iLimit) {
    super();
    charLimit = iLimit;
    // An integer instance parses integers only, so insertString rejects any '.'.
    format = NumberFormat.getIntegerInstance();
  }

  public NumberDocument(int iLimit, int decimalLimit) {
    super();
    charLimit = iLimit;
    this.decimalLimit = decimalLimit;
    format = NumberFormat.getInstance();
    format.setMaximumFractionDigits(decimalLimit);
  }
  
  @Override
  public void insertString( int offset, String  str, AttributeSet attr ) throws BadLocationException {
    // Seeded from the existing text and updated while scanning, so a second '.' is rejected
    // whether it is already present or arrives within the same string.
    boolean decimalSeen = getText(0, getLength()).indexOf(".") >= 0;
    char[] source = str.toCharArray();
    for (int i = 0; i < source.length; i++ ){
      if ( !Character.isDigit( source[i] )){
        if ( source[i] == '.' && !format.isParseIntegerOnly() && !decimalSeen) {
          decimalSeen = true;
          continue;
        }
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }
    // Limits are checked on the text as it would be after the insertion at offset. With charLimit 3
    // and decimalLimit 2, "12.5" plus "67" at the end gives a three-digit decimal part and is
    // rejected.
    String current = getText(0, getLength());
    String entire = current.substring(0, offset) + str + current.substring(offset);
    String intPart;
    String decPart = "";
    if (decimalSeen) {
      intPart = entire.substring(0, entire.indexOf("."));
      decPart = entire.substring(entire.indexOf(".") + 1);
    } else {
      intPart = entire;
    }
    if (  (intPart.length() > charLimit) || (decPart.length() > decimalLimit)) {
      _log.debug("Beeping on limit exceeded");
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    try {
      // The parsed value is discarded; the call only gates the insertion and throws when the start
      // of the text cannot be parsed.
      format.parse(entire);
      super.insertString( offset, str, attr );
    } catch (ParseException pe) {
      _log.debug("Beeping on parse exception");
      Toolkit.getDefaultToolkit().beep();
    }
  }
}
