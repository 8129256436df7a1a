/*
 * Connects Cobuild bring-your-own-credit requests to the AI services gateway. It handles blocking
 * credit-status and usability calls, asynchronous pre-run credit checks on a two-thread pool, and
 * queued token consumption reports. enqueueTokenConsumptionReport builds a report and places it on
 * either a billable or an informational DelayQueue. init starts one daemon loop per queue: each
 * loop takes due reports, posts them, and on failure requeues them with exponential backoff.
 * Billable failures are timestamped in a window that preVerifyNewRequestCanRun reads, so new
 * requests are refused while failures pile up and billable reports are still pending.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.aigateway.RequestWithInstanceContextFields;
import com.daltetra.dip.server.aigateway.RequestWithRequestContextFields;
import com.daltetra.dip.server.cobuild.CobuildExtraCreditsLimitsService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose queues, executor and failure deque are shared by every caller thread and
 * by the two reporting threads; the DelayQueues are concurrent and the failure deque is guarded by
 * synchronizing on itself.
 */
@Service
public class CobuildByoCreditGatewayService {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.gateway");

    private static final String CREDITS_STATUS_PATH = "/credits/status";
    private static final String TEST_USABILITY_PATH = "/test-usability";
    private static final String VERIFY_CAN_RUN_PATH = "/cobuild/byo/verify-can-run";
    private static final String REPORT_TOKEN_CONSUMPTION_PATH = "/cobuild/byo/report-token-consumption";
    private static final String REPORT_INFORMATIONAL_TOKEN_CONSUMPTION_PATH = "/cobuild/byo/report-informational-token-consumption";
    /**
     * Used as both the connection and the socket timeout of the usability test, i.e. 60 000 ms
     * each.
     */
    private static final int TEST_USABILITY_TIMEOUT_MS = 60 * 1000;
    /**
     * Read once when the class is initialised and never re-read, so changing the parameter later
     * has no effect on this class.
     */
    private static final boolean INFORMATIONAL_CONSUMPTION_REPORTS_ENABLED = DKUApp.getParams().getBoolParam("dku.aiServices.informationalConsumptionReports", true);
    /**
     * Math.max clamps a negative setting to 0, and with 0 every informational report is dropped
     * because queue size >= 0 always holds.
     */
    private static final int INFORMATIONAL_REPORTING_QUEUE_MAX_SIZE = Math.max(0, DKUApp.getParams().getIntParam("dku.aiServices.informationalConsumptionReports.maxQueueSize", 100));
    // Unlike real billable consumption, best-effort informational analytics should fail quickly and drop once a small fixed retry limit is reached.
    private static final int INFORMATIONAL_REPORTING_MAX_RETRIES = 2;
    /**
     * Number of billable reporting failures inside the window that, together with a non-empty
     * billable queue, blocks new requests; default 5.
     */
    private static final int REPORTING_FAILURE_BLOCK_THRESHOLD = DKUApp.getParams().getIntParam("dku.cobuild.byoCredits.reporting.blockThreshold", 5);
    /**
     * Configured in seconds and converted here, so the default 600 s becomes 600 000 ms.
     */
    private static final long REPORTING_FAILURE_BLOCK_WINDOW_MS = DKUApp.getParams().getLongParam("dku.cobuild.byoCredits.reporting.blockWindowSeconds", 10 * 60) * 1000L;
    /**
     * Backoff base: attempt n waits this times 2^min(n,10), capped by
     * REPORTING_RETRY_MAX_DELAY_MS; with defaults attempts 0..5 wait 5, 10, 20, 40, 80, 160 s and
     * attempt 6 would be 320 s, capped to 300 s.
     */
    private static final int REPORTING_RETRY_INITIAL_DELAY_MS = DKUApp.getParams().getIntParam("dku.cobuild.byoCredits.reporting.retryInitialDelayMs", 5 * 1000);
    private static final int REPORTING_RETRY_MAX_DELAY_MS = DKUApp.getParams().getIntParam("dku.cobuild.byoCredits.reporting.retryMaxDelayMs", 5 * 60 * 1000);

