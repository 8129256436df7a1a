package com.daltetra.dip.docgen.handler;

import com.daltetra.dip.analysis.docgen.model.PythonCommand;

/**
 * Asks the Python side to render a template with the resolved placeholders into the output file.
 */
public class PythonRenderingCommand implements PythonCommand {
    public final String task;
    public final String templatePath;
    public final String resolvedResultPath;
    public final String outputFile;
    public final String projectKey;

    public PythonRenderingCommand(final String task, final String templatePath, final String resolvedResultPath,
                                  final String outputFile, final String projectKey) {
        this.task = task;
        this.templatePath = templatePath;
        this.resolvedResultPath = resolvedResultPath;
        this.outputFile = outputFile;
        this.projectKey = projectKey;
    }
}
