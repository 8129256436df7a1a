/*
 * Configures the base handler to run the conditional_extractor Python module for the model's
 * project and read its reply as PlaceholderNames.
 */
package com.daltetra.dip.analysis.docgen.handler;

import com.daltetra.dip.analysis.docgen.model.PlaceholderNames;
import com.daltetra.dip.analysis.docgen.model.PythonCommand;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

public class DocxConditionalExtractHandler extends AbstractPythonHandler<PlaceholderNames>{

	/**
	 * Only the project key is taken from the model id; the phase name appears in failure log
	 * messages.
	 */
	public DocxConditionalExtractHandler(AuthCtx authCtx, FullModelId fmi, PythonCommand pythonCommand, APITicketService apiTicketService) {
		super(authCtx, fmi.getProjectKey(), pythonCommand, apiTicketService, "daltetra.doctor.docgen.server.conditional_extractor", "extract docx conditional placeholders", PlaceholderNames.class);
	}
}