    /**
     * Two daemon threads run verifyCanRun off the caller's thread, and being daemons they do not
     * keep the JVM alive on shutdown.
     */
    private final ExecutorService verificationExecutor = Executors.newFixedThreadPool(2,
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("cobuild-byo-credit-check-%d").build());
    /**
     * Billable reports; a DelayQueue only hands out an element once its getDelay is <= 0, ordering
     * by scheduledAtMs, which is how retry backoff is implemented.
     */
    private final DelayQueue<QueuedTokenConsumptionReport> queuedReports = new DelayQueue<>();
    /**
     * Kept apart so a backlog of best-effort reports never delays billable ones and never counts
     * toward shouldBlockNewRequests, which only checks queuedReports.
     */
    private final DelayQueue<QueuedTokenConsumptionReport> queuedInformationalReports = new DelayQueue<>();
    // Timestamps of recent billable reporting failures, kept in memory only.
    private final Deque<Long> recentFailureTimestamps = new ArrayDeque<>();

    @Autowired
    private CobuildRequestsService cobuildRequestsService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Must run before anything is sent: until these loops start, enqueued reports just accumulate
     * in their queues.
     */
    @PostConstruct
    public void init() {
        // One consumer thread per queue, each running runReportingLoop for as long as the process
        // lives.
        DKUtils.startInDaemonThread("cobuild-credit-consumption-reporter",
                () -> runReportingLoop(queuedReports));
        DKUtils.startInDaemonThread("cobuild-informational-consumption-reporter",
                () -> runReportingLoop(queuedInformationalReports));
    }

    /**
     * The assert only fires with assertions enabled; otherwise a null family fails with a
     * NullPointerException on name(). Returns true when the family's enum name is in the license's
     * set of unlimited BYO services.
     */
    public boolean isUnlimitedByoService(CobuildGatewayChatRequest.@Nullable AIServiceFamily aiServiceFamily) {
        assert aiServiceFamily != null;
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = licenseEnforcementService.getFeaturesStatus();
        return featuresStatus.aiServicesUnlimitedBYOServices.contains(aiServiceFamily.name());
    }

    /**
     * Call before starting a billable request; throws rather than returning so callers get an
     * UnauthorizedException with the type code "cobuild-byo-credit-reporting-unavailable".
     */
    public void preVerifyNewRequestCanRun() throws UnauthorizedException {
        // Reporting is asynchronous, so temporarily block new billable BYO requests if
        // reporting has recently failed
        // several times and there is unreported consumption waiting in the queue.
        // Informational reports are best-effort and intentionally do not participate in this decision.
        if (shouldBlockNewRequests(System.currentTimeMillis())) {
            throw new UnauthorizedException(
                    "Cobuild BYO credit reporting is currently failing, new requests are temporarily blocked",
                    "cobuild-byo-credit-reporting-unavailable");
        }
    }

    /**
     * Gateway failures are turned into a denied result inside verifyCanRun, but an exception from
     * the context filling or limit lookup before its try block completes the returned future
     * exceptionally instead.
     */
    public CompletableFuture<CreditCheckResult> verifyRequestCanRunAsync(AuthCtx authCtx,
            GeneralSettingsDAO.GeneralSettings settings) {
        return CompletableFuture.supplyAsync(() -> verifyCanRun(authCtx, settings), verificationExecutor);
    }

    /**
     * Unlike testUsability, network or gateway errors propagate to the caller as exceptions.
     */
    public CreditsStatusResponse getCreditsStatus(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings)
            throws IOException, DKUSecurityException {
        CreditsStatusRequest request = new CreditsStatusRequest();
        cobuildRequestsService.fillInstanceContext(request);
        // Checked before a gateway client is opened, so a request with missing context fields is
        // never sent.
        request.validateAllRequestContextFieldsPresent();
        // try-with-resources closes the client after the single post; the trailing numeric
        // arguments match those used by verifyCanRun.
        try (InternalAPIClient apiClient = AIFeaturesUtil.getGatewayAPIClient(authCtx, settings,
                AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT, 1, 1)) {
            return apiClient.postObject(CREDITS_STATUS_PATH, CreditsStatusResponse.class, request);
        }
    }

