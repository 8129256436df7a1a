/*
 * Runs a scenario step that tests a webapp backend: it loads the webapp, starts the backend if
 * allowed and needed, polls until the backend reports ready, then sends each configured HTTP query
 * and checks its status and body. Each sub-action (restart, readiness ping, each query, stop) gets
 * its own report item, registered as a flow-object event, while the step's own report item ends as
 * FAILED, WARNING or SUCCESS. A backend this run started itself is stopped again when the restart
 * fails, when readiness fails, or after the queries. Each query uses a fresh HTTP client from
 * getClient, which for a named user opens a UI session and sends its cookies; closing the client
 * shuts down its connection manager, which removes that session.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpHeaders;
import com.daltetra.dss.shadelib.org.apache.http.client.CookieStore;
import com.daltetra.dss.shadelib.org.apache.http.client.config.CookieSpecs;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCookieStore;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.impl.cookie.BasicClientCookie;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.dss.shadelib.org.apache.http.ssl.TrustStrategy;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class WebappTestStepRunner implements StepRunner {

    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private WebAppBackendsManager backendsManager;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private UIAuthService uiAuthService;
    @Autowired
    private VariablesService variablesService;
    /**
     * Used only by the nested connection manager, to remove the UI session opened for a test
     * query.
     */
    @Autowired
    private SessionsDAO sessionsDAO;

    private final Step step;
    private final WebappTestStepParams params;

    public WebappTestStepRunner(Step step, WebappTestStepParams params) {
        this.step = step;
        this.params = params;
    }

    /**
     * Describes this step type to the scheduler: its type key, its params class, how to build a
     * runner, and how to name and identify a step.
     */
    public static final StepMeta META = new StepMeta() {
        // The same key serves as the step type and as the display name of every step of this type.
        public final String WEBAPP_TEST = "webapp_test";

        @Override
        public String getType() {
            return WEBAPP_TEST;
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return WebappTestStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            // Params are parsed from the step as WebappTestStepParams, so the runner sees the
            // defaults declared on that class for any field not set.
            return new WebappTestStepRunner(step, step.getParamsAs(WebappTestStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            return WEBAPP_TEST;
        }

        // The id appends the webapp id when one is set, e.g. webAppId "APP" gives
        // "webapp_test_APP"; null params or a blank id give just "webapp_test".
        @Override
        public String buildId(Step step) {
            WebappTestStepParams params = step.getParamsAs(WebappTestStepParams.class);
            StringBuilder sb = new StringBuilder(WEBAPP_TEST);
            if (params != null && StringUtils.isNotBlank(params.webAppId)) {
                sb.append("_").append(params.webAppId);
            }
            return sb.toString();
        }

        // Answers null for every project and step, whatever the plugin inspector holds.
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step s,
                PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    /**
     * Drives the whole test and always finishes with an end time and an outcome on reportItem,
     * except when an InterruptedException escapes.
     */
    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        logger.infoV("Start step %s", this.step.name);
        // The try/finally only guarantees the "Done step" log line, on early returns as well as on
        // exceptions.
        try {

            String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
            // One report target is shared by all sub report items of this run, so they all point
            // at the same webapp.
            ReportTargetItem.WebAppItem reportTarget = new ReportTargetItem.WebAppItem(projectKey, params.webAppId);
            logger.infoV("Testing webapp %s", params.webAppId);
            reportItem.withStart(DateTime.now().getMillis());

            WebApp webApp;
            // The read transaction covers only the lookup; the returned webApp object is used
            // after the transaction is closed.
            try (Transaction t = transactionService.beginRead()) {
                webApp = webAppsService.getOrNullUnsafe(projectKey, params.webAppId);
            }
            if (null == webApp) {
                logger.errorV("Could not find webapp %s", params.webAppId);
                reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                return;
            }
            // Without a backend there is nothing to probe, so the step ends as WARNING rather than
            // FAILED.
            if (!webApp.params.isBackendEnabled()) {
                logger.warnV("Webapp %s has no backend enabled. Test is meaningless and can only succeed.", params.webAppId);
                reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.WARNING);
                return;
            } else {
                logger.infoV("Webapp %s has a backend enabled", params.webAppId);
            }

            WebAppBackend backend = backendsManager.getOrCreateBackend(webApp);
            // The state is read once here, then read again after a restart and on each readiness
            // poll.
            WebAppBackendInstance.BackendState state = backend.getState(true);

            AnyLoc webAppLoc = new AnyLoc(projectKey, params.webAppId);

            // Records whether this run started the backend, so only a backend it started gets
            // stopped; it is reset after an early stop so the stop at the end does not run a
            // second time.
            boolean startedBackend = false;
            if (!WebAppBackendsManager.isBackendAlive(state)) {
                logger.infoV("Backend of webapp %s is not alive", params.webAppId);
                // startIfNeeded defaults to true, so a stopped backend fails the step only when
                // the scenario has explicitly turned it off.
                if (!params.startIfNeeded) {
                    logger.errorV("Backend of webapp %s is not running and start for testing not enabled. Failing.", params.webAppId);
                    reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                    return;
                }

                logger.infoV("startIfNeeded enabled for test of webapp %s. Starting...", params.webAppId);
                ReportItem.RestartedWebApp startReportItem = (ReportItem.RestartedWebApp) new ReportItem.RestartedWebApp(reportTarget).withRunAs(webApp.params.runAs).withStart(DateTime.now().getMillis());
                try {
                    // The restart runs as the scenario's run-as user, and waitForFinalResponse
                    // blocks until the restart future has finished.
                    FutureResponse<WebAppBackendInstance.BackendState> future = webAppsService.restartBackend_NT(stepRun.getScenarioRun().getRunAsUser(), webApp);
                    logger.info("Restart in progress, waiting.");
                    futureService.waitForFinalResponse(future);
                    state = backend.getState(true);
                    startReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
                } catch (InterruptedException iex) {
                    throw iex;
                } catch (Exception e) {
                    logger.errorV(e, "Error restarting backend of webapp %s for testing", params.webAppId);
                    startReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(e);
                    stopBackend(webApp, reportTarget, webAppLoc, stepRun);
                    reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                    return;
                } finally {
                    // Registering in finally records the restart event whether it succeeded,
                    // failed or was interrupted.
                    jobsDatabaseService.tryRegisterFlowObjectEvent(webAppLoc, null, null, stepRun.getScenarioRun(), stepRun, startReportItem);
                }
                // Only reached after a successful restart, so a later stop targets a backend this
                // run brought up.
                startedBackend = true;
            }

            logger.infoV("Backend of webapp %s is alive", params.webAppId);

            boolean failed = false;
            // The handler built from the webapp decides, for a given backend state, whether the
            // backend answers as ready.
            WebAppHandler webAppHandler = WebAppHandler.buildHandler(webApp);
            ReportItem.PingedWebApp pingReportItem = (ReportItem.PingedWebApp) new ReportItem.PingedWebApp(reportTarget).withStart(DateTime.now().getMillis());
            boolean isWebappReady = false;
            try {
                // This instance is used only to read the readiness probe timeout and to detect a
                // backend process that failed at start.
                WebAppBackendInstance webAppBackendInstance = new WebAppBackendInstance(stepRun.getScenarioRun().getRunAsUser(), webApp, null, backend);

                long start = System.currentTimeMillis();
                // The overall wait is at least 60 s: a probe timeout of 90000 ms gives 90000, one
                // of 30000 ms gives 60000.
                long timeout = Math.max(60000L, webAppBackendInstance.getReadinessProbeTimeoutMilliseconds());
                logger.infoV("Readiness timeout of the Webapp %s: %s ms.", params.webAppId, timeout);
                // Each pass first checks for a start failure (which ends the wait at once), then
                // asks the handler with a per-check timeout of timeoutS * 1000 ms (20000 ms by
                // default), and otherwise sleeps 300 ms and refreshes the state.
                while (System.currentTimeMillis() - start < timeout) {
                    try {
                        webAppBackendInstance.checkStartFailure();
                    } catch (AutoRestartingProcessRunner.BackendStartFailedException e) {
                        logger.errorV(e, "The backend of webApp %s failed at start", params.webAppId);
                        break;
                    }

                    if (webAppHandler.backendReady(state, params.timeoutS * 1000)) {
                        isWebappReady = true;
                        break;
                    }
                    Thread.sleep(300);
                    state = backend.getState(true);
                }
                
                // Reached after the overall timeout or a start failure; a backend started by this
                // run is stopped at once.
                if (!isWebappReady) {
                    logger.infoV("Webapp %s is not ready", params.webAppId);
                    pingReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                    failed = true;
                    if (startedBackend) {
                        stopBackend(webApp, reportTarget, webAppLoc, stepRun);
                        startedBackend = false;
                    }
                } else {
                    pingReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
                }
            } catch (InterruptedException iex) {
                throw iex;
            } catch (Exception e) {
                logger.errorV(e, "Error while testing if webapp %s is ready", params.webAppId);
                pingReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(e);
                failed = true;
                if (startedBackend) {
                    stopBackend(webApp, reportTarget, webAppLoc, stepRun);
                    startedBackend = false;
                }
            } finally {
                // The ping event is recorded on every path out of the probe.
                jobsDatabaseService.tryRegisterFlowObjectEvent(webAppLoc, null, null, stepRun.getScenarioRun(), stepRun, pingReportItem);
            }

            // Query tests run only against a ready backend; otherwise the step result depends on
            // the ping alone.
            if (isWebappReady) {
                VariablesContext variablesContext = null;
                if (!params.queryResponseTestParams.isEmpty()) {
                    // Project variables are loaded only when there are queries; they expand the
                    // request path, parameter values, body and expected body.
                    variablesContext = variablesService.getForProject(stepRun.getScenarioRun().getScenario().getProjectKey());
                    for (WebappTestStepParams.QueryReponseTestParams qrtParams : params.queryResponseTestParams) {
                        ReportItem.QueriedWebApp testQueryReportItem = (ReportItem.QueriedWebApp) new ReportItem.QueriedWebApp(reportTarget).withLabel(qrtParams.label).withStart(DateTime.now().getMillis());

                        logger.infoV("Processing test query %s", qrtParams.toString());
                        try {
                            // runTestQuery returns the item with its outcome set; failed
                            // accumulates, so one failing query fails the step while the remaining
                            // queries still run.
                            testQueryReportItem = (ReportItem.QueriedWebApp) runTestQuery(stepRun, qrtParams, backend, testQueryReportItem, variablesContext);
                            failed = failed || testQueryReportItem.getOutcome() == ReportItem.Outcome.FAILED;
                        } catch (Exception e) {
                            logger.errorV(e, "Error while running testQuery");
                            testQueryReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(e);
                            failed = true;
                        }

                        // Each query is registered as its own event, after its outcome is known.
                        jobsDatabaseService.tryRegisterFlowObjectEvent(webAppLoc, null, null, stepRun.getScenarioRun(), stepRun, testQueryReportItem);

                    }
                } else {
                    logger.info("No query/response test defined.");
                }
            } else {
                logger.info("Webapp not ready. Not executing query/response tests.");
            }

            // Still true only when this run started the backend and no earlier path has stopped
            // it.
            if (startedBackend) {
                stopBackend(webApp, reportTarget, webAppLoc, stepRun);
            }

            // The step fails if the ping failed or any query failed; otherwise it succeeds.
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(failed ? ReportItem.Outcome.FAILED : ReportItem.Outcome.SUCCESS);
        } finally {
            logger.infoV("Done step %s", this.step.name);
        }
    }

    /**
     * Builds one HTTP request from the test params, sends it to the backend through the studio's
     * external URL and checks the reply. It returns the item marked FAILED on a status mismatch, a
     * missing body, a JSON path error or a body mismatch, and SUCCESS otherwise; I/O and URI
     * errors are thrown to the caller.
     */
    private ReportItem runTestQuery(StepRun stepRun, WebappTestStepParams.QueryReponseTestParams qrtParams, WebAppBackend backend, ReportItem.QueriedWebApp reportItem, VariablesContext variablesContext)
            throws IOException, URISyntaxException {
        // The request user is null for anonymous requests, else the forced requestUser when not
        // blank, else the scenario's run-as user identifier.
        String user = qrtParams.anonymousRequest ? null : (StringUtils.isNotBlank(qrtParams.requestUser) ? qrtParams.requestUser : stepRun.getScenarioRun().runAsUser.getIdentifier());
        reportItem.withAnonymousRequest(qrtParams.anonymousRequest);
        reportItem.withRequestUser(user);
        // Closing the client at the end of this block shuts down its connection manager, which
        // removes the UI session opened for the user.
        try (CloseableHttpClient client = getClient(user)) {
            String hostBase = RemoteRunNetworkingUtils.getStudioExternalURL();
            String expandedRequestPath = variablesContext.expandAllowUnresolved(qrtParams.requestPath);
            // The URL is plain concatenation: external URL X, backend URL /b and path /ping give
            // X/b/ping, with no slash added or removed between the parts.
            String uriStr = hostBase + backend.getBackendUrl() + expandedRequestPath;
            reportItem.withRequestPath(expandedRequestPath);
            URIBuilder uriBuilder = new URIBuilder(uriStr);
            // Only values are expanded with project variables; keys are kept as written.
            List<SimpleKeyValue> expandedRequestParams = qrtParams.requestParams.stream()
                    .map(kv -> new SimpleKeyValue(kv.key, variablesContext.expandAllowUnresolved(kv.value)))
                    .collect(Collectors.toList());
            reportItem.withRequestParams(expandedRequestParams);
            for (SimpleKeyValue param : expandedRequestParams) {
                // setParameter replaces an existing value for the same name, so duplicate keys
                // keep only the last value, and it also overrides a same-named parameter already
                // present in the path.
                uriBuilder.setParameter(param.key, param.value);
            }

            logger.debugV("Will test-query the webapp at %s with request parameters %s and method %s", uriStr, expandedRequestParams, qrtParams.requestMethod);

            URI uri = uriBuilder.build();
            HttpUriRequest request;
            reportItem.withRequestMethod(qrtParams.requestMethod.name());
            // Only GET and POST are supported; any other value reaches the default branch and
            // throws an Error.
            switch (qrtParams.requestMethod) {
                case GET:
                    request = new HttpGet(uri);
                    break;
                case POST:
                    request = new HttpPost(uri);
                    // A body is attached only for POST and only when it is not blank after
                    // expansion; the content type, which defaults to application/json, is set only
                    // together with a body.
                    String expandedBody = variablesContext.expandAllowUnresolved(qrtParams.requestBody);
                    if (StringUtils.isNotBlank(expandedBody)) {
                        reportItem.withHasRequestBody(true);
                        logger.debugV("Query will include body %s", expandedBody);
                        StringEntity stringEntity = new StringEntity(expandedBody, StandardCharsets.UTF_8);
                        if (StringUtils.isNotBlank(qrtParams.requestContentType)) {
                            reportItem.withRequestContentType(qrtParams.requestContentType);
                            logger.debugV("Query will have content type %s", qrtParams.requestContentType);
                            stringEntity.setContentType(qrtParams.requestContentType);
                        }
                        ((HttpPost) request).setEntity(stringEntity);
                    }
                    break;
                default:
                    throw new Error("Unreachable");
            }

            // The Accept header is sent only when an expected response type is given.
            if (StringUtils.isNotEmpty(qrtParams.expectedResponseType)) {
                reportItem.withExpectedResponseType(qrtParams.expectedResponseType);
                logger.debugV("Setting %s header of query to %s", HttpHeaders.ACCEPT, qrtParams.expectedResponseType);
                request.setHeader(HttpHeaders.ACCEPT, qrtParams.expectedResponseType);
            }

            logger.debug("Running test query");
            try (CloseableHttpResponse resp = client.execute(request)) {
                HttpEntity entity = resp.getEntity();
                if (null == entity) {
                    logger.info("Response contains no entity");
                } else {
                    logger.infoV("Response content type is %s", null != entity.getContentType() ? entity.getContentType().getValue() : "undefined");
                    // A mismatched content type only produces a warning; the match is a
                    // case-insensitive prefix test, so expecting "application/json" accepts
                    // "application/json; charset=utf-8".
                    if (null != entity.getContentType() &&
                            StringUtils.isNotBlank(qrtParams.expectedResponseType) &&
                            !StringUtils.startsWithIgnoreCase(entity.getContentType().getValue(), qrtParams.expectedResponseType)) {
                        logger.warnV("Indicated accepted response type %s, got %s", qrtParams.expectedResponseType, entity.getContentType().getValue());
                    }
                }

                // Content-Length is only logged and plays no part in the outcome.
                Header contentLengthHeader = resp.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
                if (contentLengthHeader != null) {
                    String contentLengthValue = contentLengthHeader.getValue();
                    try {
                        Long contentLength = Long.parseLong(contentLengthValue);
                        logger.infoV("%s header indicates length of %d", HttpHeaders.CONTENT_LENGTH, contentLength);
                    } catch (NumberFormatException nfe) {
                        logger.warnV("Exception while parsing content length header having value %s: %s", contentLengthValue, nfe.getLocalizedMessage());
                    }
                } else {
                    logger.infoV("No %s header in response", HttpHeaders.CONTENT_LENGTH);
                }

                reportItem.withExpectedResponseStatus(qrtParams.expectedResponseStatus);
                // The status code must equal the expected one exactly, 200 by default; on a
                // mismatch the actual status line is recorded and the body is not read.
                if (resp.getStatusLine().getStatusCode() != qrtParams.expectedResponseStatus) {
                    logger.errorV("Expected response status code %d ; got %d", qrtParams.expectedResponseStatus, resp.getStatusLine().getStatusCode());
                    return reportItem
                            .withActualResponseStatusLine(resp.getStatusLine().toString())
                            .withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                }
                logger.infoV("Got expected response status code %d", qrtParams.expectedResponseStatus);

                boolean jsonPathDefined = StringUtils.isNotBlank(qrtParams.responseJSONPath);
                // The body is read only when there is an expected body or a JSON path to check.
                if (StringUtils.isNotBlank(qrtParams.expectedResponseBody) || jsonPathDefined) {
                    entity = resp.getEntity();
                    if (null == entity) {
                        logger.errorV("Response contains no entity. Can not check it.");
                        return reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                    }

                    // The body is decoded as UTF-8 whatever charset the response declares.
                    String ret = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);

                    if (jsonPathDefined) {
                        logger.infoV("JSON Path expression defined. Considering the reply as JSON and extracting information");
                        try {
                            // The extracted value is serialized back to JSON text before
                            // comparing, so path $.status on {"status":"ok"} yields "ok" including
                            // its quotes, and the expected body must include those quotes too.
                            Object extractedValue = JsonPath.compile(qrtParams.responseJSONPath).read(ret);
                            ObjectMapper mapper = new ObjectMapper();
                            ret = mapper.writeValueAsString(extractedValue);
                            logger.infoV("Extracted: %s", ret);
                        } catch (Exception e) {
                            logger.errorV(e, "Error applying JSON Path expression %s to response body %s and converting it to string representation", qrtParams.responseJSONPath, ret);
                            return reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(e);
                        }
                    }

                    // With no expected body, a JSON path alone checks only that extraction
                    // succeeded, not the value found.
                    if (!StringUtils.isNotBlank(qrtParams.expectedResponseBody)) {
                        if (jsonPathDefined) {
                            reportItem.withHasExpectedResponseBody(true);
                            logger.infoV("Expected response body blank or not defined. Checking only existence of %s in reply and not its value.", qrtParams.responseJSONPath);
                        }
                    } else {
                        logger.infoV("Non empty response body defined. Checking it.");
                        reportItem.withHasExpectedResponseBody(true);

                        String expandedResponseBody = variablesContext.expandAllowUnresolved(qrtParams.expectedResponseBody);

                        // The comparison is exact string equality with no whitespace or key-order
                        // normalization; the expected body is expanded with project variables
                        // first.
                        if (!StringUtils.equals(ret, expandedResponseBody)) {
                            logger.errorV("Expected response %s ; got %s", qrtParams.expectedResponseBody, ret);
                            return reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                        }
                        logger.infoV("Got expected response body");
                    }
                }
            } catch (IOException e) {
                // The failure is logged with the target URL and rethrown, so the caller marks the
                // query as failed.
                logger.errorV(e, "Failed to execute test query at %s", uriStr);
                throw e;
            }
        }
        // Reached only when every configured check has passed.
        return reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
    }

    /**
     * Builds a fresh client per query. For a non-blank user it opens a UI session and adds its
     * cookies to the store, scoped to the studio host with path "/", and adds a Host header with
     * that host; for an anonymous request the store and the default headers stay empty.
     */
    private CloseableHttpClient getClient(String user) throws IOException, URISyntaxException {
        CookieStore store = new BasicCookieStore();
        List<Header> headers;
        if (StringUtils.isNotBlank(user)) {
            logger.infoV("Creating HTTP client for UI user %s", user);
            List<Cookie> cookies = uiAuthService.createSession(user);

            // The cookie domain and the Host header come from the same external URL that
            // runTestQuery uses as the host base.
            URI dssURI = new URI(RemoteRunNetworkingUtils.getStudioExternalURL());
            String domain = dssURI.getHost();

            Header header = new BasicHeader(HttpHeaders.HOST, domain);
            headers = Lists.newArrayList(header);

            for (jakarta.servlet.http.Cookie c : cookies) {
                BasicClientCookie toAdd = new BasicClientCookie(c.getName(), c.getValue());
                toAdd.setDomain(domain);
                toAdd.setPath("/");
                store.addCookie(toAdd);
            }
        } else {
            logger.infoV("Creating HTTP client for anonymous, non logged user");
            headers = new ArrayList<>();
        }

        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        // The global proxy is applied only when useGlobalProxy is set; otherwise null settings are
        // passed on to ProxyUtils.
        ProxySettings proxySettings = params.useGlobalProxy ? ApplicationConfigurator.getProxySettings() : null;
        ProxyUtils.applyProxySettings(proxySettings, builder);

        // The same timeoutS bounds connecting, waiting for a connection from the manager and
        // socket reads: 20 s by default gives 20000 ms each.
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(params.timeoutS * 1000)
                .setConnectionRequestTimeout(params.timeoutS * 1000)
                .setSocketTimeout(params.timeoutS * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        builder.setDefaultRequestConfig(rc);
        builder.setDefaultCookieStore(store);

        // The connection manager gets the same cookie store, so on shutdown it can find the
        // session cookie and remove that session.
        builder.setConnectionManager(new SessionClosingBasicHttpClientConnectionManager(store, user));

        builder.setDefaultHeaders(headers);
        // With content compression disabled the client asks for no compressed encoding and does
        // not decompress, so the body is compared as the backend sends it.
        builder.disableContentCompression();
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);

        return builder.build();
    }

    /**
     * Stops the backend and records a stop report item; errors are logged and recorded on the item
     * rather than thrown, so callers can go on to finish their own reporting.
     */
    private void stopBackend(WebApp webApp, ReportTargetItem.WebAppItem target, AnyLoc webAppLoc, StepRun stepRun) {
        logger.infoV("Backend of webapp %s was started for test. Stopping.", params.webAppId);
        ReportItem.StoppedWebApp stopReportItem = (ReportItem.StoppedWebApp) new ReportItem.StoppedWebApp(target).withStart(DateTime.now().getMillis());
        try {
            if (!webAppsService.stopBackend(webApp)) {
                logger.warnV("Failed to stop backend of webapp %s started for test", params.webAppId);
                stopReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            } else {
                logger.infoV("Backend of webapp %s stopped.", params.webAppId);
                stopReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed stopping backend of webapp %s", params.webAppId);
            stopReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(e);
            return;
        } finally {
            // The stop event is registered on every path, including after an exception.
            jobsDatabaseService.tryRegisterFlowObjectEvent(webAppLoc, null, null, stepRun.getScenarioRun(), stepRun, stopReportItem);
        }
    }

    /**
     * Step configuration read from the scenario; unset fields keep the defaults below.
     */
    public static class WebappTestStepParams extends NonFatalStepParams implements StepParams {
        public String webAppId;
        public boolean startIfNeeded = true;
        /**
         * Seconds, multiplied by 1000 for both the per-check readiness timeout and the HTTP client
         * timeouts.
         */
        public int timeoutS = 20;
        public boolean useGlobalProxy;
        public List<QueryReponseTestParams> queryResponseTestParams = new ArrayList<>();

        /**
         * One query/response test: how to build the request and what the reply must match.
         */
        public static class QueryReponseTestParams {
            public String id;
            public @Nullable String label;
            /**
             * When true, no user session is created and requestUser is ignored.
             */
            public boolean anonymousRequest = false;
            public @Nullable String requestUser;
            public RequestMethod requestMethod;
            public @Nullable String requestPath;

            public enum RequestMethod {
                GET,
                POST
            }

            /**
             * Parameter values are expanded with project variables and added to the URL query
             * string.
             */
            public List<SimpleKeyValue> requestParams = new ArrayList<>();
            public @Nullable String requestBody;
            /**
             * Defaults to application/json, and is used only when the expanded request body is not
             * blank.
             */
            public @Nullable String requestContentType = "application/json";
            public @Nullable String expectedResponseType;
            /**
             * Compared exactly with the response status code.
             */
            public int expectedResponseStatus = 200;
            /**
             * When set, the reply is parsed as JSON and only the extracted value, serialized back
             * to JSON, is compared.
             */
            public @Nullable String responseJSONPath;
            public @Nullable String expectedResponseBody;

            /**
             * Builds a one-line description for the run log; the content type is mentioned only
             * when a body is present.
             */
            @Override
            public String toString() {
                String body = StringUtils.isNotBlank(requestBody) ? "with body " + requestBody : "with no body";
                String contentType = StringUtils.isNotBlank(requestBody) && StringUtils.isNotBlank(requestContentType) ? "with request content type " + requestContentType : "";
                String responseBody = StringUtils.isNotBlank(expectedResponseBody) ? "expected response body " + expectedResponseBody : "no check on response body";
                String runAsUser = anonymousRequest ? "Anonymous (non logged in DSS)" : StringUtils.isNotBlank(requestUser) ? " Will force run as user " + requestUser : " Will run as scenario run as user";
                return String.format("'%s', querying %s using method %s and parameters %s %s %s expecting response status code %d and %s. %s", label, requestPath, requestMethod, requestParams, body, contentType, expectedResponseStatus,
                        responseBody, runAsUser);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.webappTestStepRunner");

    /**
     * A non-static inner class, so it can use the runner's sessionsDAO when the client that owns
     * it shuts down.
     */
    private class SessionClosingBasicHttpClientConnectionManager extends BasicHttpClientConnectionManager {
        private final CookieStore cookieStore;
        private final String user;

        public SessionClosingBasicHttpClientConnectionManager(CookieStore cookieStore, String user) {
            super();
            this.cookieStore = cookieStore;
            this.user = user;
        }

        /**
         * Same as the other constructor, but with a caller-supplied socket factory registry.
         */
        public SessionClosingBasicHttpClientConnectionManager(Registry<ConnectionSocketFactory> registry, CookieStore cookieStore, String user) {
            super(registry);
            this.cookieStore = cookieStore;
            this.user = user;
        }

        /**
         * After the connections are shut down, looks up the access cookie by name and removes that
         * session; anonymous clients have an empty store, so nothing is removed for them.
         */
        @Override
        public void shutdown() {
            super.shutdown();

            Optional<com.daltetra.dss.shadelib.org.apache.http.cookie.Cookie> accessCookie = cookieStore.getCookies().stream().filter(cookie -> cookie.getName().equals(UIAuthService.getAccessCookieName())).findFirst();
            if (accessCookie.isPresent()) {
                try {
                    logger.debugV("Removing session for user %s opened for webapp test", user);
                    // The session is removed with reason INTERNAL_SESSION_CLOSED; an IOException
                    // is only logged, so closing the client does not fail the query.
                    sessionsDAO.removeSession(accessCookie.get().getValue(), SessionRevokedException.Reason.INTERNAL_SESSION_CLOSED);
                } catch (IOException e) {
                    logger.errorV(e, "Could not remove session");
                }
            }
        }
    }
}
