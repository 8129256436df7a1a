/*
 * Runs the connection test for a JobsDB-backed metrics dataset. It checks that the caller may test
 * it, reads a table preview through the parent class, and in single-object scope also lists the
 * known metric or check ids of that object. The preview schema comes from
 * JobsdbDatasetHandler.getSchema, using the params' scope and view. A failure while listing ids is
 * caught and stored in the result, so the preview can still be returned next to an error message.
 */
package com.daltetra.dip.datasets.jobsdb;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.InternalDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class JobsdbDatasetTestHandler extends InternalDatasetTestHandler {
    
    @Autowired
    private ReadOnlyJobsInternalDB jobsDatabaseAccessService;
    
    /**
     * Test result extended with the ids found for the selected object. knownDisplayNames is filled
     * only for check views, in the same order as knownIds, and listIdsErrorMsg holds the message
     * of a failed listing.
     */
    public static class MetricsDatasetTestResult extends InternalDatasetTestHandler.InternalTestResult {
        public List<String> knownIds;
        public List<String> knownDisplayNames;
        
        public String listIdsErrorMsg;
    }
    
    @Override
    protected Schema getSchema() { 
        Dataset dataset = datasetHandler.getDataset();
        JobsdbDatasetParams params = dataset.getParamsAs(JobsdbDatasetParams.class);
        return JobsdbDatasetHandler.getSchema(params.scope, params.view);
    }
    
    @Override
    protected void checkAuthorization(AuthCtx auth) {
        Dataset dataset = datasetHandler.getDataset();
        JobsdbDatasetParams params = dataset.getParamsAs(JobsdbDatasetParams.class);
        // Only non-admins asking for INSTANCE scope are rejected; every other scope passes this
        // check.
        if (!auth.isAdmin() && params.scope == JobsdbDatasetParams.RetrievalScope.INSTANCE) {
            throw new SecurityException("You may not test a metrics dataset with INSTANCE scope");
        }
    }

    public JobsdbDatasetTestHandler(JobsdbDatasetHandler datasetHandler) {
        super(datasetHandler);
    }

    @Override
    protected boolean canGetTablePreview(DatasetHandler.DatasetParams params) {
        JobsdbDatasetParams jobsDatasetParams = (JobsdbDatasetParams) params;
        // An object is required only in SINGLE_OBJECT scope. That scope with a blank smartName
        // gives false, and any other scope gives true whatever smartName holds.
        return jobsDatasetParams.scope != JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT
            || StringUtils.isNotBlank(jobsDatasetParams.smartName);
    }

    @Override
    public MetricsDatasetTestResult test(AuthCtx liu) throws IOException, DKUSecurityException, CodedException {
        JobsdbDatasetParams params = (JobsdbDatasetParams) datasetHandler.getDataset().getParams();
        MetricsDatasetTestResult ret = new MetricsDatasetTestResult();
        // The preview is read first, before the eligibility check and the id listing below.
        super.readTablePreview(liu, ret);
        if (canGetTablePreview(params)) {
            try {
                if (params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT) {
                    // The metric views return ids only, so display names are left null for them.
                    if (params.view == JobsdbDatasetParams.View.METRICS_HISTORY || params.view == JobsdbDatasetParams.View.METRICS_LAST) {
                        ret.knownIds = jobsDatabaseAccessService.getMetricIdsList(((JobsdbDatasetHandler) datasetHandler).resolveObjectForMetrics());
                        ret.knownDisplayNames = null;
                    }
                    if (params.view == JobsdbDatasetParams.View.CHECKS_HISTORY || params.view == JobsdbDatasetParams.View.CHECKS_LAST) {
                        Map<String, String> idsAndDisplayNames = jobsDatabaseAccessService.getCheckIdsAndDisplayNames(((JobsdbDatasetHandler) datasetHandler).resolveObjectForMetrics());
                        ret.knownIds = new ArrayList<>();
                        ret.knownDisplayNames = new ArrayList<>();
                        // Ids and names are appended as pairs, so index i of both lists refers to
                        // the same check; the order is the map's iteration order.
                        idsAndDisplayNames.forEach((id, displayName) -> {
                            ret.knownIds.add(id);
                            ret.knownDisplayNames.add(displayName);
                        });
                    }
                } else {
                    // Other scopes report no ids at all and leave both lists null.
                    ret.knownIds = null;
                    ret.knownDisplayNames = null;
                }
            } catch (Exception e) {
                // Any exception from either lookup ends here, so test still returns normally with
                // the message in listIdsErrorMsg.
                logger.error("Failed to list ids", e);
                ret.listIdsErrorMsg = e.getMessage();
            }
        } else {
            // This assignment replaces any preview error message that readTablePreview set above.
            ret.previewErrorMsg = "Please select an object to get metrics for";
        }
        return ret;
    }

    private static Logger logger = Logger.getLogger("dku.datasets.metrics.test");
    
}