    /**
     * Gateway failures never escape: any exception from the post is logged and turned into an
     * error result carrying the user-facing gateway message.
     */
    public UsabilityCheckResult testUsability(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings,
            boolean daltetraTermsOfUseAccepted, boolean byoTermsOfUseAccepted, String operationMode) {
        TestUsabilityRequest request = new TestUsabilityRequest();
        cobuildRequestsService.fillInstanceContext(request);
        request.daltetraTermsOfUseAccepted = daltetraTermsOfUseAccepted;
        request.byoTermsOfUseAccepted = byoTermsOfUseAccepted;
        // Comes from the license rather than from the caller, unlike the two explicit acceptance
        // flags.
        request.termsPreAccepted = isTermsPreAccepted();
        request.operationMode = operationMode;
        request.validateAllRequestContextFieldsPresent();

        try (InternalAPIClient apiClient = AIFeaturesUtil.getGatewayAPIClient(authCtx, settings,
                TEST_USABILITY_TIMEOUT_MS, TEST_USABILITY_TIMEOUT_MS, 0, 0)) {
            // The response body is ignored; success means only that postObject returned without
            // throwing.
            apiClient.postObject(TEST_USABILITY_PATH, Void.class, request);
            return UsabilityCheckResult.ok();
        } catch (Exception e) {
            logger.warn("AI Services gateway usability check failed", e);
            return UsabilityCheckResult.error(ChatGatewayClient.getUserFacingGatewayErrorMessage(e));
        }
    }

    /**
     * Only builds and queues the report; sending happens later on the reporting thread for the
     * chosen queue, so the caller never waits on the gateway.
     */
    public void enqueueTokenConsumptionReport(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings,
            CobuildGatewayChatRequest gatewayRequest,
            CobuildGatewayChatResponse response, boolean informationalOnly) {
        // Checked first so that nothing is built when informational reporting is switched off;
        // billable reports ignore this flag.
        if (informationalOnly && !INFORMATIONAL_CONSUMPTION_REPORTS_ENABLED) {
            logger.debug("Informational AI Services consumption reporting is disabled");
            return;
        }
        if (response == null) {
            logger.warn("Skipping Cobuild BYO token consumption report because the gateway response is null");
            return;
        }
        // Missing provider, model or usage only produces a warning; the report is still built and
        // queued with those values as they are, including a null usage.
        if (response.tokensUsage == null
                || StringUtils.isBlank(response.provider)
                || StringUtils.isBlank(response.model)) {
            logger.warnV(
                    "Cobuild BYO token consumption report is missing data: provider=%s model=%s tokensUsage=%s requestId=%s",
                    response.provider, response.model, JSON.log(response.tokensUsage),
                    response.requestId);
        }
        ReportTokenConsumptionRequest request = new ReportTokenConsumptionRequest();
        // Uses the request context from authCtx, unlike the instance-only context of the status
        // and usability requests.
        cobuildRequestsService.fillRequestContext(request, authCtx);
        request.validateAllRequestContextFieldsPresent();
        request.conversationId = gatewayRequest.conversationId;
        request.runId = gatewayRequest.runId;
        request.usagePurpose = gatewayRequest.usagePurpose;
        request.aiFeature = gatewayRequest.aiFeature;
        request.aiServiceFamily = gatewayRequest.aiServiceFamily;
        request.tokenConsumption = new TokenConsumptionPayload();
        request.tokenConsumption.provider = response.provider;
        request.tokenConsumption.model = response.model;
        // Deep copy so the queued report is not affected if the response's usage object is changed
        // after this method returns.
        request.tokenConsumption.usage = JSON.deepCopy(response.tokensUsage);
        request.validateAllRequestContextFieldsPresent();
        DelayQueue<QueuedTokenConsumptionReport> queue = informationalOnly ? queuedInformationalReports
                : queuedReports;
        // Only informational reports are capped; the billable queue has no size limit so billable
        // consumption is never dropped here.
        if (informationalOnly && queue.size() >= INFORMATIONAL_REPORTING_QUEUE_MAX_SIZE) {
            logger.warnV("Dropping informational AI Services token consumption report because the queue is full (maxSize=%d)",
                    INFORMATIONAL_REPORTING_QUEUE_MAX_SIZE);
            return;
        }
        // Attempt 0 scheduled at the current time, so the report is due immediately and the loop
        // takes it as soon as it is free.
        queue.offer(new QueuedTokenConsumptionReport(authCtx, settings, request, informationalOnly, 0,
                System.currentTimeMillis()));
        logger.debug(() -> String.format("Queued %sCobuild BYO token consumption=%s queueSize=%d",
                informationalOnly ? "informational " : "", JSON.log(request.tokenConsumption), queue.size()));
    }

