package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class DataQualityRulesToolsHelper {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Holder with a single public `checks` list, which starts empty when built directly.
     */
    static class DataQualityRulesDocument {
        public List<DataQualityRule> checks = new ArrayList<>();
    }

    /**
     * Checks dataset read/use access, resolved against `contextualProjectKey`, rather than a
     * project privilege. If that check throws, the transaction is still closed by
     * try-with-resources.
     */
    SerializedDataset loadDatasetUnsafeMand(DSSAuthCtx authCtx, AnyLoc anyLoc, String contextualProjectKey)
        throws IOException, DKUSecurityException {
        SerializedDataset dataset;
        try (var t = transactionService.beginRead()) {
            projectsService.failIfNoDatasetReadUseAccess(authCtx, anyLoc, contextualProjectKey);
            dataset = datasetsDAO.getOrNullUnsafe(anyLoc);
        }
        // The error message uses the smart name relative to the contextual project, so the dataset
        // is named as the caller refers to it.
        if (dataset == null) {
            throw new CobuildToolValidationException(
                "Dataset '" + anyLoc.getSmartName(contextualProjectKey) + "' not found in project " + contextualProjectKey);
        }
        return dataset;
    }

    /**
     * Requires the given project-level privilege on `projectKey` before reading the dataset by
     * project and name.
     */
    SerializedDataset loadDatasetUnsafeMand(
        String projectKey,
        String datasetName,
        AuthCtx authCtx,
        Privileges.ProjectLevelPrivilegeType privilege) throws Exception {
        SerializedDataset dataset;
        try (var t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, privilege);
            dataset = datasetsDAO.getOrNullUnsafe(new AnyLoc(projectKey, datasetName));
        }
        if (dataset == null) {
            throw new CobuildToolValidationException(
                "Dataset '" + datasetName + "' not found in project " + projectKey);
        }
        return dataset;
    }

    /**
     * Same check and error path as the loader above, but reads with `getOrNull` instead of
     * `getOrNullUnsafe`.
     */
    SerializedDataset loadDatasetMand(
        String projectKey,
        String datasetName,
        AuthCtx authCtx,
        Privileges.ProjectLevelPrivilegeType privilege) throws Exception {
        SerializedDataset dataset;
        try (var t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, privilege);
            dataset = datasetsDAO.getOrNull(new AnyLoc(projectKey, datasetName));
        }
        if (dataset == null) {
            throw new CobuildToolValidationException(
                "Dataset '" + datasetName + "' not found in project " + projectKey);
        }
        return dataset;
    }

    DataQualityRulesDocument toDocument(DataQualityRuleSet ruleSet) {
        var document = new DataQualityRulesDocument();
        // The list is copied, so changing `checks` does not change the rule set's own list; the
        // rule objects themselves are shared.
        document.checks = new ArrayList<>(ruleSet.getRules());
        return document;
    }
}
