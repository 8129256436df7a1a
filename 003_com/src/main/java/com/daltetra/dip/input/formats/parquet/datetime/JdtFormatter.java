/*
 * Declares a two-way conversion between Jodd JDateTime values and strings written in a given
 * format pattern.
 */
package com.daltetra.dip.input.formats.parquet.datetime;

import jodd.datetime.DateTimeStamp;
import jodd.datetime.JDateTime;

public interface JdtFormatter {

  public String convert(final JDateTime jdt, final String format);

  public DateTimeStamp parse(final String s, final String format);
}