    /**
     * Sends the request context plus the caller's monthly extra-credit limit and maps the outcome
     * to a CreditCheckResult; any failure denies the request.
     */
    private CreditCheckResult verifyCanRun(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings) {
        VerifyCanRunRequest request = new VerifyCanRunRequest();
        cobuildRequestsService.fillRequestContext(request, authCtx);
        request.monthlyExtraCreditsLimit = CobuildExtraCreditsLimitsService.getMonthlyExtraCreditsLimit(authCtx,
                settings);
        request.validateAllRequestContextFieldsPresent();

        try (InternalAPIClient apiClient = AIFeaturesUtil.getGatewayAPIClient(authCtx, settings,
                AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT, 1, 1)) {
            VerifyCanRunResponse response = apiClient.postObject(VERIFY_CAN_RUN_PATH, VerifyCanRunResponse.class,
                    request);
            // A null response body still allows the request, just with a null consumed ratio.
            return CreditCheckResult
                    .allowed(response == null ? null : response.monthlyExtraCreditsLimitConsumedRatio);
        } catch (Exception e) {
            String gatewayErrorType = ChatGatewayClient.extractGatewayErrorType(e);
            // Recognised gateway error types become denials that keep the gateway's own type and
            // user-facing message.
            if ("organization_credits_exhausted".equals(gatewayErrorType)
                    || "administrator_limit_reached".equals(gatewayErrorType)) {
                return CreditCheckResult.denied(ChatGatewayClient.getUserFacingGatewayErrorMessage(e),
                        gatewayErrorType, e);
            }
            // Fallback when the error type is not recognised: an HTTP 402 anywhere in the cause
            // chain is treated as organization_credits_exhausted.
            Integer statusCode = extractHttpStatusCode(e);
            if (statusCode != null && statusCode == 402) {
                return CreditCheckResult.denied(ChatGatewayClient
                        .getUserFacingGatewayErrorMessage("organization_credits_exhausted"),
                        "organization_credits_exhausted",
                        e);
            }
            // Every other failure, such as a timeout or another status code, also denies, under
            // the type "cobuild-byo-credit-check-failed".
            logger.warn("Cobuild BYO credit check failed, denying request", e);
            return CreditCheckResult.denied(ChatGatewayClient.getUserFacingGatewayErrorMessage(e),
                    "cobuild-byo-credit-check-failed", e);
        }
    }

    /**
     * Runs forever on its daemon thread; one failed report never stops later ones from being sent.
     */
    private void runReportingLoop(DelayQueue<QueuedTokenConsumptionReport> queue) {
        while (true) {
            try {
                // Blocks until the head report's delay has elapsed; an InterruptedException here
                // is caught by the outer Throwable handler and the loop simply continues.
                QueuedTokenConsumptionReport queuedReport = queue.take();
                try {
                    reportTokenConsumption(queuedReport);
                } catch (Exception e) {
                    // Only failures of the gateway post reach retry scheduling; an error thrown
                    // while scheduling the retry falls to the outer catch, and that report is not
                    // requeued.
                    scheduleRetry(queuedReport, e);
                }
            } catch (Throwable e) {
                // Catch errors to NEVER stop the loop
                logger.error("Unexpected error in token consumption reporting loop, ignoring and continuing", e);
            }
        }
    }

    /**
     * Gateway acknowledgement for a report; its fields are only written to the trace log.
     */
    static class ReportTokenConsumptionResponse {
        String ok;
        String requestId;
        Double creditsConsumed;
    }

