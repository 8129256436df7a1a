/*
 * Serves the details of an LLM model by id. The id string from the request is parsed, resolved and
 * permission-checked first, then checked for existence, and only then turned into details. A
 * saved-model id carries a smart name, which is resolved into a concrete project key and object id
 * and checked for dashboard read permission. Any other id type needs READ_CONF on its own project
 * and is returned as given. Resolution and checks run in a read transaction that is closed before
 * the existence check and the detail building.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMModelReader;
import com.daltetra.dip.analysis.model.llm.LLMModelDetails;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MLLLMController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Returns the id that later calls must use: a rebuilt id for SAVED models, the original id
     * otherwise. A SAVED result is built from the resolved project key and object id, with the
     * version id carried over unchanged.
     */
    private FullModelId unsmartifyAndCheck(HttpServletRequest req, FullModelId fmi) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            if (fmi.getType() == FullModelId.Type.SAVED) {
                SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, fmi.getSavedModelID());
                // The permission check runs against the parsed reference, before the id is rebuilt
                // from it.
                projectsService.failIfNoDashboardReadPermission(req, smartObjectRef, fmi.getProjectKey());
                return new FullModelId(smartObjectRef.getProjectKey(fmi.getProjectKey()), smartObjectRef.objectId, fmi.getSavedModelVersionID());
            } else {
                projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                return fmi;
            }
        }
    }

    @AuditedCall(value = {
            "msgType", "llm-model-get-details",
            "modelId", "${fullModelId}"
    })
    @ResponseBody
    @RequestMapping("/api/ml/llm/get-model-details")
    public LLMModelDetails getModelDetails(HttpServletRequest req, @RequestParam String fullModelId) throws Exception {
        // Access is checked before exists(), so the check runs whether or not the model is there.
        FullModelId fmi = unsmartifyAndCheck(req, FullModelId.parse(fullModelId));
        if (!fmi.exists()) {
            // The message shows the resolved id, not the raw request string.
            throw new NotFoundException("Model does not exist: " + fmi);
        }
        return LLMModelReader.makeDetails(fmi);
    }

}
