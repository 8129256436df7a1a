/*
 * Joins output formatting with AutoCloseable for a plugin format's writer.
 */
package com.daltetra.dip.plugin;

import com.daltetra.dip.output.OutputFormatter;

public interface CustomFormatOutput extends OutputFormatter, AutoCloseable {

}