    /**
     * Posts to the informational or billable endpoint according to the report's flag; any
     * exception is left to runReportingLoop, which schedules a retry.
     */
    private void reportTokenConsumption(QueuedTokenConsumptionReport queuedReport)
            throws IOException, DKUSecurityException {
        try (InternalAPIClient apiClient = AIFeaturesUtil.getGatewayAPIClient(queuedReport.authCtx,
                queuedReport.settings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT,
                0, 0)) {
            String reportingPath = queuedReport.informationalOnly
                    ? REPORT_INFORMATIONAL_TOKEN_CONSUMPTION_PATH
                    : REPORT_TOKEN_CONSUMPTION_PATH;
            ReportTokenConsumptionResponse rtcr = apiClient.postObject(reportingPath, ReportTokenConsumptionResponse.class,
                    queuedReport.request);
            logger.trace(() -> "RCTR response: ok=" + rtcr.ok + ", requestId=" + rtcr.requestId
                    + ", creditsConsumed=" + rtcr.creditsConsumed);
        }
    }

    /**
     * Informational reports may be dropped at two points, the retry limit and the queue cap;
     * billable reports are always requeued and counted as recent failures.
     */
    private void scheduleRetry(QueuedTokenConsumptionReport queuedReport, Exception e) {
        // attempt counts sends already retried: with a limit of 2 the sends at attempts 0, 1 and 2
        // are made and the third failure drops the report, so three sends in total.
        if (queuedReport.informationalOnly && queuedReport.attempt >= INFORMATIONAL_REPORTING_MAX_RETRIES) {
            logger.warnV(e, "Dropping informational token consumption report after %d retries",
                    queuedReport.attempt);
            return;
        }
        // Only billable failures feed the blocking window; informational failures never block new
        // requests.
        if (!queuedReport.informationalOnly) {
            recordRecentFailure();
        }
        // The shift is capped at 10 and computed in long to avoid int overflow: 5000 * 1024 = 5
        // 120 000 ms, which the cap reduces to 300 000. The cast is safe because the minimum is at
        // most an int value.
        int retryDelayMs = (int) Math.min(
                REPORTING_RETRY_INITIAL_DELAY_MS * (1L << Math.min(queuedReport.attempt, 10)),
                REPORTING_RETRY_MAX_DELAY_MS);
        DelayQueue<QueuedTokenConsumptionReport> queue = queuedReport.informationalOnly
                ? queuedInformationalReports
                : queuedReports;
        // The informational cap also applies to retries, so a retry is dropped when new reports
        // have filled the queue.
        if (queuedReport.informationalOnly && queue.size() >= INFORMATIONAL_REPORTING_QUEUE_MAX_SIZE) {
            logger.warnV(
                    "Dropping informational token consumption report because the queue is full (maxSize=%d)",
                    INFORMATIONAL_REPORTING_QUEUE_MAX_SIZE);
            return;
        }
        logger.warnV(e, "Failed to report %stoken consumption, retrying in %d ms (attempt=%d)",
                queuedReport.informationalOnly ? "informational " : "",
                retryDelayMs,
                queuedReport.attempt + 1);
        // nextAttempt builds a new report with attempt + 1, scheduled retryDelayMs from now.
        queue.offer(queuedReport.nextAttempt(retryDelayMs));
    }

    /**
     * Synchronized because this runs on the reporting thread while shouldBlockNewRequests runs on
     * request threads.
     */
    private void recordRecentFailure() {
        synchronized (recentFailureTimestamps) {
            long now = System.currentTimeMillis();
            pruneOutdatedFailures(now);
            recentFailureTimestamps.addLast(now);
        }
    }

    /**
     * Both conditions must hold. For example, 5 failures in the last 10 minutes with one billable
     * report pending blocks new requests, but once that report succeeds and the queue empties,
     * requests run again even though the failures stay in the window.
     */
    private boolean shouldBlockNewRequests(long now) {
        synchronized (recentFailureTimestamps) {
            pruneOutdatedFailures(now);
            return !queuedReports.isEmpty()
                    && recentFailureTimestamps.size() >= REPORTING_FAILURE_BLOCK_THRESHOLD;
        }
    }

