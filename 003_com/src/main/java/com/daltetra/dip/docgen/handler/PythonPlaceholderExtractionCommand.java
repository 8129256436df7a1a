package com.daltetra.dip.docgen.handler;

import com.daltetra.dip.analysis.docgen.model.PythonCommand;

/**
 * Asks the Python side for the placeholders of a template.
 */
public class PythonPlaceholderExtractionCommand implements PythonCommand {
    public final String task;
    public final String templatePath;

    public PythonPlaceholderExtractionCommand(final String task, final String templatePath) {
        this.task = task;
        this.templatePath = templatePath;
    }
}
