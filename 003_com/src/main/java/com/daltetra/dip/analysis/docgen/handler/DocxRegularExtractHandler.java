/*
 * Configures the base handler to run the regular_extractor Python module for the model's project
 * and read its reply as PlaceholderNames.
 */
package com.daltetra.dip.analysis.docgen.handler;

import com.daltetra.dip.analysis.docgen.model.PlaceholderNames;
import com.daltetra.dip.analysis.docgen.model.PythonCommand;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

public class DocxRegularExtractHandler extends AbstractPythonHandler<PlaceholderNames> {

	/**
	 * Only the project key is taken from the model id; the phase name appears in failure log
	 * messages.
	 */
	public DocxRegularExtractHandler(AuthCtx authCtx, FullModelId fmi, PythonCommand pythonCommand, APITicketService apiTicketService) {
		super(authCtx, fmi.getProjectKey(), pythonCommand, apiTicketService, "daltetra.doctor.docgen.server.regular_extractor", "extract docx placeholders", PlaceholderNames.class);
	}
}
