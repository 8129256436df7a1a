/*
 * Command holding only a task and a template path, unlike the regular extraction command, which
 * also takes a result path.
 */
package com.daltetra.dip.analysis.docgen.model;

public class PythonConditionalExtractionCommand implements PythonCommand {
	public final String task;
	public final String templatePath;

	public PythonConditionalExtractionCommand(final String task, final String templatePath) {
		this.task = task;
		this.templatePath = templatePath;
	}
}
