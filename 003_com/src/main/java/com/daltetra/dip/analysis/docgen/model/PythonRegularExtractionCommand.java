/*
 * Extraction command giving a task, a template path and a resolved result path; all fields are
 * final and set once in the constructor.
 */
package com.daltetra.dip.analysis.docgen.model;

public class PythonRegularExtractionCommand implements PythonCommand {
	public final String task;
	public final String templatePath;
	public final String resolvedResultPath;

	public PythonRegularExtractionCommand(final String task, final String templatePath, final String resolvedResultPath) {
		this.task = task;
		this.templatePath = templatePath;
		this.resolvedResultPath = resolvedResultPath;
	}

}