    /**
     * Timestamps are appended in call order, so old ones sit at the front and pruning stops at the
     * first timestamp inside the window.
     */
    private void pruneOutdatedFailures(long now) {
        long cutoff = now - REPORTING_FAILURE_BLOCK_WINDOW_MS;
        while (!recentFailureTimestamps.isEmpty() && recentFailureTimestamps.peekFirst() < cutoff) {
            recentFailureTimestamps.removeFirst();
        }
    }

    /**
     * Walks the cause chain and returns the first status found: an APIErrorException carrying an
     * HTTP status, or any exception with a public getStatusCode returning a Number. Returns null
     * when none is found or the throwable is null.
     */
    private static Integer extractHttpStatusCode(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof APIError.APIErrorException apiErrorException
                    && apiErrorException.error instanceof APIError error
                    && error.httpStatusCode != null) {
                return error.httpStatusCode;
            }
            try {
                // getMethod only finds public methods, and any lookup or invocation failure is
                // swallowed so the walk moves on to the next cause.
                Method method = current.getClass().getMethod("getStatusCode");
                Object value = method.invoke(current);
                if (value instanceof Number number) {
                    return number.intValue();
                }
            } catch (Exception ignored) {
                // Ignore and continue.
            }
        }
        return null;
    }

    private boolean isTermsPreAccepted() {
        LicenseStatusService.LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus();
        // A null licensing status counts as not pre-accepted.
        return licensingStatus != null && LicenseFeaturesStatusBuilder.getFeaturesStatus(licensingStatus).aiServicesTermsPreAccepted;
    }

    /**
     * Immutable outcome of verifyCanRun: allowed results have null denial fields, and denied
     * results have a null consumed ratio.
     */
    public static final class CreditCheckResult {

        public final boolean allowed;
        public final String denialMessage;
        public final String denialType;
        public final @Nullable Throwable denialCause;
        public final @Nullable Double monthlyExtraCreditsLimitConsumedRatio;

        private CreditCheckResult(boolean allowed, String denialMessage, String denialType,
                                  @Nullable Throwable denialCause,
                                  @Nullable Double monthlyExtraCreditsLimitConsumedRatio) {
            this.allowed = allowed;
            this.denialMessage = denialMessage;
            this.denialType = denialType;
            this.denialCause = denialCause;
            this.monthlyExtraCreditsLimitConsumedRatio = monthlyExtraCreditsLimitConsumedRatio;
        }

        static CreditCheckResult allowed(@Nullable Double monthlyExtraCreditsLimitConsumedRatio) {
            return new CreditCheckResult(true, null, null, null, monthlyExtraCreditsLimitConsumedRatio);
        }

        static CreditCheckResult denied(String denialMessage, String denialType,
                                        @Nullable Throwable denialCause) {
            return new CreditCheckResult(false, denialMessage, denialType, denialCause, null);
        }
    }

    private static class VerifyCanRunRequest extends RequestWithRequestContextFields {
        /**
         * May be null and is sent as is in the verify-can-run request.
         */
        public @Nullable Double monthlyExtraCreditsLimit;
    }

    private static class VerifyCanRunResponse {
        /**
         * Maps the gateway's snake_case field name; a missing field leaves the ratio null.
         */
        @SerializedName("monthly_extra_credits_limit_consumed_ratio")
        public @Nullable Double monthlyExtraCreditsLimitConsumedRatio;
    }

    /**
     * Carries only the instance context fields filled by fillInstanceContext, with no per-user
     * data.
     */
    private static class CreditsStatusRequest extends RequestWithInstanceContextFields {
    }

    private static class TestUsabilityRequest extends RequestWithInstanceContextFields {
        public String operationMode;
        public boolean daltetraTermsOfUseAccepted;
        public boolean byoTermsOfUseAccepted;
        public boolean termsPreAccepted;
    }

    /**
     * Payload queued by enqueueTokenConsumptionReport and posted unchanged on every retry.
     */
    private static class ReportTokenConsumptionRequest extends RequestWithRequestContextFields {
        public @Nullable String conversationId;
        public @Nullable String runId;
        public CobuildGatewayChatRequest.@Nullable UsagePurpose usagePurpose;
        public @Nullable String aiFeature;
        public CobuildGatewayChatRequest.@Nullable AIServiceFamily aiServiceFamily;
        @SerializedName("tokenConsumption")
        public TokenConsumptionPayload tokenConsumption;
    }

    private static class TokenConsumptionPayload {
        public String provider;
        public String model;
        public CobuildGatewayChatResponse.TokensUsage usage;
    }

    /**
     * The lists are initialised to empty so that with Gson, which runs the no-argument
     * constructor, they stay empty instead of null when the gateway omits them.
     */
    public static class CreditsStatusResponse {
        public List<CreditsStatusPurchase> purchases = new ArrayList<>();
        @SerializedName("total_available_extra_credits")
        public Double totalAvailableExtraCredits;
        @SerializedName("consumed_extra_credits_current_month")
        public Double consumedExtraCreditsCurrentMonth;
        public List<CreditsStatusUser> users = new ArrayList<>();
        @SerializedName("users_out_of_included_usage_count")
        public int usersOutOfIncludedUsageCount;
    }

    public static class CreditsStatusPurchase {
        public int id;
        public String label;
        @SerializedName("initial_date")
        public String initialDate;
        @SerializedName("expiration_date")
        public String expirationDate;
        @SerializedName("initial_credits_count")
        public Double initialCreditsCount;
        @SerializedName("consumed_credits_count")
        public Double consumedCreditsCount;
        @SerializedName("remaining_credits_count")
        public Double remainingCreditsCount;
        @SerializedName("is_expired")
        public boolean expired;
    }

    public static class CreditsStatusUser {
        @SerializedName("user_login")
        public String userLoginHash;
        @SerializedName("displayed_user_login")
        public String displayUserLogin;
        @SerializedName("consumed_included_usage_current_month")
        public Double consumedIncludedUsageCurrentMonth;
        @SerializedName("consumed_extra_credits_current_month")
        public Double consumedExtraCreditsCurrentMonth;
        @SerializedName("consumed_extra_credits_all_time")
        public Double consumedExtraCreditsAllTime;
    }

    /**
     * Result of testUsability: ok with no message, or not ok with the user-facing gateway error
     * message.
     */
    public static class UsabilityCheckResult {
        public boolean ok;
        public String errorMessage;

        public static UsabilityCheckResult ok() {
            UsabilityCheckResult result = new UsabilityCheckResult();
            result.ok = true;
            return result;
        }

        public static UsabilityCheckResult error(String errorMessage) {
            UsabilityCheckResult result = new UsabilityCheckResult();
            result.ok = false;
            result.errorMessage = errorMessage;
            return result;
        }
    }

    /**
     * Immutable queue entry; a retry creates a new instance through nextAttempt instead of
     * changing attempt or scheduledAtMs in place.
     */
    private static class QueuedTokenConsumptionReport implements Delayed {
        private final AuthCtx authCtx;
        private final GeneralSettingsDAO.GeneralSettings settings;
        private final ReportTokenConsumptionRequest request;
        private final boolean informationalOnly;
        private final int attempt;
        private final long scheduledAtMs;

        private QueuedTokenConsumptionReport(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings,
                                             ReportTokenConsumptionRequest request, boolean informationalOnly,
                                             int attempt, long scheduledAtMs) {
            this.authCtx = authCtx;
            this.settings = settings;
            this.request = request;
            this.informationalOnly = informationalOnly;
            this.attempt = attempt;
            this.scheduledAtMs = scheduledAtMs;
        }

        /**
         * The delay is measured from when the retry is scheduled, not from the original scheduled
         * time.
         */
        private QueuedTokenConsumptionReport nextAttempt(int delayMs) {
            return new QueuedTokenConsumptionReport(authCtx, settings, request, informationalOnly, attempt + 1,
                    System.currentTimeMillis() + delayMs);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Becomes zero or negative once scheduledAtMs has passed, which is when DelayQueue
            // releases the element.
            return unit.convert(scheduledAtMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            // The cast holds because both queues only ever contain QueuedTokenConsumptionReport;
            // earlier-scheduled reports come out first.
            QueuedTokenConsumptionReport that = (QueuedTokenConsumptionReport) other;
            return Long.compare(scheduledAtMs, that.scheduledAtMs);
        }
    }
}
