/*
 * Loads a project's dataset for the data quality tools after checking the caller's project
 * privilege, and copies a rule set into a simple document holder. Both loaders run the privilege
 * check and the lookup inside one read transaction, close it, and then throw a validation
 * exception if no dataset was found. They differ only in calling getOrNullUnsafe or getOrNull on
 * the DAO.
 */
package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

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

    static class DataQualityRulesDocument {
        public List<DataQualityRule> checks = new ArrayList<>();
    }

    SerializedDataset loadDatasetUnsafeMand(String projectKey,
                                            String datasetName,
                                            AuthCtx authCtx,
                                            Privileges.ProjectLevelPrivilegeType privilege) throws Exception {
        SerializedDataset dataset;

        try (Transaction t = transactionService.beginRead()) {
            // The privilege check runs before the lookup in the same transaction, so the lookup is
            // reached only once the check returns.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, privilege);
            dataset = datasetsDAO.getOrNullUnsafe(new AnyLoc(projectKey, datasetName));
        }

        // The null check happens after the transaction is closed, and the message names both the
        // dataset and the project.
        if (dataset == null) {
            throw new CobuildToolValidationException("Dataset '" + datasetName + "' not found in project " + projectKey);
        }

        return dataset;
    }

    SerializedDataset loadDatasetMand(String projectKey,
                                      String datasetName,
                                      AuthCtx authCtx,
                                      Privileges.ProjectLevelPrivilegeType privilege) throws Exception {
        SerializedDataset dataset;

        try (Transaction t = transactionService.beginRead()) {
            // Same check-then-lookup order as the unsafe loader, but using the DAO's getOrNull.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, privilege);
            dataset = datasetsDAO.getOrNull(new AnyLoc(projectKey, datasetName));
        }

        if (dataset == null) {
            throw new CobuildToolValidationException("Dataset '" + datasetName + "' not found in project " + projectKey);
        }

        return dataset;
    }

    DataQualityRulesDocument toDocument(DataQualityRuleSet ruleSet) {
        DataQualityRulesDocument document = new DataQualityRulesDocument();
        // Copying into a new ArrayList means later changes to the document's list do not alter the
        // list returned by getRules.
        document.checks = new ArrayList<>(ruleSet.getRules());
        return document;
    }
}
