/*
 * Rendering command holding a task, a template path, a resolved result path and a conditional
 * resolved result path, matching the fields of the two extraction commands, plus an output file
 * and a project key.
 */
package com.daltetra.dip.analysis.docgen.model;

public class PythonRenderingCommand implements PythonCommand {
	public final String task;
	public final String templatePath;
	public final String resolvedResultPath;
	public final String conditionalResolvedResultPath;
	public final String outputFile;
	public final String projectKey;

	/**
	 * Every argument is a String, so callers must keep this order; swapping two paths still
	 * compiles.
	 */
	public PythonRenderingCommand(
		final String task,
		final String templatePath,
		final String resolvedResultPath,
		final String conditionalResolvedResultPath,
		final String outputFile,
		final String projectKey) {
		this.task = task;
		this.templatePath = templatePath;
		this.resolvedResultPath = resolvedResultPath;
		this.conditionalResolvedResultPath = conditionalResolvedResultPath;
		this.outputFile = outputFile;
		this.projectKey = projectKey;
	}
}
