/*
 * Sorts each configured Mira agent into lightly or advanced monitored. On a fixed-delay background
 * schedule it sends the hashed agents and power-user login hashes to the AI Gateway, fetches the
 * credit status and asks for an estate cost test. Each gateway outcome is recorded under
 * statusLock into one status object, which is written as JSON to an internal file after every
 * change and reloaded at startup. getMiraCreditsStatus turns that recorded state into an ok or
 * not-ok answer, ignoring communication errors until a grace period has passed. Fixed-accounting
 * installations skip the gateway and compare local agent counts against license limits instead.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.mira.alerting.AlertConfigurationResolutionService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.aigateway.RequestWithInstanceContextFields;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildRequestsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
/**
 * Periodically reports the Mira agent estate to the AI Gateway and verifies the corresponding
 * Mira credit status for Agent Management installations.
 */
public class MiraCreditsManagementService {
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.credits");

	/**
	 * LimitsConfiguration.from uses this as the included power-user count when the license does
	 * not set one or has no properties at all.
	 */
	public static final int DEFAULT_INCLUDED_POWER_USERS = 10;

	private static final String REPORT_ESTATE_PATH = "/agent-management/report-estate";
	private static final String VERIFY_STATUS_PATH = "/agent-management/verify-status";
	private static final String TEST_ESTATE_PATH = "/agent-management/test-estate";
	private static final String TEST_POWER_USER_ADDITION_PATH = "/agent-management/test-power-user-addition";
	/**
	 * Resolved through DKUApp.getFile by both loadPersistentStatus and persistStatus, so the file
	 * read at startup is the same one each record method rewrites.
	 */
	private static final String STATUS_FILE_PATH = "internal/mira-credits-status.json";

	/**
	 * Both parameters are read again on every executeWithRetries call rather than cached here;
	 * negative values are clamped to zero.
	 */
	private static final String MAX_RETRIES_PARAM = "dku.mira.credits.maxRetries";
	private static final String RETRY_DELAY_SECONDS_PARAM = "dku.mira.credits.retryDelaySeconds";
	private static final int DEFAULT_MAX_RETRIES = 3;
	private static final long DEFAULT_RETRY_DELAY_SECONDS = 30L;

	/**
	 * Guards persistentStatus and its file writes: every record method, the startup load and the
	 * status read in getMiraCreditsStatus take this lock, so a reader sees each update as a whole.
	 */
	private final Object statusLock = new Object();
	/**
	 * A single thread runs the scheduled cycles one after another, and retry sleeps also run on
	 * it, so a long retry run delays the next cycle.
	 */
	private final ScheduledExecutorService scheduler = DKUExecutors
			.newNamedSingleDaemonThreadExecutor("mira-credits-management");

	@Autowired private MiraInfrasDAO infrasDAO;
	@Autowired private MiraAgentsDAO agentsDAO;
	@Autowired private MiraSettingsDAO settingsDAO;
	@Autowired private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;
	@Autowired private AlertConfigurationResolutionService alertConfigurationResolutionService;
	@Autowired private MiraPermissionsService permissionsService;
	@Autowired private UsersDAO usersDAO;
	@Autowired private LicenseStatusService licenseStatusService;
	@Autowired private TransactionService transactionService;
	@Autowired private CobuildRequestsService cobuildRequestsService;

	/**
	 * Starts with every timestamp null until loadPersistentStatus swaps in the saved copy or a
	 * cycle records a result; it is replaced only under statusLock.
	 */
	private MiraCreditsPersistentStatus persistentStatus = new MiraCreditsPersistentStatus();
	/**
	 * Epoch milliseconds taken in init; when a channel has failed but never succeeded, the grace
	 * period is measured from here.
	 */
	private long serviceStartedAt;
	/**
	 * Volatile because the scheduler thread sets it while request threads read it; until it is
	 * true, getMiraCreditsStatus answers ok unless a fetched not-ok status is already on record.
	 */
	private volatile boolean firstScheduledCycleCompleted;

	@PostConstruct
	public void init() {
		// Returning here skips both the status load and the scheduling, so no cycle ever runs on
		// such installations.
		if (!ApplicationConfigurator.isAgentManagement()) {
			logger.debug("Mira credit reporting is disabled because this is not an Agent Management installation");
			return;
		}

		// Set before the first cycle can run, because hasUnresolvedFailureForLongEnough falls back
		// to it when there has been no success.
		serviceStartedAt = System.currentTimeMillis();
		loadPersistentStatus();

		// A negative initial delay becomes 0 and the interval is at least 1 second, since
		// scheduleWithFixedDelay rejects a delay of zero or less; by default the first cycle
		// starts after 30 s and the next one starts 7200 s after each finishes.
		long initialDelaySeconds = Math.max(0L,
				DKUApp.getParams().getLongParam("dku.mira.credits.initialDelaySeconds", 30L));
		long reportingIntervalSeconds = Math.max(1L,
				DKUApp.getParams().getLongParam("dku.mira.credits.reportingIntervalSeconds", 7200L));
		scheduler.scheduleWithFixedDelay(this::runScheduledCycle, initialDelaySeconds,
				reportingIntervalSeconds, TimeUnit.SECONDS);
	}

