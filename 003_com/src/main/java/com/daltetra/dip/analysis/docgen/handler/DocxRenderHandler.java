/*
 * Configures the base handler to run the render Python module for the model's project, expecting
 * only an AcknowledgeResponse back.
 */
package com.daltetra.dip.analysis.docgen.handler;

import com.daltetra.dip.analysis.docgen.model.PythonCommand;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

public class DocxRenderHandler extends AbstractPythonHandler<SecretProtectedKernelLink.AcknowledgeResponse> {

	/**
	 * Only the project key is taken from the model id; the phase name appears in failure log
	 * messages.
	 */
	public DocxRenderHandler(AuthCtx authCtx, FullModelId fmi, PythonCommand pythonCommand, APITicketService apiTicketService) {
		super(authCtx, fmi.getProjectKey(), pythonCommand, apiTicketService, "daltetra.doctor.docgen.server.render", "render docx", SecretProtectedKernelLink.AcknowledgeResponse.class);
	}
}
