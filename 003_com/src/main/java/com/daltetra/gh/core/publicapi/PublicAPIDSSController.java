/*
 * Exposes HTTP endpoints under /publicapi/dss through which a DSS node pushes project,
 * evaluation-metric and deployer state, deletes items, and queries governance status. Each handler
 * gets an AuthCtx from the request, parses the JSON body into an API model, logs it at debug
 * level, and passes both to one of three integration services. Handlers that write answer with an
 * empty JSON object, while the two status handlers write the computed result. Handlers marked
 * @AuditInline build their own success event after the service work, and on any exception they
 * emit a failure event and rethrow; the other handlers rely on @AuditedCall for auditing.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.GovernInstanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationGovernService;
import com.daltetra.gh.core.services.dss.status.IDSSIntegrationStatusService;
import com.daltetra.gh.core.services.dss.sync.IDSSIntegrationSyncService;
import com.daltetra.gh.core.services.validation.validators.DSSDeployerItemIdentifierValidator;
import com.daltetra.gh.core.services.validation.validators.DSSProjectItemIdentifierValidator;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/dss")
public class PublicAPIDSSController extends PublicAPIControllerBase {
    /**
     * Logs the full parsed payload of each sync and delete request at debug level, so payload
     * contents appear only when that level is enabled.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.public-controllers.dss");

    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private MetaAuthService authService;

    /**
     * Carries out all the writes: project-list diff deletion, partial and full project sync,
     * evaluation-metric sync, deployer sync, and item deletion.
     */
    @Autowired
    private IDSSIntegrationSyncService dssIntegrationService;
    /**
     * Read side only: answers governance-status lookups for a list of item identifiers.
     */
    @Autowired
    private IDSSIntegrationStatusService dssIntegrationStatusService;
    /**
     * Called only after a project partial or full sync, and it receives the container that the
     * sync returned.
     */
    @Autowired
    private IDSSIntegrationGovernService dssIntegrationGovernService;

    /**
     * Hands the posted DSSProjectList to the sync service. Auditing comes only from the
     * annotation, so no node id or project key is recorded, and this method emits no separate
     * failure event.
     */
    @AuditedCall({ "msgType", "dss-project-list-delete-diff" })
    @RequestMapping(value = "/project-list/delete-diff", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_PROJECT_LIST_DELETE_DIFF)
    public void projectListDeleteDiff(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        DSSProjectList dssProjectList = getRequestBodyAs(req, DSSProjectList.class);

        logger.debugV("Incoming DSS sync (diff-delete-project-list): %s", dssProjectList);

        dssIntegrationService.projectListDeleteDiff(authCtx, dssProjectList);

        writeEmptyJSONObj(resp);
    }

    /**
     * Syncs the subset of a project carried in the body, then runs auto-govern on the result. The
     * success event is emitted only after both steps return, so an exception from auto-govern
     * produces a failure event even though the sync call has already completed.
     */
    @AuditInline
    @RequestMapping(value = "/project/partial-sync", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_PROJECT_PARTIAL_SYNC)
    public void partialSync(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSProject partialProject = getRequestBodyAs(req, DSSProject.class);

            logger.debugV("Incoming DSS sync (partial-sync-project): %s", partialProject);

            // Auto-govern receives the container returned by the sync, not the raw request body.
            DSSProjectArtifactsContainer syncedProject = dssIntegrationService.partialSync(authCtx, partialProject);
            dssIntegrationGovernService.handleAfterSyncAutoGovern(syncedProject);

            // The audit keys are read from the request body's project identifier, not from the
            // synced container.
            auditTrailService.generic("dss-project-partial-sync")
                    .with("nodeId", partialProject.dssProjectIdentifier.nodeId)
                    .with("projectKey", partialProject.dssProjectIdentifier.projectKey)
                    .emit();

            // The empty JSON object is written only on success; on failure, the exception
            // propagates instead.
            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            // Any exception, including one from auth or body parsing, is audited and then rethrown
            // unchanged, so the caller still sees the error.
            auditTrailService.failure("dss-project-partial-sync", e).emit();
            throw e;
        }
    }

    /**
     * Same flow as partialSync, but it calls the service's fullSync. It is audited under its own
     * event name, so the two kinds of sync can be told apart in the trail.
     */
    @AuditInline
    @RequestMapping(value = "/project/full-sync", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_PROJECT_FULL_SYNC)
    public void fullSync(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSProject fullProject = getRequestBodyAs(req, DSSProject.class);

            logger.debugV("Incoming DSS sync (full-sync-project): %s", fullProject);

            DSSProjectArtifactsContainer syncedProject = dssIntegrationService.fullSync(authCtx, fullProject);
            // Auto-govern runs after full syncs too; an exception here is audited as a full-sync
            // failure.
            dssIntegrationGovernService.handleAfterSyncAutoGovern(syncedProject);

            auditTrailService.generic("dss-project-full-sync")
                    .with("nodeId", fullProject.dssProjectIdentifier.nodeId)
                    .with("projectKey", fullProject.dssProjectIdentifier.projectKey)
                    .emit();

            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("dss-project-full-sync", e).emit();
            throw e;
        }
    }

    /**
     * Deletes one project-side item. The body is parsed as the DSSItemIdentifier base type, so the
     * concrete identifier that arrives decides which audit branch below records it.
     */
    @AuditInline
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_ITEM_DELETE)
    public void deleteDSSItem(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSItemIdentifier dssItemIdentifier = getRequestBodyAs(req, DSSItemIdentifier.class);

            logger.debugV("Incoming DSS sync (delete-item): %s", dssItemIdentifier);

            // The validator visits the identifier before the delete, so any exception it throws
            // stops the request before the service runs and becomes a dss-item-delete failure
            // event.
            dssItemIdentifier.accept(new DSSProjectItemIdentifierValidator());

            dssIntegrationService.deleteDSSItem(authCtx, dssItemIdentifier);

            // The event is built only after the delete succeeds, then enriched according to the
            // identifier type. The first matching instanceof wins. An identifier that matches none
            // of the five types is still emitted, but with no type or key fields.
            AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("dss-item-delete");
            // Example: a saved-model-version body records type saved-model-version with nodeId,
            // projectKey, savedModelId and fullModelVersionId, while a plain saved model records
            // the same fields minus fullModelVersionId.
            if (dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) {
                DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = (DSSSavedModelVersionIdentifier) dssItemIdentifier;

                auditObj
                        .with("type", "saved-model-version")
                        .with("nodeId", dssSavedModelVersionIdentifier.nodeId)
                        .with("projectKey", dssSavedModelVersionIdentifier.projectKey)
                        .with("savedModelId", dssSavedModelVersionIdentifier.savedModelId)
                        .with("fullModelVersionId", dssSavedModelVersionIdentifier.fullModelVersionId);
            } else if (dssItemIdentifier instanceof DSSSavedModelIdentifier) {
                DSSSavedModelIdentifier dssSavedModelIdentifier = (DSSSavedModelIdentifier) dssItemIdentifier;

                auditObj
                        .with("type", "saved-model")
                        .with("nodeId", dssSavedModelIdentifier.nodeId)
                        .with("projectKey", dssSavedModelIdentifier.projectKey)
                        .with("savedModelId", dssSavedModelIdentifier.savedModelId);
            } else if (dssItemIdentifier instanceof DSSDatasetIdentifier) {
                DSSDatasetIdentifier dssDatasetIdentifier = (DSSDatasetIdentifier) dssItemIdentifier;

                auditObj
                        .with("type", "dataset")
                        .with("nodeId", dssDatasetIdentifier.nodeId)
                        .with("projectKey", dssDatasetIdentifier.projectKey)
                        .with("datasetName", dssDatasetIdentifier.datasetName);
            } else if (dssItemIdentifier instanceof DSSBundleIdentifier) {
                DSSBundleIdentifier dssBundleIdentifier = (DSSBundleIdentifier) dssItemIdentifier;

                auditObj
                        .with("type", "bundle")
                        .with("nodeId", dssBundleIdentifier.nodeId)
                        .with("projectKey", dssBundleIdentifier.projectKey)
                        .with("bundleId", dssBundleIdentifier.bundleId);
            } else if (dssItemIdentifier instanceof DSSProjectIdentifier) {
                DSSProjectIdentifier dssProjectIdentifier = (DSSProjectIdentifier) dssItemIdentifier;

                auditObj.with("type", "project")
                        .with("nodeId", dssProjectIdentifier.nodeId)
                        .with("projectKey", dssProjectIdentifier.projectKey);
            }
            // Emitted once, whichever branch was taken or if none was.
            auditObj.emit();

            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("dss-item-delete", e).emit();
            throw e;
        }
    }

    /**
     * Takes no body. The reply's isAdmin is copied from the caller's AuthCtx, and nothing else is
     * set on the status object here.
     */
    @AuditedCall({ "msgType", "dss-govern-instance-status-get" })
    @RequestMapping(value = "/status", method = RequestMethod.GET)
    public void getGovernInstanceStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        GovernInstanceStatus status = new GovernInstanceStatus();
        status.isAdmin = authCtx.isAdmin();

        writeJSON(resp, status);
    }

    /**
     * Read-only despite using POST: the body carries the list of identifiers to look up, and the
     * status service's list is written back as it is.
     */
    @AuditedCall({ "msgType", "dss-governance-status-get" })
    @RequestMapping(value = "/governance-status", method = RequestMethod.POST)
    public void getGovernanceStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        DSSItemIdentifierList dssItemIdentifierList = getRequestBodyAs(req, DSSItemIdentifierList.class);
        // The AuthCtx is passed along so the status service can decide per caller; this method
        // does no filtering of its own.
        DSSItemGovernanceStatusList dssItemGovernanceStatusList = dssIntegrationStatusService.getGovernanceStatusList(authCtx, dssItemIdentifierList);

        writeJSON(resp, dssItemGovernanceStatusList);
    }

    /**
     * Pushes evaluation metrics for one saved-model version through the overload of partialSync
     * that takes the metrics model. Unlike the project syncs, no auto-govern step follows.
     */
    @AuditInline
    @RequestMapping(value = "/saved-model-version/evaluation-metrics/partial-sync", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_EVALUATION_METRICS_PARTIAL_SYNC)
    public void partialSyncEvaluationMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics =  getRequestBodyAs(req, DSSSavedModelVersionEvaluationMetrics.class);
    
            logger.debugV("Incoming DSS sync (partial-sync-evaluations): %s", dssSavedModelVersionEvaluationMetrics);
    
            dssIntegrationService.partialSync(authCtx, dssSavedModelVersionEvaluationMetrics);
    
            // All four audit keys come from the version identifier embedded in the metrics body.
            auditTrailService.generic("dss-saved-model-version-evaluation-metrics-partial-sync")
                    .with("nodeId", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.nodeId)
                    .with("projectKey", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.projectKey)
                    .with("savedModelId", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.savedModelId)
                    .with("fullModelVersionId", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.fullModelVersionId)
                    .emit();
    
            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            // A failure is audited under the same event name as a success, paired with the
            // exception.
            auditTrailService.failure("dss-saved-model-version-evaluation-metrics-partial-sync", e).emit();
            throw e;
        }
    }

    /**
     * Full deployer sync for one node. Only the node id reaches the audit event, not the
     * individual deployer items.
     */
    @AuditInline
    @RequestMapping(value = "/deployer/full-sync", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_DEPLOYER_FULL_SYNC)
    public void fullSyncDeployer(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSDeployerItems dssDeployerItems = getRequestBodyAs(req, DSSDeployerItems.class);
    
            logger.debugV("Incoming Deployer sync (full-sync-deployer): %s", dssDeployerItems);
    
            dssIntegrationService.deployerFullSync(authCtx, dssDeployerItems);
    
            auditTrailService.generic("dss-deployer-full-sync")
                    .with("nodeId", dssDeployerItems.nodeId)
                    .emit();
    
            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("dss-deployer-full-sync", e).emit();
            throw e;
        }
    }

    /**
     * Same shape as fullSyncDeployer, but it is routed to deployerPartialSync and audited under
     * its own event name.
     */
    @AuditInline
    @RequestMapping(value = "/deployer/partial-sync", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_DEPLOYER_PARTIAL_SYNC)
    public void partialSyncDeployer(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSDeployerItems dssDeployerItems = getRequestBodyAs(req, DSSDeployerItems.class);
    
            logger.debugV("Incoming Deployer sync (partial-sync-deployer): %s", dssDeployerItems);
    
            dssIntegrationService.deployerPartialSync(authCtx, dssDeployerItems);
    
            auditTrailService.generic("dss-deployer-partial-sync")
                    .with("nodeId", dssDeployerItems.nodeId)
                    .emit();

            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("dss-deployer-partial-sync", e).emit();
            throw e;
        }
    }

    /**
     * Counterpart of deleteDSSItem for deployer items. It parses the body the same way, as the
     * DSSItemIdentifier base type, but uses a deployer-specific validator, a different service
     * call and a separate event name.
     */
    @AuditInline
    @RequestMapping(value = "/delete-deployer", method = RequestMethod.POST)
    @GovernAction(ActionType.DSS_DEPLOYER_ITEM_DELETE)
    public void deleteDeployerItem(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSItemIdentifier dssDeployerItemIdentifier = getRequestBodyAs(req, DSSItemIdentifier.class);
    
            logger.debugV("Incoming Deployer sync (delete-item): %s", dssDeployerItemIdentifier);
    
            // Validation runs before the delete, so an exception thrown by the validator prevents
            // the service call.
            dssDeployerItemIdentifier.accept(new DSSDeployerItemIdentifierValidator());
    
            dssIntegrationService.deleteDeployerItem(authCtx, dssDeployerItemIdentifier);
    
            // Four deployer identifier types are told apart. Infra types record infraId and
            // deployment types record deploymentId, and any other identifier is emitted with no
            // type or key fields.
            AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("dss-deployer-item-delete");
            if (dssDeployerItemIdentifier instanceof DSSAPIDeployerInfraIdentifier) {
                DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier = (DSSAPIDeployerInfraIdentifier) dssDeployerItemIdentifier;
    
                auditObj
                    .with("type", "api-deployer-infra")
                    .with("nodeId", dssAPIDeployerInfraIdentifier.nodeId)
                    .with("infraId", dssAPIDeployerInfraIdentifier.infraId);
            } else if (dssDeployerItemIdentifier instanceof DSSAPIDeployerDeploymentIdentifier) {
                DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier = (DSSAPIDeployerDeploymentIdentifier) dssDeployerItemIdentifier;
    
                auditObj
                    .with("type", "api-deployer-deployment")
                    .with("nodeId", dssAPIDeployerDeploymentIdentifier.nodeId)
                    .with("deploymentId", dssAPIDeployerDeploymentIdentifier.deploymentId);
            } else if (dssDeployerItemIdentifier instanceof DSSProjectDeployerInfraIdentifier) {
                DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier = (DSSProjectDeployerInfraIdentifier) dssDeployerItemIdentifier;
    
                auditObj
                    .with("type", "project-deployer-infra")
                    .with("nodeId", dssProjectDeployerInfraIdentifier.nodeId)
                    .with("infraId", dssProjectDeployerInfraIdentifier.infraId);
            } else if (dssDeployerItemIdentifier instanceof DSSProjectDeployerDeploymentIdentifier) {
                DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier = (DSSProjectDeployerDeploymentIdentifier) dssDeployerItemIdentifier;
    
                auditObj
                    .with("type", "project-deployer-deployment")
                    .with("nodeId", dssProjectDeployerDeploymentIdentifier.nodeId)
                    .with("deploymentId", dssProjectDeployerDeploymentIdentifier.deploymentId);
            }
            auditObj.emit();
    
            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("dss-deployer-item-delete", e).emit();
            throw e;
        }
    }
}