	/**
	 * Credit reporting is bypassed for fixed-accounting agent management licenses.
	 *
	 * **[EXPENSIVE]**
	 */
	public boolean isFixedAccountingMode_Expensive() {
		// Looks up the licensing status again on every call; nothing is cached in this class.
		return LicenseStatusService.isAgentManagementFixedAccountingMode(licenseStatusService.getLicensingStatus());
	}

	/**
	 * Derives the monitoring level from the current agent state and its resolved alert
	 * configurations.
	 */
	static MonitoringLevelWithReasons getMonitoringLevel(KnownAgent agent, List<AlertConfigurationService.AlertConfigurationWithOrigin> applicableAlertConfigurations) {
		// Any agent that is not MANAGED, including a null one, is not monitored and gets no
		// reasons, so it is left out of every estate list.
		if (agent == null || agent.state != KnownAgent.State.MANAGED) {
			return new MonitoringLevelWithReasons(MonitoringLevel.NOT_MONITORED, new ArrayList<>());
		}

		// A risk assessment counts only if it lists at least one associated risk or carries a
		// sign-off; an empty assessment object does not count.
		boolean hasRiskAssessment = agent.riskAssessment != null &&
				((agent.riskAssessment.associatedRisks != null && !agent.riskAssessment.associatedRisks.isEmpty())
						|| agent.riskAssessment.signOff != null);
		final boolean hasBusinessKPIs = agent.businessKPIs != null && !agent.businessKPIs.isEmpty();
		final boolean hasTopicModelingGroup = StringUtils.isNotBlank(agent.topicModelingFamily);
		final boolean hasApplicableAlertConfigurations = applicableAlertConfigurations != null && !applicableAlertConfigurations.isEmpty();
		final boolean hasAgentReview = agent.agentReviews != null && !agent.agentReviews.isEmpty();

		// Reasons keep this fixed order; for example, an agent with business KPIs and one
		// applicable alert configuration yields ["business-kpis", "alert-configurations"] at
		// ADVANCED_MONITORED.
		final List<String> advancedReasons = new ArrayList<>();
		if (hasRiskAssessment)
			advancedReasons.add("risk-assessment");
		if (hasBusinessKPIs)
			advancedReasons.add("business-kpis");
		if (hasTopicModelingGroup)
			advancedReasons.add("topic-analysis");
		if (hasApplicableAlertConfigurations)
			advancedReasons.add("alert-configurations");
		if (hasAgentReview)
			advancedReasons.add("agent-review");

		// A managed agent with none of the five features is LIGHTLY_MONITORED with an empty reason
		// list.
		MonitoringLevel level = (hasRiskAssessment || hasBusinessKPIs || hasTopicModelingGroup || hasApplicableAlertConfigurations || hasAgentReview)
				? MonitoringLevel.ADVANCED_MONITORED
				: MonitoringLevel.LIGHTLY_MONITORED;

		// Ties the level to the reasons: ADVANCED_MONITORED must come with at least one reason. It
		// is checked only when assertions are enabled.
		assert !advancedReasons.isEmpty() || level == MonitoringLevel.LIGHTLY_MONITORED;
		return new MonitoringLevelWithReasons(level, advancedReasons);
	}

	/**
	 * Uses the first three tests of getMonitoringLevel and skips alert configurations and agent
	 * reviews, so it needs no alert resolution; an agent whose only feature is an alert
	 * configuration or a review is light here but advanced there.
	 */
	static MonitoringLevel getMonitoringLevelIgnoringAIAlerts(KnownAgent agent) {
		if (agent == null || agent.state != KnownAgent.State.MANAGED)
			return MonitoringLevel.NOT_MONITORED;

		boolean hasRiskAssessment = agent.riskAssessment != null &&
				((agent.riskAssessment.associatedRisks != null
						&& !agent.riskAssessment.associatedRisks.isEmpty())
						|| agent.riskAssessment.signOff != null);
		final boolean hasBusinessKPIs = agent.businessKPIs != null && !agent.businessKPIs.isEmpty();
		final boolean hasTopicModelingGroup = StringUtils.isNotBlank(agent.topicModelingFamily);

		return (hasRiskAssessment || hasBusinessKPIs || hasTopicModelingGroup)
				? MonitoringLevel.ADVANCED_MONITORED
				: MonitoringLevel.LIGHTLY_MONITORED;
	}

