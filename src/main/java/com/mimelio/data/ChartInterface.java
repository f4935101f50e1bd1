package com.mimelio.data;

/**
 * <P>Every database object that wants its fields to be charted shall
 * implement this interface. These fields must be Numbers.</p>
 */
public interface ChartInterface  {
    /**
     * Return an Array of Strings. The Strings describe 1+ chartable
     * fields in this object. May return null if no fields are chartable.
     * @return            array of fields to be charted
     */
    public String[] getDataFields();
}
