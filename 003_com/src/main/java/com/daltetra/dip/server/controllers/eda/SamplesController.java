/*
 * Two endpoints under /api/eda/compute/samples build, or fetch, the sample that a statistics key
 * uses, as described by a DataSpec. Both resolve the input dataset from the key's project and the
 * spec's smart name. Inside a read transaction, each then checks READ_CONF on the key's project
 * and read/use access to that dataset. Each writes its own audit entries: a generic event on
 * success, or a failure event carrying the exception, which is then rethrown. buildSample stays
 * inside the transaction while it loads the dataset, checks custom SQL filters and starts the
 * build. getCurrentSample closes the transaction before it calls the service's _NT method.
 */
package com.daltetra.dip.server.controllers.eda;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.eda.compute.sampling.DataSpec;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/eda/compute/samples")
public class SamplesController extends DIPInternalControllerBase {
    @Autowired UIAuthService authService;
    @Autowired TransactionService transactionService;
    @Autowired
    PermissionsService permissionsService;
    @Autowired SamplesService samplesService;
    @Autowired ProjectsService projectsService;
    @Autowired AuditTrailService auditTrailService;
    @Autowired DatasetAccessService datasetAccessService;



    @AuditInline
    @RequestMapping(value = {"/rebuild"}, method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Sample> buildSample(HttpServletRequest req, @RequestParam TaggableObjectsService.TaggableObjectRef key, @RequestParam DataSpec dataSpec) throws Exception {
        logger.infoV("(Re)Build sample for %s", key);
        logger.debugV("Data spec: %s", JSON.prettyLog(dataSpec));
        // The dataset location comes from the spec's smart name, resolved against the key's
        // project key. The same location feeds the access check and the dataset load.
        AnyLoc datasetLoc = AnyLoc.resolveSmart(key.projectKey, dataSpec.inputDatasetSmartName);
        // The outer try wraps the transaction, so failures from the checks, the dataset load, the
        // build start or the success audit all reach the failure audit below.
        try {
            try (Transaction t = transactionService.beginRead()) {
                // The cast assumes the user context is a DSSAuthCtx. Any other type throws
                // ClassCastException, which is caught and audited as a failure.
                DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
                permissionsService.checkProjectPrivileges(authCtx, key.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, key.projectKey);

                // The dataset is loaded only after both permission checks above have run. It is
                // needed to check the requested dataset selection's custom SQL filters for this
                // user.
                Dataset dataset = datasetAccessService.getMandatoryUnsafe(datasetLoc);
                permissionsService.checkUserDefinedCustomSqlFilters(authCtx, dataset, dataSpec.datasetSelection);

                // Only a future is returned here. The success event below is emitted once that
                // future is obtained, so it records that the build was requested.
                FutureResponse<Sample> futureSample = samplesService.buildSampleInFuture(authCtx, key, dataSpec);

                auditTrailService.generic("statistics-sample-build")
                        .with("dataSpec", JSON.toJsonObject(dataSpec))
                        .with("sampleKey", JSON.toJsonObject(key))
                        .emit();
                return futureSample;
            }
        } catch (Exception e) {
            // The failure event has the same fields as the success event, plus the exception.
            auditTrailService.failure("statistics-sample-build", e)
                    .with("dataSpec", JSON.toJsonObject(dataSpec))
                    .with("sampleKey", JSON.toJsonObject(key))
                    .emit();
            // The original exception is rethrown unchanged after auditing.
            throw e;
        }
    }

    /** This is a NonTransactional methods here */
    @AuditInline
    @RequestMapping(value = {"/current"}, method = RequestMethod.POST)
    @ResponseBody
    public Sample getCurrentSample(HttpServletRequest req, @RequestParam TaggableObjectsService.TaggableObjectRef key, @RequestParam DataSpec dataSpec) throws Exception {
        logger.infoV("Get current sample for %s", key);
        logger.debugV("Data spec: %s", JSON.prettyLog(dataSpec));
        AnyLoc datasetLoc = AnyLoc.resolveSmart(key.projectKey, dataSpec.inputDatasetSmartName);
        try {
            // authCtx is declared outside the transaction block, so it is still available for the
            // non-transactional call after the block closes.
            DSSAuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
                permissionsService.checkProjectPrivileges(authCtx, key.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, key.projectKey);
            }
            // This runs after the read transaction has closed, as the _NT suffix of the service
            // method expects.
            Sample sample = samplesService.getCurrentSample_NT(authCtx, key, dataSpec);

            auditTrailService.generic("statistics-sample-get")
                    .with("dataSpec", JSON.toJsonObject(dataSpec))
                    .with("sampleKey", JSON.toJsonObject(key))
                    .emit();
            return sample;
        } catch (Exception e) {
            auditTrailService.failure("statistics-sample-get", e)
                    .with("dataSpec", JSON.toJsonObject(dataSpec))
                    .with("sampleKey", JSON.toJsonObject(key))
                    .emit();
            throw e;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.eda.samples");
}