	/**
	 * Resolves every configured agent to its monitoring level.
	 */
	public MonitoredAgents buildMonitoredAgentLists() throws IOException {
		final MonitoredAgents monitoredAgents = new MonitoredAgents();
		// The Unsafe DAO reads and alert resolution below all run inside this read transaction.
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			final MiraSettings settings = settingsDAO.getUnsafe();

			for (final AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
				// The infrastructure type goes out as the plain enum constant name; only the
				// infrastructure name and agent id are hashed later, in AgentRef.from.
				final String infrastructureType = permissionsService.getInfraType(infra).name();

				for (final KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
					final AgentIdentifier identifier = new AgentIdentifier(infrastructureType, infra.name, agent.id);
					// The settings read once above are reused to resolve alert configurations for
					// every agent of every infrastructure.
					final List<AlertConfigurationService.AlertConfigurationWithOrigin> applicableAlertConfigs = alertConfigurationResolutionService.findApplicableConfigurations_T(settings, infra, agent);
					final MonitoringLevelWithReasons lmwr = getMonitoringLevel(agent, applicableAlertConfigs);
					switch (lmwr.level) {
						case LIGHTLY_MONITORED -> monitoredAgents.lightMonitored.add(identifier);
						case ADVANCED_MONITORED -> monitoredAgents.advancedMonitored.add(identifier);
						// Agents that are not monitored are dropped, so they appear neither in the
						// reported estate nor in the fixed-accounting counts.
						case NOT_MONITORED -> {
							// don't keep
						}
					}
				}
			}
		}
		return monitoredAgents;
	}

	/**
	 * Runs the user listing inside its own read transaction; the hashes follow the order in which
	 * the DAO lists users.
	 */
	public List<String> buildPowerUserLoginHashes() throws IOException {
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			return toPowerUserLoginHashes(usersDAO.listUsersUnsafe());
		}
	}

	public static boolean isPowerUser(UsersDAO.User user) {
		// Only the exact profile string matches; a null user or null profile gives false.
		return user != null && "POWER_USER".equals(user.userProfile);
	}

	static List<String> toPowerUserLoginHashes(List<UsersDAO.User> users) {
		// The result is an unmodifiable list with one hash per power user, hashed with the same
		// function used by wouldAddingPowerUserMakeCreditsNegative.
		return users.stream()
				.filter(MiraCreditsManagementService::isPowerUser)
				.map(u -> CobuildRequestsService.hashUserLogin(u.login))
				.toList();
	}

	/**
	 * Returns the latest Mira-credit status. Transient communication errors are ignored for a grace
	 * period starting at service startup or the last successful contact.
	 */
	public MiraCreditsStatus getMiraCreditsStatus() {
		// Matches init, which schedules nothing on these installations, so there is never recorded
		// state to consult.
		if (!ApplicationConfigurator.isAgentManagement()) {
			return MiraCreditsStatus.ok();
		}
		// Counts are recomputed locally on each call, and the gateway and persisted status are not
		// used. Example: includedLightManagedAgents 5 with 6 light agents gives "(6 managed, 5
		// included)". The light quota is checked first, so when both quotas are exceeded only the
		// light message appears.
		if (isFixedAccountingMode_Expensive()) {
			try {
				final MonitoredAgents agents = buildMonitoredAgentLists();
				final LimitsConfiguration limits = LimitsConfiguration.from(licenseStatusService.getLicensingStatus());
				final VerifyStatusResponse stub = new VerifyStatusResponse();
				if (agents.lightMonitored.size() > limits.includedLightManagedAgents) {
					return MiraCreditsStatus.notOk("You have exceeded your quota of lightly managed agents ("
							+ agents.lightMonitored.size() + " managed, " + limits.includedLightManagedAgents + " included).");
				}
				if (agents.advancedMonitored.size() > limits.includedAdvancedManagedAgents) {
					return MiraCreditsStatus.notOk("You have exceeded your quota of advanced managed agents ("
							+ agents.advancedMonitored.size() + " managed, " + limits.includedAdvancedManagedAgents + " included).");
				}
				return MiraCreditsStatus.ok();
			} catch (IOException e) {
				logger.warn("Failed to check fixed Agent Management agent limits", e);
				return MiraCreditsStatus.notOk(ExceptionUtils.getMessageWithCauses(e));
			}
		}
		synchronized (statusLock) {
			MiraCreditsStatus computedStatus;
			// A successfully fetched not-ok answer takes priority over the startup window and the
			// grace logic, and stays in force until a later fetch returns ok.
			if (persistentStatus.lastSuccessfulStatusFetchTime != null && !persistentStatus.lastFetchedStatusOK) {
				computedStatus = MiraCreditsStatus.notOk(StringUtils.defaultIfBlank(persistentStatus.lastFetchedStatusReason,
						"The AI Gateway reported that Mira credits are not available"));
			} else if (!firstScheduledCycleCompleted) {
				computedStatus = MiraCreditsStatus.ok();
			} else {
				// Reporting and status fetching are judged separately; each becomes unavailable
				// only once its last failure is newer than its last success and the grace period
				// has passed.
				final long now = System.currentTimeMillis();
				final boolean reportingUnavailable = hasUnresolvedFailureForLongEnough(
						persistentStatus.lastSuccessfulReportingTime, persistentStatus.lastFailedReportingTime, now);
				final boolean statusUnavailable = hasUnresolvedFailureForLongEnough(
						persistentStatus.lastSuccessfulStatusFetchTime, persistentStatus.lastFailedStatusFetchTime, now);

				if (!reportingUnavailable && !statusUnavailable) {
					computedStatus = MiraCreditsStatus.ok();
				} else if (statusUnavailable && isAtLeastAsRecent(persistentStatus.lastFailedStatusFetchTime,
						persistentStatus.lastFailedReportingTime)) {
					// Error texts are not saved to the file, so after a restart the default
					// message appears until a new failure is recorded.
					computedStatus = MiraCreditsStatus.notOk(StringUtils.defaultIfBlank(persistentStatus.lastStatusFetchError,
							"Could not fetch the Mira credits status from the AI Gateway"));
				} else {
					computedStatus = MiraCreditsStatus.notOk(StringUtils.defaultIfBlank(persistentStatus.lastReportingError,
							"Could not report the Mira agent estate to the AI Gateway"));
				}
			}

			// The last successful estate test is attached to whichever status was chosen above,
			// even when later tests have failed.
			if (persistentStatus.lastSuccessfulEstateTestTime != null) {
				computedStatus.estateTest = new EstateTestResult();
				computedStatus.estateTest.requiredCredits = persistentStatus.lastEstateTestRequiredCredits;
				computedStatus.estateTest.enoughCreditsForOneMonth = persistentStatus.lastEstateTestEnoughCreditsForOneMonth;
				computedStatus.estateTest.enoughCreditsForTwoMonths = persistentStatus.lastEstateTestEnoughCreditsForTwoMonths;
			}
			return computedStatus;
		}
	}

	/**
	 * Synchronously sends a fresh report, tests the estate and then performs the status call.
	 * Results and failures are recorded like scheduled calls.
	 */
	public VerifyStatusResponse debugReportEstateAndVerifyStatus() throws Exception {
		// Throws rather than silently skipping as runScheduledCycle does, so the caller learns
		// that the debug run did not happen.
		if (isFixedAccountingMode_Expensive()) {
			throw new IllegalStateException("Cannot debug Mira credits in fixed-accounting Agent Management installations");
		}
		// Runs report, then test, then verify, with no retries. Each stage records its outcome and
		// rethrows, so a failure stops the later stages, which keep their earlier recorded
		// results.
		try {
			reportEstate();
			recordReportingSuccess();
		} catch (Exception e) {
			recordReportingFailure(ExceptionUtils.getMessageWithCauses(e));
			throw e;
		}

		try {
			recordEstateTestSuccess(testEstate());
		} catch (Exception e) {
			recordEstateTestFailure(ExceptionUtils.getMessageWithCauses(e));
			throw e;
		}

		try {
			VerifyStatusResponse response = verifyStatus();
			recordStatusFetchSuccess(response);
			return response;
		} catch (Exception e) {
			recordStatusFetchFailure(ExceptionUtils.getMessageWithCauses(e));
			throw e;
		}
	}

	/**
	 * Called by the scheduler. It fetches the status, reports the estate and tests it; each stage
	 * has its own retries and records its own outcome, and a failed stage does not stop the next
	 * one.
	 */
	void runScheduledCycle() {
		// Checked on every cycle, so a change of license mode applies from the next cycle without
		// rescheduling; firstScheduledCycleCompleted stays false on this path.
		if (isFixedAccountingMode_Expensive()) {
			logger.debug("Mira credits reporting is disabled because this is a fixed-accounting Agent Management installation");
			return;
		}
		try {
			try {
				VerifyStatusResponse response = executeWithRetries("fetch the Mira credits status", this::verifyStatus);
				recordStatusFetchSuccess(response);
			} catch (Exception e) {
				logger.warn("Failed to fetch the Mira credits status after all retries", e);
				recordStatusFetchFailure(ExceptionUtils.getMessageWithCauses(e));
			}

			try {
				executeWithRetries("report the Mira agent estate", () -> { reportEstate(); return null; });
				recordReportingSuccess();
			} catch (Exception e) {
				logger.warn("Failed to report the Mira agent estate after all retries", e);
				recordReportingFailure(ExceptionUtils.getMessageWithCauses(e));
			}

			try {
				EstateTestResult response = executeWithRetries("test the Mira agent estate", this::testEstate);
				recordEstateTestSuccess(response);
			} catch (Exception e) {
				logger.warn("Failed to test the Mira agent estate after all retries", e);
				recordEstateTestFailure(ExceptionUtils.getMessageWithCauses(e));
			} finally {
				// In finally so the flag is set even when recording the estate-test outcome
				// throws.
				firstScheduledCycleCompleted = true;
			}
		} catch (Throwable e) {
			firstScheduledCycleCompleted = true;
			logger.error("Unexpected failure in the Mira credits scheduled reporting cycle", e);
		}
	}

	private InternalAPIClient getGatewayAPIClientNoRetry() throws IOException, DKUSecurityException {
		// A new client is built for each gateway call, and every caller closes it with
		// try-with-resources.
		return AIFeaturesUtil.getGatewayAPIClient(null, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN(), AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT, 0, 0);
	}

	void reportEstate() throws Exception {
		// The query is rebuilt from current agents, users and license on each call, so every
		// report reflects the state at that moment.
		final ReportEstateQuery request = buildReportEstateQuery();
		logger.infoV("Reporting Mira agent estate to the AI Gateway: %d lightly monitored agents, %d advanced monitored agents, %d power users",
				request.lightMonitored.size(),
				request.advancedMonitored.size(),
				request.powerUserLoginHashes.size());

		try (final InternalAPIClient apiClient = getGatewayAPIClientNoRetry()) {
			// The response body is discarded; only a thrown exception makes the report count as
			// failed.
			apiClient.postObject(REPORT_ESTATE_PATH, Void.class, request);
		}
	}

	/**
	 * The same payload goes to both the report and the estate-test endpoints; agents are sent as
	 * hashed AgentRef entries.
	 */
	public static class ReportEstateQuery extends AgentManagementRequest {
		public List<AgentRef> lightMonitored = new ArrayList<>();
		public List<AgentRef> advancedMonitored = new ArrayList<>();
		public List<String> powerUserLoginHashes = new ArrayList<>();
	}

	public static class TestPowerUserAdditionRequest extends AgentManagementRequest {
		public String userLoginHash;
	}

	public static class TestPowerUserAdditionResponse {
		public boolean wouldMakeCreditsNegative;
	}

	/**
	 * recordStatusFetchSuccess keeps reason only when ok is false.
	 */
	public static class VerifyStatusResponse {
		public boolean ok;
		public @Nullable String reason;
	}

	/**
	 * Sends the same payload as reportEstate to the test endpoint; a null body becomes an
	 * IOException, so retries and failure recording treat it like a transport error.
	 */
	public EstateTestResult testEstate() throws Exception {
		final ReportEstateQuery request = buildReportEstateQuery();
		try (final InternalAPIClient apiClient = getGatewayAPIClientNoRetry()) {
			EstateTestResult response = apiClient.postObject(TEST_ESTATE_PATH, EstateTestResult.class, request);
			if (response == null) {
				throw new IOException("The AI Gateway returned an empty Mira estate test response");
			}
			return response;
		}
	}

	/** **[RISKY][EXPENSIVE]** */
	public boolean wouldAddingPowerUserMakeCreditsNegative(String login) throws IOException {
		// In fixed-accounting mode the answer is always false and the gateway is not contacted.
		if (isFixedAccountingMode_Expensive()) {
			return false;
		}
		
		final TestPowerUserAdditionRequest request = new TestPowerUserAdditionRequest();
		cobuildRequestsService.fillInstanceContext(request);
		// Validated right after filling and before any network call, so an incomplete instance
		// context fails locally.
		request.validateAllRequestContextFieldsPresent();
		request.limitsConfiguration = LimitsConfiguration.from(licenseStatusService.getLicensingStatus());
		// Only the hash of the login is sent, computed as in toPowerUserLoginHashes so it can be
		// compared with the reported power-user hashes.
		request.userLoginHash = CobuildRequestsService.hashUserLogin(login);
		
		try (final InternalAPIClient apiClient = getGatewayAPIClientNoRetry()) {
			final TestPowerUserAdditionResponse response = apiClient.postObject(
					TEST_POWER_USER_ADDITION_PATH,
					TestPowerUserAdditionResponse.class,
					request);
			if (response == null) {
				throw new IOException("The AI Gateway returned an empty Mira power user addition test response");
			}
			return response.wouldMakeCreditsNegative;
		} catch (DKUSecurityException e) {
			throw new RuntimeException("Failed to verify credit status", e);
		}
	}

	private ReportEstateQuery buildReportEstateQuery() throws IOException {
		// buildMonitoredAgentLists and buildPowerUserLoginHashes each open their own read
		// transaction, so agents and users are read separately.
		final MonitoredAgents monitoredAgents = buildMonitoredAgentLists();
		final ReportEstateQuery request = new ReportEstateQuery();
		cobuildRequestsService.fillInstanceContext(request);
		request.validateAllRequestContextFieldsPresent();
		request.limitsConfiguration = LimitsConfiguration.from(licenseStatusService.getLicensingStatus());
		// The stream results replace the default empty lists with unmodifiable ones.
		request.lightMonitored = monitoredAgents.lightMonitored.stream().map(AgentRef::from).toList();
		request.advancedMonitored = monitoredAgents.advancedMonitored.stream().map(AgentRef::from).toList();
		request.powerUserLoginHashes = buildPowerUserLoginHashes();
		return request;
	}

	/**
	 * Sends only the instance context and limits; the gateway's ok and reason are returned
	 * unchanged, and a null body becomes an IOException.
	 */
	VerifyStatusResponse verifyStatus() throws Exception {
		final VerifyStatusRequest request = new VerifyStatusRequest();
		cobuildRequestsService.fillInstanceContext(request);
		request.validateAllRequestContextFieldsPresent();
		request.limitsConfiguration = LimitsConfiguration.from(licenseStatusService.getLicensingStatus());
		try (final InternalAPIClient apiClient = getGatewayAPIClientNoRetry()) {
			VerifyStatusResponse response = apiClient.postObject(VERIFY_STATUS_PATH, VerifyStatusResponse.class, request);
			if (response == null) {
				throw new IOException("The AI Gateway returned an empty Mira credits status response");
			}
			return response;
		}
	}

	private <T> T executeWithRetries(String operation, GatewayCall<T> call) throws Exception {
		// With the defaults, a call gets up to 4 attempts with 30 s between them, so at most 90 s
		// of sleeping before the last exception is rethrown; maxRetries 0 means a single attempt.
		final int maxRetries = Math.max(0, DKUApp.getParams().getIntParam(MAX_RETRIES_PARAM, DEFAULT_MAX_RETRIES));
		final long retryDelaySeconds = Math.max(0L,
				DKUApp.getParams().getLongParam(RETRY_DELAY_SECONDS_PARAM, DEFAULT_RETRY_DELAY_SECONDS));

		// attempt counts the failures so far; the loop ends only by returning a result or
		// throwing.
		for (int attempt = 0;; ++attempt) {
			try {
				return call.execute();
			} catch (Exception e) {
				if (attempt >= maxRetries) {
					throw e;
				}
				logger.warnV(e, "Failed to %s, retrying in %d seconds (%d/%d retries)",
						operation, retryDelaySeconds, attempt + 1, maxRetries);
				try {
					TimeUnit.SECONDS.sleep(retryDelaySeconds);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while waiting to retry Mira credits communication", interrupted);
				}
			}
		}
	}

	/**
	 * Each record method stamps the current UTC time as an ISO string and rewrites the whole file
	 * under the lock. A success clears the error text but keeps the last failure time, which
	 * hasUnresolvedFailureForLongEnough compares against.
	 */
	private void recordReportingSuccess() {
		synchronized (statusLock) {
			persistentStatus.lastSuccessfulReportingTime = DKUDateUtils.isoFormatUTCNow();
			persistentStatus.lastReportingError = null;
			persistStatus();
		}
	}

	private void recordReportingFailure(String error) {
		synchronized (statusLock) {
			persistentStatus.lastFailedReportingTime = DKUDateUtils.isoFormatUTCNow();
			persistentStatus.lastReportingError = error;
			persistStatus();
		}
	}

	private void recordStatusFetchSuccess(VerifyStatusResponse response) {
		synchronized (statusLock) {
			persistentStatus.lastSuccessfulStatusFetchTime = DKUDateUtils.isoFormatUTCNow();
			persistentStatus.lastFetchedStatusOK = response.ok;
			// Keeping the reason only for not-ok answers means an ok fetch clears any earlier
			// reason.
			persistentStatus.lastFetchedStatusReason = response.ok ? null : response.reason;
			persistentStatus.lastStatusFetchError = null;
			persistStatus();
		}
	}

	private void recordStatusFetchFailure(String error) {
		synchronized (statusLock) {
			persistentStatus.lastFailedStatusFetchTime = DKUDateUtils.isoFormatUTCNow();
			persistentStatus.lastStatusFetchError = error;
			persistStatus();
		}
	}

	private void recordEstateTestSuccess(EstateTestResult response) {
		synchronized (statusLock) {
			persistentStatus.lastSuccessfulEstateTestTime = DKUDateUtils.isoFormatUTCNow();
			persistentStatus.lastEstateTestRequiredCredits = response.requiredCredits;
			persistentStatus.lastEstateTestEnoughCreditsForOneMonth = response.enoughCreditsForOneMonth;
			persistentStatus.lastEstateTestEnoughCreditsForTwoMonths = response.enoughCreditsForTwoMonths;
			persistentStatus.lastEstateTestError = null;
			persistStatus();
		}
	}

	/**
	 * The last successful test values stay in place, so getMiraCreditsStatus keeps showing them
	 * after a failed test.
	 */
	private void recordEstateTestFailure(String error) {
		synchronized (statusLock) {
			persistentStatus.lastFailedEstateTestTime = DKUDateUtils.isoFormatUTCNow();
			persistentStatus.lastEstateTestError = error;
			persistStatus();
		}
	}

	/**
	 * True only when a failure is newer than the last success and the time since that success, or
	 * since startup if there was none, is at least the grace period. Example with the 6 h default:
	 * success at 10:00 and failure at 12:00 gives false at 15:59 and true from 16:00. A failure
	 * equal in time to the success counts as resolved, and unparseable timestamps count as absent.
	 */
	private boolean hasUnresolvedFailureForLongEnough(@Nullable String successfulTime, @Nullable String failedTime, long now) {
		Long failure = parseTimeOrNull(failedTime);
		Long success = parseTimeOrNull(successfulTime);
		if (failure == null || (success != null && failure <= success)) {
			return false;
		}

		long unavailableSince = (success == null) ? serviceStartedAt : success;
		// The grace period is at least 1 second; its default is 21,600 s.
		long failureGracePeriodSeconds = Math.max(1L, DKUApp.getParams().getLongParam(
				"dku.mira.credits.communicationFailureGracePeriodSeconds", 6 * 60 * 60L));
		return now - unavailableSince >= failureGracePeriodSeconds * 1000L;
	}

	/**
	 * True when first parses and second is absent or no later, so a tie favours first.
	 */
	private static boolean isAtLeastAsRecent(@Nullable String first, @Nullable String second) {
		Long firstTime = parseTimeOrNull(first);
		Long secondTime = parseTimeOrNull(second);
		return firstTime != null && (secondTime == null || firstTime >= secondTime);
	}

	/**
	 * Timestamps that fail to parse are logged and treated as missing, so a damaged value in the
	 * file does not break the status computation.
	 */
	private static @Nullable Long parseTimeOrNull(@Nullable String value) {
		if (value == null) {
			return null;
		}
		try {
			return DKUDateUtils.parseISOUTC(value);
		} catch (IllegalArgumentException e) {
			logger.warnV(e, "Ignoring invalid Mira credits status timestamp: %s", value);
			return null;
		}
	}

	/**
	 * A missing file, a failed parse or a null result all leave the empty initial status in place;
	 * only a successful parse replaces it.
	 */
	private void loadPersistentStatus() {
		File statusFile = DKUApp.getFile(STATUS_FILE_PATH);
		if (!statusFile.isFile()) {
			return;
		}

		try {
			MiraCreditsPersistentStatus loaded = JSON.parseFile(statusFile, MiraCreditsPersistentStatus.class);
			if (loaded != null) {
				synchronized (statusLock) {
					persistentStatus = loaded;
				}
			}
		} catch (Exception e) {
			logger.warn("Failed to load the persisted Mira credits status; starting with an empty status", e);
		}
	}

	/**
	 * Callers hold statusLock. Write failures are logged rather than thrown, so recording never
	 * fails the gateway path, and the in-memory status stays current either way.
	 */
	private void persistStatus() {
		File statusFile = DKUApp.getFile(STATUS_FILE_PATH);
		try {
			DKUFileUtils.mkdirsParent(statusFile);
			JSON.prettyToFile(persistentStatus, statusFile);
		} catch (Exception e) {
			logger.error("Failed to persist the Mira credits status", e);
		}
	}

	/**
	 * NOT_MONITORED agents are dropped; the other two levels map to the two estate lists.
	 */
	public static enum MonitoringLevel {
		NOT_MONITORED, LIGHTLY_MONITORED, ADVANCED_MONITORED
	}

	/**
	 * reasons names the advanced features found and is empty for the light and not-monitored
	 * levels.
	 */
	public static class MonitoringLevelWithReasons {
		MonitoringLevel level;
		List<String> reasons = new ArrayList<>();

		MonitoringLevelWithReasons(MonitoringLevel level, List<String> reasons) {
			this.level = level;
			this.reasons = reasons;
		}
	}

	/**
	 * Holds the raw names for local counting; AgentRef.from hashes them before anything is sent.
	 */
	public static class AgentIdentifier {
		public String infrastructureType;
		public String infrastructureName;
		public String agentId;

		public AgentIdentifier(String infrastructureType, String infrastructureName, String agentId) {
			this.infrastructureType = infrastructureType;
			this.infrastructureName = infrastructureName;
			this.agentId = agentId;
		}
	}

	public static class MonitoredAgents {
		public List<AgentIdentifier> lightMonitored = new ArrayList<>();
		public List<AgentIdentifier> advancedMonitored = new ArrayList<>();
	}

	public static class AgentRef {
		public String infrastructureType;
		public String infrastructureNameHash;
		public String agentIdHash;

		static AgentRef from(AgentIdentifier identifier) {
			final AgentRef ref = new AgentRef();
			ref.infrastructureType = identifier.infrastructureType;
			// Lower-casing with Locale.ENGLISH before SHA-256 makes the hashes case-insensitive
			// and independent of the default locale; for example "Prod" and "prod" hash the same.
			ref.infrastructureNameHash = DigestUtils.sha256Hex(identifier.infrastructureName.toLowerCase(Locale.ENGLISH));
			ref.agentIdHash = DigestUtils.sha256Hex(identifier.agentId.toLowerCase(Locale.ENGLISH));
			return ref;
		}
	}

	public static class LimitsConfiguration {
		public int includedPowerUsers;
		public int includedLightManagedAgents;
		public int includedAdvancedManagedAgents;

		static LimitsConfiguration from(LicenseStatusService.LicensingStatus licensingStatus) {
			final LimitsConfiguration limits = new LimitsConfiguration();
			// Missing keys fall back to 10 power users and 0 agents, and negative values are
			// raised to 0. With no properties the same defaults apply, so in fixed-accounting mode
			// any managed agent then exceeds its quota.
			if (licensingStatus != null && licensingStatus.properties != null) {
				limits.includedPowerUsers = Math.max(0,
						licensingStatus.properties.getIntParam("includedPowerUsers", MiraCreditsManagementService.DEFAULT_INCLUDED_POWER_USERS));
				limits.includedLightManagedAgents = Math.max(0,
						licensingStatus.properties.getIntParam("includedLightManagedAgents", 0));
				limits.includedAdvancedManagedAgents = Math.max(0,
						licensingStatus.properties.getIntParam("includedAdvancedManagedAgents", 0));
			} else {
				limits.includedPowerUsers = MiraCreditsManagementService.DEFAULT_INCLUDED_POWER_USERS;
				limits.includedLightManagedAgents = 0;
				limits.includedAdvancedManagedAgents = 0;
			}
			return limits;
		}
	}


	public static class AgentManagementRequest extends RequestWithInstanceContextFields {
		/**
		 * The default has every limit at zero; each request builder here overwrites it from the
		 * license before sending.
		 */
		public LimitsConfiguration limitsConfiguration = new LimitsConfiguration();
	}
	
	public static class VerifyStatusRequest extends AgentManagementRequest {
	}

	/**
	 * Parsed from the gateway's estate-test response, its three fields are copied into the
	 * persisted status, and getMiraCreditsStatus rebuilds it from there.
	 */
	@UIModel
	public static class EstateTestResult {
		public double requiredCredits;
		public boolean enoughCreditsForOneMonth;
		public boolean enoughCreditsForTwoMonths;
	}

	/**
	 * ok() leaves reason and estateTest null; getMiraCreditsStatus may fill estateTest afterwards.
	 */
	@UIModel
	public static class MiraCreditsStatus {
		public boolean ok;
		public @Nullable String reason;
		public @Nullable EstateTestResult estateTest;

		public static MiraCreditsStatus ok() {
			final MiraCreditsStatus status = new MiraCreditsStatus();
			status.ok = true;
			return status;
		}

		public static MiraCreditsStatus notOk(String reason) {
			final MiraCreditsStatus status = new MiraCreditsStatus();
			status.ok = false;
			status.reason = reason;
			return status;
		}
	}

	/**
	 * Times are ISO UTC strings from DKUDateUtils. The three error texts are marked FileTransient
	 * and stay out of the saved file, so after a restart they are null.
	 */
	public static class MiraCreditsPersistentStatus {
		public @Nullable String lastSuccessfulReportingTime;
		public @Nullable String lastFailedReportingTime;
		public @Nullable String lastSuccessfulStatusFetchTime;
		public @Nullable String lastFailedStatusFetchTime;
		/**
		 * Defaults to false, but getMiraCreditsStatus reads it only once
		 * lastSuccessfulStatusFetchTime is set.
		 */
		public boolean lastFetchedStatusOK;
		public @Nullable String lastFetchedStatusReason;
		public @Nullable String lastSuccessfulEstateTestTime;
		public @Nullable String lastFailedEstateTestTime;
		public double lastEstateTestRequiredCredits;
		public boolean lastEstateTestEnoughCreditsForOneMonth;
		public boolean lastEstateTestEnoughCreditsForTwoMonths;
		@JSON.FileTransient public @Nullable String lastReportingError;
		@JSON.FileTransient public @Nullable String lastStatusFetchError;
		@JSON.FileTransient public @Nullable String lastEstateTestError;
	}

	/**
	 * Lets executeWithRetries take lambdas and method references such as this::verifyStatus that
	 * throw checked exceptions.
	 */
	@FunctionalInterface
	private interface GatewayCall<T> {
		T execute() throws Exception;
	}
}
