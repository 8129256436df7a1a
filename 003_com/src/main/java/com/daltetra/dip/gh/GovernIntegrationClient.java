/*
 * Wraps the Govern public API for this node: build reads the Govern node reference from general
 * settings, checks it, and creates an API-key client for that node. Each sync or delete method
 * posts one payload to a route under the DSS prefix, gets back a FutureResponse, and hands it to
 * waitForFuture. That method polls the futures route with back-off until the job has a result, is
 * aborted or has no job id. The status and governance-status calls return their answer directly
 * without polling, so only the write calls block their caller until Govern reports the job over.
 */
package com.daltetra.dip.gh;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.api.client.util.BackOff;
import com.daltetra.dss_gh.api.models.GovernInstanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

public class GovernIntegrationClient extends APIKeyAuthAPIClient {
    private final static String BASE_URL = "dip/publicapi/";
    private final static String DSS_URL = BASE_URL + "dss/";
    /**
     * A job is polled by appending its id, e.g. job id abc is read from dip/publicapi/futures/abc.
     */
    private static final String FUTURES_URL = BASE_URL + "futures/";
    /**
     * Read once when the class loads; the defaults give a 10 ms initial wait, a factor of 2 and a
     * 15000 ms cap. Each wait builds its own BackOff from this shared strategy, so concurrent
     * waits keep separate state. A multiplier property that is not a number makes
     * Double.parseDouble throw, and the class then fails to initialise.
     */
    private final static BackOffStrategy BACK_OFF_STRATEGY = BackOffStrategy.expBackOff(
        DKUApp.getProperty("dku.governIntegrationClient.backoff.initialWaitMs", 10),
        DKUApp.getProperty("dku.governIntegrationClient.backoff.maxWaitMs", 15_000),
        Double.parseDouble(DKUApp.getProperty("dku.governIntegrationClient.backoff.multiplier", "2"))
    );

    /**
     * Settings are read and checked on every call, so a new client uses the settings current at
     * that moment; if the check throws, no client is created.
     */
    protected static GovernIntegrationClient build() throws CodedException {
        GeneralSettingsDAO.NodeRef governRef = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        GovernIntegrationService.checkGovernIntegrationIsEnabledAndProperlyConfigured(governRef);
        return new GovernIntegrationClient(governRef);
    }

    /**
     * Private so clients come only from build, after the check; the node reference supplies the
     * URL, the API key and whether all SSL certificates are trusted.
     */
    private GovernIntegrationClient(GeneralSettingsDAO.NodeRef governRef) {
        super(governRef.nodeUrl, governRef.apiKey, governRef.trustAllSSLCertificates);
    }

    /**
     * Plain GET answered directly, with no job to follow.
     */
    protected GovernInstanceStatus getGovernInstanceStatus() throws IOException {
        return get(DSS_URL + "status", GovernInstanceStatus.class);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic type FutureResponse<Void> at run time so
     * the answer can be read into it; a second token does the same for the polled answers. The
     * final response is used only for debug logging, so an aborted job returns to the caller
     * exactly like a finished one.
     */
    protected void projectListDeleteDiff(DSSProjectList dssProjectList) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "project-list/delete-diff", new TypeToken<FutureResponse<Void>>() {}, dssProjectList);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("DSS project delete diff completed: " + JSON.prettyLog(fr));
    }

    /**
     * Same post-then-wait pattern, on the partial-sync route for one project.
     */
    protected void projectPartialSync(DSSProject dssProject) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "project/partial-sync", new TypeToken<FutureResponse<Void>>() {}, dssProject);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("DSS partial sync completed: " + JSON.prettyLog(fr));
    }

    /**
     * Full-sync route for one project; like the other write calls it blocks until waitForFuture
     * returns.
     */
    protected void projectFullSync(DSSProject dssProject) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "project/full-sync", new TypeToken<FutureResponse<Void>>() {}, dssProject);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("Project sync completed: " + JSON.prettyLog(fr));
    }

    /**
     * Deployer items have their own delete route, used by deleteDeployerItem.
     */
    protected void deleteDSSItem(DSSItemIdentifier dssItemIdentifier) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "delete", new TypeToken<FutureResponse<Void>>() {}, dssItemIdentifier);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("DSS item deletion completed: " + JSON.prettyLog(fr));
    }

    protected void modelVersionEvaluationMetricsPartialSync(DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "saved-model-version/evaluation-metrics/partial-sync", new TypeToken<FutureResponse<Void>>() {}, dssSavedModelVersionEvaluationMetrics);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("Deployer sync completed: " + JSON.prettyLog(fr));
    }

    /**
     * Full sync of deployer items; deployerPartialSync posts the same payload type to the
     * partial-sync route.
     */
    protected void deployerSync(DSSDeployerItems dssDeployerItems) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "deployer/full-sync", new TypeToken<FutureResponse<Void>>() {}, dssDeployerItems);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("Deployer sync completed: " + JSON.prettyLog(fr));
    }

    protected void deployerPartialSync(DSSDeployerItems dssDeployerItems) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "deployer/partial-sync", new TypeToken<FutureResponse<Void>>() {}, dssDeployerItems);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("Deployer partial sync completed: " + JSON.prettyLog(fr));
    }

    protected void deleteDeployerItem(DSSItemIdentifier dssItemIdentifier) throws IOException, InterruptedException {
        FutureResponse<Void> fr = postObject(DSS_URL + "delete-deployer", new TypeToken<FutureResponse<Void>>() {}, dssItemIdentifier);
        fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>() {});
        if (logger.isDebugEnabled()) logger.debug("Delete deployer item completed: " + JSON.prettyLog(fr));
    }

    /**
     * The answer is read straight into the status list; no job polling happens here.
     */
    protected DSSItemGovernanceStatusList getDSSItemsGovernanceStatus(DSSItemIdentifierList dssItemIdentifierList) throws IOException {
        return postObject(DSS_URL + "governance-status", DSSItemGovernanceStatusList.class, dssItemIdentifierList);
    }

    /**
     * Polls until the future has a result or is aborted. An aborted future is returned like a
     * finished one, without an exception. An answer with no job id has nothing to follow: Govern's
     * DSS routes answer once their work is done. There is no overall timeout; only an interrupt
     * during the sleep ends the wait early.
     */
    protected <T> FutureResponse<T> waitForFuture(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz) throws IOException, InterruptedException {
        // Built per call so every wait starts again from the initial delay, whatever earlier waits
        // reached.
        BackOff backoffStrategy = BACK_OFF_STRATEGY.build();
        // A null job id ends the loop at once, as does a result or abort flag in any polled
        // answer. The sleep comes before each poll, so an unfinished first answer waits at least
        // one back-off step.
        while (!fr.hasResult && !fr.aborted && fr.jobId != null) {
            logger.debugV("Wait some more for the instantiation to finish on future '%s'", fr.jobId);
            long waitMillis = backoffStrategy.nextBackOffMillis();
            if (waitMillis < 0) { // backoff exhausted: restart it and keep polling
                backoffStrategy = BACK_OFF_STRATEGY.build();
                waitMillis = backoffStrategy.nextBackOffMillis();
            }
            Thread.sleep(waitMillis);
            // Each poll replaces fr, so the loop tests the latest state and the next job id comes
            // from that answer.
            fr = get(FUTURES_URL + fr.jobId, clazz);
        }
        return fr;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.govern-integration-client");
}
