/*
 * Marker type with no methods, shared by the extraction and rendering command classes.
 */
package com.daltetra.dip.analysis.docgen.model;

public interface PythonCommand {

}
