/*
 * Contract for data types that take a format string through setFormat.
 */
package com.obrolio.entities.datatypes.interfaces;

public interface DtWithFormat {
    public void setFormat(String format);
}
