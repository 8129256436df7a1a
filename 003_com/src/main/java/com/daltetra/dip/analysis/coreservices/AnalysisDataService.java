/*
 * Fetches an analysis's input dataset inside a short read transaction, then runs a preparation
 * script on it outside any transaction through the shaker data service. It returns either the
 * resulting table with its report, or an ML schema inferred from that table. Each path first
 * stamps the script with the context project key and the analysis origin, then passes a deepCopy()
 * of the script to the run. The filtered overload adds filtering and faceting on top of the
 * unfiltered result.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.TableToSchema;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Helper methods to run scripts and retrieve datasets for analyses
 */
@Service
public class AnalysisDataService {
    @Autowired
    private DataService shakerDataService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private TransactionService transactionService;

    /**
     * @param coreParams  the analysis core params
     * @param user the user on whose behalf the script is run
     * @param executor    a filter executor to apply on the table, or null to skip filtering
     */
    public MemScriptRunner.TableWithReport getCachedUnfiltered_NOTRANSACTION(AnalysisCoreParams coreParams, AuthCtx user, FilteringExecutor executor) throws Exception {
        // Reuses the unfiltered path, so the filter executor works on the table produced by the
        // full script run.
        MemScriptRunner.TableWithReport twr = getCachedUnfiltered_NOTRANSACTION(coreParams, user);
        // A null executor skips filtering; the filters and facets are then left as the data
        // service returned them.
        if (executor != null) {
            executor.execute(twr.table);
            // The filter result and faceting are read only after execute has run on this table.
            twr.filters = executor.getFilterResult();
            twr.facets = executor.getFaceting();
        }
        return twr;
    }

    /**
     * @param user the user on whose behalf the script is run
     */
    public MemScriptRunner.TableWithReport getCachedUnfiltered_NOTRANSACTION(AnalysisCoreParams coreParams, AuthCtx user) throws Exception {
        // Fails fast with NullPointerException before any transaction opens; projectKey itself is
        // not checked.
        Preconditions.checkNotNull(coreParams);
        Preconditions.checkNotNull(coreParams.script);
        Preconditions.checkNotNull(coreParams.inputDatasetSmartName);
        Preconditions.checkNotNull(shakerDataService);

        Dataset dataset = null;
        // The try-with-resources closes the read transaction right after the lookup, so the script
        // below runs outside it, as the _NOTRANSACTION suffix indicates.
        try (Transaction t = transactionService.beginRead()){
            dataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(coreParams.projectKey, coreParams.inputDatasetSmartName));
        }
        // These fields are set on the caller's script before deepCopy(), so the copy carries them.
        // The caller's object is also changed.
        coreParams.script.contextProjectKey = coreParams.projectKey;
        coreParams.script.origin = SerializedShakerScript.ShakerOrigin.ANALYSIS;

        // The script runs with a fresh, empty FilterRequest, and the copy is what gets run.
        return shakerDataService.get_NOTRANSACTION(dataset, coreParams.script.deepCopy(), null, new FilterRequest(), true, user);
    }

    public Schema getInferredSchemaForML_NT(AnalysisCoreParams coreParams, AuthCtx user) throws Exception {
        Preconditions.checkNotNull(coreParams);
        Preconditions.checkNotNull(coreParams.script);
        Preconditions.checkNotNull(coreParams.inputDatasetSmartName);

        // The smart name is resolved against the analysis project key before the transaction
        // opens, so only the lookup happens inside it.
        final DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(coreParams.projectKey, coreParams.inputDatasetSmartName);

        Dataset dataset;
        try (Transaction t = transactionService.beginRead()){
            dataset = datasetAccessService.getMandatory(loc);
        }

        coreParams.script.contextProjectKey = coreParams.projectKey;
        coreParams.script.origin = SerializedShakerScript.ShakerOrigin.ANALYSIS;
        MemScriptRunner.TableWithReport twr = shakerDataService.get_NOTRANSACTION(dataset, coreParams.script.deepCopy(), null, new FilterRequest(), true, user);

        // Passing null for the output dataset type here differs from the custom-script overload,
        // which forwards its caller's type.
        return TableToSchema.inferSchemaForML(twr.table, true, null);
    }

    /** Runs the analysis script on the given dataset instead of the analysis input dataset */
    public Schema getInferredSchemaForML_NT(AnalysisCoreParams coreParams, String datasetSmartName, AuthCtx user) throws Exception {
        Preconditions.checkNotNull(coreParams);
        Preconditions.checkNotNull(coreParams.script);
        Preconditions.checkNotNull(coreParams.inputDatasetSmartName);

        // The lookup uses the given datasetSmartName, resolved in the analysis project.
        // inputDatasetSmartName is still null-checked above but not used for the lookup.
        final DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(coreParams.projectKey, datasetSmartName);

        Dataset dataset;
        try (Transaction t = transactionService.beginRead()){
            dataset = datasetAccessService.getMandatory(loc);
        }

        coreParams.script.contextProjectKey = coreParams.projectKey;
        coreParams.script.origin = SerializedShakerScript.ShakerOrigin.ANALYSIS;
        MemScriptRunner.TableWithReport twr = shakerDataService.get_NOTRANSACTION(dataset, coreParams.script.deepCopy(), null, new FilterRequest(), true, user);

        return TableToSchema.inferSchemaForML(twr.table, true, null);
    }

    /**
     * Get the inferred data schema for ML from a custom script.
     */
    public Schema getInferredSchemaForML_NT(SerializedShakerScript script, String contextProjectKey, Dataset dataset, String forOutputDatasetType, AuthCtx user) throws Exception {
        // Delegates with inMemory set to false.
        return getInferredSchemaForML_NT(script, contextProjectKey, dataset, forOutputDatasetType, user, false);
    }

    public Schema getInferredSchemaForML_NT(SerializedShakerScript script, String contextProjectKey, Dataset dataset, String forOutputDatasetType, AuthCtx user, boolean inMemory) throws Exception {
        // No null checks are made here, so a null script throws at this line. The caller's script
        // object is updated in place before it is copied.
        script.contextProjectKey = contextProjectKey;
        script.origin = SerializedShakerScript.ShakerOrigin.ANALYSIS;
        // Unlike the other paths, this call passes CachingUseCase.EXPLORE and the inMemory flag
        // explicitly.
        MemScriptRunner.TableWithReport twr = shakerDataService.get_NOTRANSACTION(dataset, script.deepCopy(), null, new FilterRequest(), true, user, CachingUseCase.EXPLORE, inMemory);

        // forOutputDatasetType is passed on to schema inference, where the other overloads pass
        // null.
        return TableToSchema.inferSchemaForML(twr.table, true, forOutputDatasetType);
    }

}
