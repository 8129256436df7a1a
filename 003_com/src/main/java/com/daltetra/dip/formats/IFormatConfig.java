/*
 * Lets a format configuration check itself, returning a boolean or throwing FormatConfigException.
 */
package com.daltetra.dip.formats;

public interface IFormatConfig {
    boolean validate() throws FormatConfigException;
}
