/*
 * Runs the module daltetra.docgen.server.tree_extractor through the Python handler base class,
 * using the given command and API tickets. The answer is read as unresolved placeholders in the
 * form imported from Python.
 */
package com.daltetra.dip.docgen.handler;

import com.daltetra.dip.analysis.docgen.handler.AbstractPythonHandler;
import com.daltetra.dip.analysis.docgen.model.PythonCommand;
import com.daltetra.dip.docgen.resolver.UnresolvedPlaceholder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

/**
 * Runs the Python module that reads the placeholders of a docx template, with their nesting.
 */
public class DocxTreeExtractorHandler extends AbstractPythonHandler<UnresolvedPlaceholder.AsImportedFromPython> {

    public DocxTreeExtractorHandler(AuthCtx authCtx, String projectKey, PythonCommand pythonCommand, APITicketService apiTicketService) {
        // The label "extract docx placeholders" is given to the base class along with the module
        // name and the answer class.
        super(authCtx, projectKey, pythonCommand, apiTicketService, "daltetra.docgen.server.tree_extractor", "extract docx placeholders", UnresolvedPlaceholder.AsImportedFromPython.class);
    }
}
