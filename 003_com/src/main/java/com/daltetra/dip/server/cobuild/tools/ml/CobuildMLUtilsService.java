/*
 * Spring service for ML task and model lookups. It reads ML tasks inside a read transaction that
 * is either reused or newly opened, optionally after checking READ_CONF permission on the task's
 * project. It lists completed model ids from MLBaseService, optionally narrowed to one session. It
 * also resolves a model's training dataset name, following saved models back to their origin
 * model.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildMLUtilsService {

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private MLBaseService mlBaseService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    public record MLTaskIdResult(String analysisId, String mlTaskId) {
    }

    /**
     * The permission check runs first, so the task is only read if checkPerm returns normally.
     * try-with-resources closes the transaction handle on both success and exception.
     */
    public MLTask getMLTaskWithSecurityCheck_AutoTXN(AuthCtx authCtx, MLTaskLoc loc) throws Exception {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            projectsService.checkPerm(authCtx, loc.analysisProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return analysisCRUDService.getMLTask(loc);
        }
    }

    public MLTask getMLTask_AutoTXN(MLTaskLoc loc) throws Exception {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return analysisCRUDService.getMLTask(loc);
        }
    }

    public List<FullModelId> getSuccessfulFullModelIds(MLTaskLoc loc) {
        return mlBaseService.listCompletedModelIds(loc);
    }

    /**
     * StringUtils.equals is null-safe: a null sessionId matches only ids whose session is also
     * null.
     */
    public List<FullModelId> getSuccessfulFullModelIds(MLTaskLoc loc, String sessionId) {
        return mlBaseService.listCompletedModelIds(loc).stream().filter(modelId -> StringUtils.equals(sessionId, modelId.getSessionId())).toList();
    }

    /**
     * Analysis models return their analysis's input dataset name. Saved models recurse on their
     * origin model id, following a chain of saved models until an analysis model is reached. A
     * saved model with no origin id, or any other type, ends in IllegalArgumentException.
     */
    public String getModelTrainingDatasetRef(FullModelId fullModelId) throws Exception {
        if (fullModelId.getType() == FullModelId.Type.ANALYSIS) {
            MLTaskLoc taskLoc = fullModelId.getTaskLoc();
            return analysisCRUDService.getCoreMandatory(taskLoc.analysisProjectKey, taskLoc.analysisId).inputDatasetSmartName;
        } else if (fullModelId.getType() == FullModelId.Type.SAVED) {
            SavedModelOriginInfo savedModelOriginInfo = fullModelId.getSmOrigin();
            if (savedModelOriginInfo != null && StringUtils.isNotBlank(savedModelOriginInfo.fullModelId)) {
                return getModelTrainingDatasetRef(FullModelId.parse(savedModelOriginInfo.fullModelId));
            }
        }
        throw new IllegalArgumentException("Could not determine training dataset for model " + fullModelId);
    }

}
