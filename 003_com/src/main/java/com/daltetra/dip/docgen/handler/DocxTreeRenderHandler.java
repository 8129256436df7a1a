/*
 * Runs the module daltetra.docgen.server.tree_render through the Python handler base class, for
 * the given project and user context. The rendered file is not returned through this answer.
 */
package com.daltetra.dip.docgen.handler;

import com.daltetra.dip.analysis.docgen.handler.AbstractPythonHandler;
import com.daltetra.dip.analysis.docgen.model.PythonCommand;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

/**
 * Runs the Python module that renders a docx template, and returns only its acknowledgement.
 */
public class DocxTreeRenderHandler extends AbstractPythonHandler<SecretProtectedKernelLink.AcknowledgeResponse> {

    public DocxTreeRenderHandler(AuthCtx authCtx, String projectKey, PythonCommand pythonCommand, APITicketService apiTicketService) {
        // The answer is read only as an acknowledgement, under the label "render docx".
        super(authCtx, projectKey, pythonCommand, apiTicketService, "daltetra.docgen.server.tree_render", "render docx", SecretProtectedKernelLink.AcknowledgeResponse.class);
    }
}
