/*
 * Manages agent reviews: creating, importing and exporting tests, launching full and quick runs,
 * recording reviewer edits on results, summarising run history and serving per-run log files.
 * Test, run and result data go through AgentReviewInternalDB, while review configuration is read
 * from AgentReviewsDAO inside platform transactions. Methods ending in _NT assert that no
 * transaction is attached and open their own short ones. Long operations are wrapped in future
 * threads and hand back a FutureResponse at once. A shared Guava cache of run history summaries is
 * filled lazily from run results, and the methods that rename or delete runs, or change human
 * reviews or trait overrides, invalidate the affected entry.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.threads.BaseProgressingWorkThread;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Besides the injected services, the only instance state is runHistoryCache, which every request
 * thread shares through this Spring singleton.
 */
@Service
public class AgentReviewService {

	/**
	 * System parameter that caps how many rows createTestsFromDataset imports; it is read on every
	 * import, so a new value applies to the next call without a restart.
	 */
	public static final String TESTS_CREATE_FROM_DATASET_MAX_ROWS = "dku.agentReview.tests.createFromDataset.maxRows";
	public static final int DEFAULT_TESTS_CREATE_FROM_DATASET_MAX_ROWS = 5000;
	/**
	 * Unlike the row cap, this parameter is read only once, in the constructor, so a new value
	 * takes effect only when the service is created again.
	 */
	public static final String RUN_HISTORY_CACHE_EXPIRATION_MINUTES = "dku.agentReview.runHistory.cache.expirationMinutes";
	public static final int DEFAULT_RUN_HISTORY_CACHE_EXPIRATION_MINUTES = 60;
	/**
	 * Hard bound on the number of cached run history items; Guava evicts entries as the cache
	 * approaches this size, independently of the idle expiry.
	 */
	private static final int RUN_HISTORY_CACHE_MAX_SIZE = 10_000;

	@Autowired
	private AgentReviewInternalDB agentReviewInternalDB;
	@Autowired
	private AgentReviewCRUDService agentReviewCRUDService;
	@Autowired
	private SavedModelsCRUDService savedModelsCRUDService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private AgentReviewsDAO agentReviewsDAO;
	@Autowired
	private FutureService futureService;
	@Autowired
	private UsersService usersService;
	@Autowired
	private DatasetAccessService datasetAccessService;
	@Autowired
	private ProjectsService projectsService;
	@Autowired
	private PermissionsService permissionsService;
	@Autowired
	private DatasetSaveService datasetSaveService;
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private ManagedDatasetsCreationService managedDatasetsCreationService;
	@Autowired
	private DatasetDeletionService datasetDeletionService;
	@Autowired
	private FutureHistoryService futureHistoryService;
	@Autowired
	private ProjectsJGitService projectsJGitService;
	@Autowired
	private LicenseEnforcementService licenseEnforcementService;
	@Autowired
	private AuditTrailService auditTrailService;
	@Autowired
	private LLMInteractionLoggingService llmInteractionLoggingService;
	@Autowired
	private AgentReviewLLMClientManagerFactory agentReviewLLMClientManagerFactory;
	@Autowired
	private AgentReviewRunWorkerFactory agentReviewRunWorkerFactory;

	/**
	 * Keyed by project, review and run id, each entry holds the result counts per status and the
	 * reviewer logins of one run. Entries expire after the configured idle time and are
	 * invalidated explicitly by rename, delete and review edits. The run worker also receives this
	 * cache's invalidate method as a callback.
	 */
	private final Cache<AgentReviewRunIdentifier, AgentReviewRunHistoryItem> runHistoryCache;

	/**
	 * Example: with the parameter unset, an entry not read for 60 minutes is dropped; with it set
	 * to 15, an entry goes after 15 idle minutes. Each read resets the clock because
	 * expireAfterAccess is used.
	 */
	public AgentReviewService() {
		int runHistoryCacheExpirationInMinutes = DKUApp.getParams()
				.getIntParam(RUN_HISTORY_CACHE_EXPIRATION_MINUTES, DEFAULT_RUN_HISTORY_CACHE_EXPIRATION_MINUTES);
		this.runHistoryCache = CacheBuilder.newBuilder().maximumSize(RUN_HISTORY_CACHE_MAX_SIZE)
				.expireAfterAccess(Duration.ofMinutes(runHistoryCacheExpirationInMinutes)).build();
	}

	/**
	 * The whole copy runs inside a future, so the caller gets a FutureResponse immediately. The
	 * configuration is copied and committed first, then the internal DB data is copied with
	 * includeResults passed through. If the data copy fails, a compensating cleanup runs instead
	 * of a rollback, because the configuration is already committed.
	 */
	public FutureResponse<AgentReview> copyAgentReview(AuthCtx user, String projectKey, String sourceAgentReviewId,
			String newName, boolean includeResults, @Nullable String commitMessage) throws Exception {
		return futureService.runFuture(new SimpleFutureThread<>(user) {
			@Override
			protected AgentReview compute() throws Exception {
				AgentReview savedCopiedAgentReview;
				// This write transaction closes before copyAgentReviewData runs, so the data copy
				// happens outside it and cannot be rolled back with it.
				try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
					savedCopiedAgentReview = agentReviewCRUDService.copyAgentReviewConfiguration(user, projectKey,
							sourceAgentReviewId, newName);
					// A blank or null commit message is replaced by a generated one naming the
					// source review and the new id.
					if (StringUtils.isNotBlank(commitMessage)) {
						t.commit(commitMessage);
					} else {
						t.commit("Copied agent review " + projectKey + "." + sourceAgentReviewId + " into " + newName
								+ " (id: " + savedCopiedAgentReview.id + ")");
					}
				}

				try {
					agentReviewInternalDB.copyAgentReviewData(projectKey, sourceAgentReviewId,
							savedCopiedAgentReview.id, includeResults);
					return savedCopiedAgentReview;
				} catch (Exception copyException) {
					logger.warn(
							"Failed to copy internal data for copied agent review %s.%s (id: %s), attempting cleanup."
									.formatted(projectKey, sourceAgentReviewId, savedCopiedAgentReview.id),
							copyException);
					boolean internalDataCleared = false;
					try {
						agentReviewCRUDService.clearAgentReviewForDeletion(projectKey, savedCopiedAgentReview.id);
						internalDataCleared = true;
					} catch (Exception clearException) {
						copyException.addSuppressed(clearException);
						logger.warn(
								"Failed to clear internal DB data for copied agent review %s.%s (id: %s); skipping config deletion."
										.formatted(projectKey, sourceAgentReviewId, savedCopiedAgentReview.id),
								clearException);
					}

					// When clearing failed, the copied configuration is deliberately kept rather
					// than deleted over uncleared data, and the caller sees the copy error with
					// the clear error suppressed inside it.
					if (!internalDataCleared) {
						throw copyException;
					}

					// Deletion gets its own write transaction; if it fails, the failure is logged
					// and attached to copyException, which is still rethrown below.
					try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
						agentReviewCRUDService.delete(user, projectKey, savedCopiedAgentReview.id,
								Collections.emptySet());
						t.commit("Cleaned up failed agent review copy " + projectKey + "." + sourceAgentReviewId
								+ " (id: " + savedCopiedAgentReview.id + ")");
					} catch (Exception deleteException) {
						copyException.addSuppressed(deleteException);
						logger.warn("Failed to delete copied agent review %s.%s after copy failure"
								.formatted(projectKey, savedCopiedAgentReview.id), deleteException);
					}
					throw copyException;
				}
			}

			@Override
			public FuturePayload getPayload() {
				// The payload targets the source review id, which is known before compute runs.
				FuturePayload fp = FuturePayload.newSimple("agent_review_copy", "Agent Review copy");
				fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, sourceAgentReviewId, sourceAgentReviewId,
						ITaggingService.TaggableType.AGENT_REVIEW.name()));
				return fp;
			}
		}, 0, new TypeToken<FutureResponse<AgentReview>>() {
		});
	}

	/**
	 * Returns the test count, the run count and one run of the review, or null for that run when
	 * the review has none. Must be called with no attached transaction because the assertion below
	 * fails otherwise.
	 */
	public AgentReviewOverview getOverview_NT(String projectKey, String agentReviewId) throws SQLException {
		TransactionContext.assertNoAttachedTransaction();

		AgentReviewRun lastRun = null;
		// A limit of 1 over every run state asks for a single run; the loop keeps the last element
		// returned, leaving lastRun null when the list is empty.
		for (AgentReviewRun run : agentReviewInternalDB.listRuns(projectKey, agentReviewId, 1,
				EnumSet.allOf(AgentReviewRunState.class))) {
			lastRun = run;
		}
		int runCount = agentReviewInternalDB.countRuns(projectKey, agentReviewId);
		int testCount = agentReviewInternalDB.countTests(projectKey, agentReviewId);

		return new AgentReviewOverview(testCount, runCount, lastRun);
	}

	@NullMarked
	public int countTests(String projectKey, String agentReviewId) throws SQLException {
		return agentReviewInternalDB.countTests(projectKey, agentReviewId);
	}

	@NullMarked
	public Map<AgentReviewTestMode, Integer> countTestsByMode(String projectKey, String agentReviewId)
			throws SQLException {
		return agentReviewInternalDB.countTestByModes(projectKey, agentReviewId);
	}

	public Flux<AgentReviewTest> streamTests(String projectKey, String agentReviewId, @Nullable List<String> testIds) {
		return agentReviewInternalDB.streamTests(projectKey, agentReviewId, testIds);
	}

	public Flux<AgentReviewTestOverview> streamTestOverviews(String projectKey, String agentReviewId)
			throws SQLException {
		return agentReviewInternalDB.streamTestOverviews(projectKey, agentReviewId);
	}

	public AgentReviewTest getTest(String projectKey, String testId) throws SQLException {
		return agentReviewInternalDB.getTest(projectKey, testId);
	}

	/**
	 * Never throws: a review that cannot be loaded, or one whose policy is null, yields
	 * DEFAULT_HITL_VALIDATION_POLICY, with a warning in the failure cases. It opens its own read
	 * transaction for the DAO lookup.
	 */
	private AgentReviewHitlValidationPolicy resolveReviewDefaultHitlPolicy(String projectKey, String agentReviewId) {
		try {
			try (Transaction ignored = transactionService.beginRead()) {
				AgentReviewHitlValidationPolicy policy = agentReviewsDAO.getMandatory(projectKey, agentReviewId).hitlValidationPolicy;
				return policy == null ? AgentReview.DEFAULT_HITL_VALIDATION_POLICY : policy;
			}
		} catch (IOException e) {
			logger.warn(String.format("Failed to load HITL policy for review %s.%s, defaulting to %s",
					projectKey, agentReviewId, AgentReview.DEFAULT_HITL_VALIDATION_POLICY), e);
			return AgentReview.DEFAULT_HITL_VALIDATION_POLICY;
		} catch (Exception e) {
			logger.warn(String.format("Failed to resolve HITL policy for review %s.%s, defaulting to %s",
					projectKey, agentReviewId, AgentReview.DEFAULT_HITL_VALIDATION_POLICY), e);
			return AgentReview.DEFAULT_HITL_VALIDATION_POLICY;
		}
	}

	/**
	 * The test's own policy wins; the review default is looked up only when it is null, which
	 * costs a read transaction. The caller's impersonated login is stored as creator, and an API
	 * key that impersonates no user is rejected.
	 */
	public AgentReviewTest createTest(AuthCtx user, AgentReviewTest test) throws SQLException {
		test.sanitize();
		var hitlValidationPolicy = test.hitlValidationPolicy;
		if (hitlValidationPolicy == null) {
			hitlValidationPolicy = resolveReviewDefaultHitlPolicy(test.projectKey, test.agentReviewId);
		}
		return agentReviewInternalDB.createTest(retrieveAndCheckUserLogin(user), test.projectKey, test.agentReviewId, test.query,
				test.referenceAnswer, test.expectations, hitlValidationPolicy, test.mode, test.conversationGuidance, test.maxTurns);
	}

	/**
	 * An empty list returns before any lookup. The review default is resolved at most once per
	 * batch and only if some test lacks a policy, using the first test's project and review for
	 * the whole batch. Example: three tests where one has a null policy cause exactly one lookup;
	 * three tests that all carry a policy cause none.
	 */
	public List<AgentReviewTest> createTests(AuthCtx user, List<AgentReviewTest> tests) throws SQLException {
		if (tests.isEmpty()) {
			return Collections.emptyList();
		}
		var defaultHitlValidationPolicy = AgentReview.DEFAULT_HITL_VALIDATION_POLICY;
		boolean requiresReviewDefault = false;
		for (var test : tests) {
			requiresReviewDefault |= test.hitlValidationPolicy == null;
			test.sanitize();
		}
		if (requiresReviewDefault) {
			var firstTest = tests.get(0);
			defaultHitlValidationPolicy = resolveReviewDefaultHitlPolicy(firstTest.projectKey, firstTest.agentReviewId);
		}
		return agentReviewInternalDB.createTests(retrieveAndCheckUserLogin(user), tests, defaultHitlValidationPolicy);
	}

	/**
	 * Loading the dataset and normalising the sampling happen inside compute, so an unsupported
	 * sampling method shows up as a failed future rather than an exception from this call.
	 */
	public FutureResponse<AgentReviewCreateTestsFromDatasetResult> createTestsFromDataset(AuthCtx user,
			String projectKey, String agentReviewId, DatasetLocUtils.DatasetLoc datasetLoc,
			AgentReviewCreateTestsFromDatasetRequest request) throws Exception {
		SimpleFutureThread<AgentReviewCreateTestsFromDatasetResult> futureThread = new SimpleFutureThread<>(user) {
			@Override
			public FuturePayload getPayload() {
				FuturePayload fp = FuturePayload.newSimple("agent_review_create_from_dataset",
						"Agent Review create tests from dataset");
				fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, agentReviewId, agentReviewId,
						ITaggingService.TaggableType.AGENT_REVIEW.name()));
				return fp;
			}

			@Override
			protected AgentReviewCreateTestsFromDatasetResult compute() throws Exception {
				logger.infoV("Loading tests from dataset %s into agent review %s.%s", datasetLoc.getFullName(), projectKey, agentReviewId);
				var defaultHitlValidationPolicy = resolveReviewDefaultHitlPolicy(projectKey, agentReviewId);
				Dataset dataset;
				try (Transaction ignored = transactionService.beginRead()) {
					dataset = datasetAccessService.getMandatory(datasetLoc.getProjectKey(), datasetLoc.getName());
				}
				// Worked examples with the default cap of 5000: HEAD_SEQUENTIAL with 8000 records
				// becomes 5000; with 0 or -1 it becomes 5000; with 1200 it stays 1200; FULL
				// becomes HEAD_SEQUENTIAL with 5000; any other method is rejected.
				int maxRows = DKUApp.getParams().getIntParam(TESTS_CREATE_FROM_DATASET_MAX_ROWS, DEFAULT_TESTS_CREATE_FROM_DATASET_MAX_ROWS);
				if (SamplingParam.SamplingMethod.HEAD_SEQUENTIAL.equals(request.samplingMethod)) {
					// Load up to the maximum number of rows if the sampling requested is below it, or the limit if it is above or is negative
					if (request.maxRecords > maxRows) {
						logger.infoV("Sampling requested to load tests is HEAD_SEQUENTIAL with max records %d, which is above the limit of %d. Only the first %d will be imported"
							, request.maxRecords, maxRows, maxRows);
						// The request object is changed in place, so the capped values are what
						// createTestsFromDataset receives.
						request.maxRecords = maxRows;
					} else if (request.maxRecords <= 0) {
						logger.infoV("Sampling requested to load tests is HEAD_SEQUENTIAL with negative or zero max records %d, which would load the full dataset. Only the first %d will be imported"
							, request.maxRecords, maxRows);
						request.maxRecords = maxRows;
					}
				} else if (SamplingParam.SamplingMethod.FULL.equals(request.samplingMethod)) {
					logger.infoV("Sampling requested to load tests is FULL, switching to HEAD_SEQUENTIAL with max records of %d to match the maximum permitted", maxRows);
					request.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
					request.maxRecords = maxRows;
				} else {
					// A null samplingMethod also lands here, because equals is called on the enum
					// constants rather than on the request value.
					throw new IllegalArgumentException("Unsupported sampling method: " + request.samplingMethod);
				}
				// The dataset was read in a transaction that is already closed, so this long
				// import runs without one attached. The caller's login is resolved only here, so a
				// key without a user fails inside the future.
				return agentReviewInternalDB.createTestsFromDataset(user, dataset, projectKey,
						agentReviewId, retrieveAndCheckUserLogin(user), request, defaultHitlValidationPolicy, 5);
			}
		};

		return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<AgentReviewCreateTestsFromDatasetResult>>() {
		});
	}

	/**
	 * Runs synchronously. The review id is the file's base name, for example "reviewA.json" gives
	 * "reviewA", and it is used only in log messages; the project comes from the argument. The
	 * file must contain a top-level JSON array of tests.
	 */
	public void importTestsFromJSON(AuthCtx user, File testFile, String projectKey) {
		String arId = FilenameUtils.getBaseName(testFile.getName());
		// Resolved before the try block, so a key that impersonates no user throws to the caller
		// instead of being logged and swallowed like read errors.
		String  userLogin = retrieveAndCheckUserLogin(user);
		logger.infoV("Reading tests of review %s", arId);
		var gson = new Gson();
		// The array is read lazily: each test is parsed only when createOrUpdateTestsFromJson
		// pulls it from the iterator, so the file is not first parsed into a list.
		try (var reader = new JsonReader(new InputStreamReader(new FileInputStream(testFile), StandardCharsets.UTF_8))) {
			reader.beginArray();

			// next deserialises exactly one array element with Gson from the shared streaming
			// reader. hasNext wraps IOException in RuntimeException because Iterator methods
			// cannot throw checked exceptions; the catch below handles both kinds.
			var testIterator = new Iterator<AgentReviewTest>() {

				@Override
				public boolean hasNext() {
					try {
						return reader.hasNext();
					} catch (IOException e) {
						throw new RuntimeException("Error reading JSON stream", e);
					}
				}

				@Override
				public AgentReviewTest next() {
					return gson.fromJson(reader, AgentReviewTest.class);
				}
			};
			agentReviewInternalDB.createOrUpdateTestsFromJson(userLogin, projectKey, testIterator);

			// JsonReader.endArray succeeds only once every element has been consumed, so an
			// iterator left unfinished makes it throw, and that error is logged like any other.
			reader.endArray();
		} catch (IOException | RuntimeException e) {
			logger.errorV(e, "Error with file %s. Will not import all the tests of agent review %s", testFile.getName(), arId);
		}
	}

	/**
	 * Output column names of exportTestsToDataset. Rows are filled by name through the column
	 * factory, so renaming a constant renames that column in exported datasets.
	 */
	static final String MODE_COL_NAME = "mode";
	static final String QUERY_COL_NAME = "query";
	static final String REFERENCE_ANSWER_COL_NAME = "reference_answer";
	static final String EXPECTATIONS_COL_NAME = "expectations";
	static final String HITL_VALIDATION_POLICY_COL_NAME = "hitl_validation_policy";
	static final String CONVERSATION_GUIDANCE_COL_NAME = "conversation_guidance";
	static final String MAX_TURNS_COL_NAME = "max_turns";

	/**
	 * Array order fixes the column order of the created or overwritten schema; every column is a
	 * string except max_turns, which is an INT.
	 */
	static final SchemaColumn[] EXPORTED_DATASET_COLUMNS = {
			new SchemaColumn(MODE_COL_NAME, Type.STRING),
			new SchemaColumn(QUERY_COL_NAME, Type.STRING),
			new SchemaColumn(REFERENCE_ANSWER_COL_NAME, Type.STRING),
			new SchemaColumn(EXPECTATIONS_COL_NAME, Type.STRING),
			new SchemaColumn(HITL_VALIDATION_POLICY_COL_NAME, Type.STRING),
			new SchemaColumn(CONVERSATION_GUIDANCE_COL_NAME, Type.STRING),
			new SchemaColumn(MAX_TURNS_COL_NAME, Type.INT)
	};

	/**
	 * Builds a fresh Schema on each call, so the caller that fixes up or assigns it never shares
	 * an instance with another export.
	 */
	private static @NonNull Schema getExportedDatasetSchema() {
		Schema schema = new Schema();
		schema.addColumns(List.of(EXPORTED_DATASET_COLUMNS));
		return schema;
	}

	/**
	 * Runs synchronously in one write transaction and requires WRITE_CONF on the destination
	 * project. With overwriteDestinationDataset the existing dataset keeps its settings and only
	 * its schema is replaced; otherwise a new managed dataset is created on the requested
	 * connection, and the commit records either change.
	 */
	private SerializedDataset initializeExportDestinationDataset(AuthCtx user, DatasetLocUtils.DatasetLoc datasetLoc,
			AgentReviewExportTestsToDatasetRequest params) throws Exception {
		Schema schema = getExportedDatasetSchema();
		SerializedDataset sds;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
			permissionsService.checkProjectPrivileges(user, datasetLoc.getProjectKey(), true, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// getMandatory makes overwrite mode fail when the dataset does not exist, and
			// partitioned datasets are refused because the export writes a single unpartitioned
			// output.
			if (params.overwriteDestinationDataset) {
				Dataset outputDataset = datasetAccessService.getMandatory(datasetLoc);
				if (outputDataset.getPartitioningSchema().isPartitioned()) {
					throw new Exception("It is not possible to use a partitioned dataset \"" + datasetLoc.getFullName()
							+ "\" as export output");
				}
				// Overwrite the schema of the existing dataset
				Dataset oldDataset = Dataset.fromSerialized(outputDataset.serialize());
				// The serialize and fromSerialized round trip gives a separate Dataset object to
				// carry the new schema, which copySchema then applies to the stored dataset before
				// it is saved.
				oldDataset.setSchema(schema);
				ManagedDatasetsHelper.copySchema(user, oldDataset.getSchema(), outputDataset);
				sds = outputDataset.serialize();
				datasetSaveService.save(datasetLoc, sds, user);
				t.commit("Update schema of " + outputDataset.getFullName() + " before filling it with export data");
			} else {
				// Create mode refuses a name that is already taken rather than overwriting it.
				if (datasetAccessService.getOrNull(datasetLoc) != null) {
					throw new Exception("Dataset \"" + datasetLoc.getFullName() + "\" already exists");
				}
				DSSConnection connection = connectionsDAO.getMandatoryConnection(user, params.destinationDatasetConnection);
				// The dataset type is the connection's main managed type, and the format is the
				// connection's default format option.
				String outputDatasetType = connection.getMainManagedDatasetType();
				Dataset outputDataset = new Dataset();
				outputDataset.setFullName(datasetLoc.getFullName());
				outputDataset.setType(outputDatasetType);

				ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings();
				specificSettings.formatOptionId = managedDatasetsCreationService.getDefaultFormatOption(connection);
				DatasetHandlerFactory.getMeta(outputDataset).fillManagedDatasetParams(outputDataset, connection,
						specificSettings);
				outputDataset.fixupSchemaPerDatasetConstraint(user, schema);
				outputDataset.setSchema(schema);
				sds = outputDataset.serialize();
				DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
				datasetSaveService.create(datasetLoc.getProjectKey(), sds, dsCtx, user);
				t.commit("Created dataset " + outputDataset.getFullName() + " from export");
			}
		}
		return sds;
	}

	/**
	 * The destination is prepared before the future starts, so permission, existence and
	 * partitioning errors reach the caller directly; only the row writing runs in the background
	 * thread.
	 */
	public FutureResponse<AgentReviewExportTestsToDatasetResult> exportTestsToDataset(AuthCtx user, String projectKey,
			String agentReviewId, DatasetLocUtils.DatasetLoc datasetLoc, AgentReviewExportTestsToDatasetRequest request)
			throws Exception {
		SerializedDataset targetDS = initializeExportDestinationDataset(user, datasetLoc, request);

		// result is filled by execute and handed back through getResult once the thread finishes.
		BaseProgressingWorkThread<AgentReviewExportTestsToDatasetResult> futureThread = new BaseProgressingWorkThread<>(
				(DSSAuthCtx) user) {
			AgentReviewExportTestsToDatasetResult result;

			@Override
			public FuturePayload getPayload() {
				FuturePayload fp = FuturePayload.newSimple("agent_review_export_to_dataset",
						"Agent Review export tests to dataset");
				fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, agentReviewId, agentReviewId,
						ITaggingService.TaggableType.AGENT_REVIEW.name()));
				return fp;
			}

			@Override
			public double getDangerosity() {
				return 0.0;
			}

			@Override
			public AgentReviewExportTestsToDatasetResult getResult() {
				return result;
			}

			public void execute() throws Exception {
				logger.infoV("Exporting tests of agent review %s.%s to dataset %s", projectKey, agentReviewId, datasetLoc.getFullName());
				result = new AgentReviewExportTestsToDatasetResult();
				// Sets the progress total: the number of requested ids, or the review's full test
				// count when testIds is null or empty. Example: 40 ids give a total of 40; no ids
				// on a review with 120 tests give 120.
				int testsCount = CollectionUtils.isEmpty(request.testIds) ? agentReviewInternalDB.countTests(projectKey, agentReviewId) : request.testIds.size();
				Dataset dataset;
				try (Transaction ignored = transactionService.beginRead()) {
					dataset = datasetAccessService.getMandatory(datasetLoc.getProjectKey(), datasetLoc.getName());
				}
				StreamRowFactory rf = new StreamRowFactory();
				StreamColumnFactory cf = new StreamColumnFactory(getExportedDatasetSchema());
				// The resources close in reverse order of declaration: progress state, test
				// stream, then writer. OVERWRITE replaces whatever rows the destination already
				// holds.
				try (DatasetWriter writingSession = DatasetWriter.build(user, dataset, "", Output.WriteMode.OVERWRITE, null, cf);
					 Stream<AgentReviewTest> testsStream = streamTests(projectKey, agentReviewId, request.testIds).toStream();
					 FutureProgress.AutocloseableFutureProgressState exportState = FutureProgress.pushAutoCloseableState("Exporting tests...", testsCount, FutureProgressState.StateUnit.NONE);
				) {
					try {
						var it = testsStream.iterator();
						while (it.hasNext()) {
							Row row = rf.row();
							AgentReviewTest test = it.next();
							// A null mode is exported as the default mode's name so the column is
							// never empty. maxTurns is written only when set, which leaves the INT
							// cell empty otherwise.
							row.put(cf.column(MODE_COL_NAME),  ((test.mode == null) ? AgentReviewTestMode.getDefault() : test.mode).name());
							row.put(cf.column(QUERY_COL_NAME), test.query);
							row.put(cf.column(REFERENCE_ANSWER_COL_NAME), test.referenceAnswer);
							row.put(cf.column(EXPECTATIONS_COL_NAME), test.expectations);
							row.put(cf.column(HITL_VALIDATION_POLICY_COL_NAME), test.hitlValidationPolicy.name());
							row.put(cf.column(CONVERSATION_GUIDANCE_COL_NAME), test.conversationGuidance);
							if (test.maxTurns != null) {
								row.put(cf.column(MAX_TURNS_COL_NAME), test.maxTurns);
							}
							writingSession.appendRow(row);
							FutureProgress.incrementState(1);
							// After every appended row, the destination is removed from
							// NeverBuiltComputablesCacheService, which is keyed by the dataset's
							// taggable reference.
							var ref = new TaggableObjectsService.TaggableObjectRef(targetDS);
							SpringUtils.getBean(NeverBuiltComputablesCacheService.class).remove(ref);
						}
						// The exported count comes from the writer's own row count rather than
						// from the progress total.
						result.exportedTestCount = writingSession.getWrittenRows();
					} catch (Exception e) {
						logger.errorV(e, "Error exporting tests to dataset");
						try {
							writingSession.cancel();
						} catch (Exception e2) {
							logger.error("Unable to cancel export", e2);
						}

						TaggableObjectsDeletionService.DeletionOptions options = new TaggableObjectsDeletionService.DeletionOptions();
						options.dropData = true;
						options.dropMetastoreTable = false;
						datasetDeletionService.clearDatasetForDeletion_NT(user, dataset, options);
						try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
							datasetDeletionService.performDeletion(dataset, null, user, false);
							t.commit("Deleted dataset " + dataset.getFullName() + " because export failed");
						}
						result.error = e.getLocalizedMessage();
					}
				}
			}
		};

		return futureService.runFuture(futureThread, 0,
				new TypeToken<FutureResponse<AgentReviewExportTestsToDatasetResult>>() {
				});
	}

	public void deleteTest(String projectKey, String testId) throws SQLException {
		agentReviewInternalDB.deleteTest(projectKey, testId);
	}

	public void deleteTests(String projectKey, List<String> testIds) throws SQLException {
		agentReviewInternalDB.deleteTests(projectKey, testIds);
	}

	/**
	 * Sanitises the test and records the caller's impersonated login with the update; a key
	 * without a user is rejected.
	 */
	public AgentReviewTest updateTest(AuthCtx user, AgentReviewTest test) throws SQLException {
		test.sanitize();
		return agentReviewInternalDB.updateTest(retrieveAndCheckUserLogin(user), test);
	}

	/**
	 * Resolves each distinct agent and creator once instead of once per result. Example: ten
	 * results created by two users against one agent trigger one agent lookup and one batched user
	 * lookup. Must run with no attached transaction.
	 */
	public List<AgentReviewResultOverview> listTestResultOverviewHistory_NT(AuthCtx authCtx, String projectKey,
			String testId) throws SQLException {
		TransactionContext.assertNoAttachedTransaction();
		List<AgentReviewResult> agentReviewResults = agentReviewInternalDB.listTestResultsHistory(projectKey, testId);
		Set<String> userLogins = new HashSet<>();
		Set<String> agentSmartIds = new HashSet<>();
		for (AgentReviewResult result : agentReviewResults) {
			userLogins.add(result.createdBy);
			agentSmartIds.add(result.agentSmartId);
		}
		Map<String, PublicUser> publicUsersCache = new HashMap<>();
		Map<String, String> agentNames = new HashMap<>();
		for (String agentSmartId : agentSmartIds) {
			// resolveAgentName never returns null and falls back to the smart id, so every
			// agentSmartId gets an entry here.
			agentNames.computeIfAbsent(agentSmartId, id -> resolveAgentName(authCtx, projectKey, id));
		}
		fillPublicUsersCache(userLogins, publicUsersCache);
		List<AgentReviewResultOverview> history = new ArrayList<>();
		for (AgentReviewResult result : agentReviewResults) {
			PublicUser publicUser = publicUsersCache.get(result.createdBy);
			// A creator whose profile could not be loaded gets a null display name rather than
			// failing the whole history.
			String createdByDisplayName = publicUser == null ? null : publicUser.displayName;
			String agentDisplayName = agentNames.get(result.agentSmartId);
			history.add(new AgentReviewResultOverview(result.id, result.runId, result.creationTimestamp,
					result.agentSmartId, result.agentVersion, result.createdBy, result.status, createdByDisplayName,
					agentDisplayName));
		}
		return history;
	}

	/**
	 * Like the overview history, but returns full results with display names filled in for
	 * creators, trait override authors and human review authors. The user lookup uses
	 * retrieveOrBeginRead, so it works with or without an attached transaction.
	 */
	public List<AgentReviewResult> listTestFullResultHistory(String projectKey, String testId) throws SQLException {
		List<AgentReviewResult> results = agentReviewInternalDB.listTestResultsHistory(projectKey, testId);

		Map<String, String> userDisplayNameCache = new ConcurrentHashMap<>();

		Set<String> usersToResolve = new HashSet<>();
		for (AgentReviewResult result : results) {
			collectLogins(result, usersToResolve, userDisplayNameCache);
		}

		getUserDisplayNames(usersToResolve, userDisplayNameCache);

		for (AgentReviewResult result : results) {
			fillDisplayNames(result, userDisplayNameCache);
		}

		return results;
	}

	public int countRuns(String projectKey, String agentReviewId) throws SQLException {
		return agentReviewInternalDB.countRuns(projectKey, agentReviewId);
	}

	public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId) throws SQLException {
		// Get all runs (both completed and running)
		List<AgentReviewRun> runs = agentReviewInternalDB.listRuns(projectKey, agentReviewId, 0,
				EnumSet.allOf(AgentReviewRunState.class));

		// Resolve displayName
		Map<String, String> userDisplayNameCache = new ConcurrentHashMap<>();

		// Runs with no creator are left out of the lookup and keep a null display name.
		Set<String> allLogins = runs.stream().map(run -> run.createdBy).filter(Objects::nonNull)
				.collect(Collectors.toSet());

		getUserDisplayNames(allLogins, userDisplayNameCache);

		runs.forEach(run -> {
			if (run.createdBy != null) {
				run.createdByDisplayName = userDisplayNameCache.get(run.createdBy);
			}
		});

		return runs;
	}

	public AgentReviewRun getRun(String projectKey, String agentReviewId, String runId) throws SQLException {
		return agentReviewInternalDB.getRun(projectKey, agentReviewId, runId);
	}

	/**
	 * Returns null when no finished run precedes runId; otherwise it returns the same enriched
	 * item that getRunHistoryItem_NT builds for that earlier run.
	 */
	public @Nullable AgentReviewRunHistoryItem getPreviousRunHistoryItem_NT(AuthCtx authCtx, String projectKey, String agentReviewId, String runId) throws SQLException, ExecutionException {
		TransactionContext.assertNoAttachedTransaction();
		AgentReviewRun previousFinishedRun = agentReviewInternalDB.getPreviousFinishedRunBefore(
				projectKey, agentReviewId, runId);

		if (previousFinishedRun == null) {
			return null;
		}

		return getRunHistoryItem_NT(authCtx, previousFinishedRun);
	}

	/**
	 * Builds one summary per run across every state, then resolves agent names and user profiles
	 * in batches. A run whose summary cannot be computed is logged and left out instead of failing
	 * the list.
	 */
	public List<AgentReviewRunHistoryItem> listRunHistory_NT(AuthCtx authCtx, String projectKey, String agentReviewId) throws SQLException {
		TransactionContext.assertNoAttachedTransaction();
		Set<String> userLogins = new HashSet<>();
		Set<String> agentSmartIds = new HashSet<>();

		List<AgentReviewRunHistoryItem> history = new ArrayList<>();
		for (AgentReviewRun run : agentReviewInternalDB.listRuns(projectKey, agentReviewId, 0, EnumSet.allOf(AgentReviewRunState.class))) {
			try {
				var historyItem = getRunHistoryItemCopyWithoutUpdatableFields(run);
				history.add(historyItem);
				agentSmartIds.add(run.agentSmartId);
				// Both reviewer logins and the run creator are collected so that one batched
				// lookup covers all of them.
				userLogins.addAll(historyItem.reviewedByLogins);
				userLogins.add(run.createdBy);
			} catch (ExecutionException e) {
				logger.warn("Error computing run history item for run %s of project %s".formatted(run.id, run.projectKey), e);
			}
		}
		Map<String, PublicUser> publicUsersCache = new HashMap<>();
		Map<String, String> agentNames = new HashMap<>();
		for (String agentSmartId : agentSmartIds) {
			agentNames.computeIfAbsent(agentSmartId, id -> resolveAgentName(authCtx, projectKey, id));
		}
		fillPublicUsersCache(userLogins, publicUsersCache);
		for (AgentReviewRunHistoryItem historyItem : history) {
			historyItem.agentName = agentNames.get(historyItem.run.agentSmartId);
			// Reviewer logins without a loaded profile are dropped from reviewedBy, while
			// reviewedByLogins still lists them.
			historyItem.reviewedBy = historyItem.reviewedByLogins.stream().map(publicUsersCache::get)
					.filter(Objects::nonNull).collect(Collectors.toSet());
			historyItem.runBy = publicUsersCache.get(historyItem.run.createdBy);
		}
		return history;
	}

	/**
	 * Returns plain summaries with no agent names or user profiles. excludeRunning removes only
	 * RUNNING from the requested states, and limit is passed straight to listRuns.
	 */
	public List<AgentReviewRunHistoryItem> listRunsRecentHistory_NT(String projectKey, String agentReviewId, long limit, boolean excludeRunning) throws SQLException {
		TransactionContext.assertNoAttachedTransaction();

		List<AgentReviewRunHistoryItem> history = new ArrayList<>();
		EnumSet<AgentReviewRunState>  states = EnumSet.allOf(AgentReviewRunState.class);
		if (excludeRunning) {
			states.remove(AgentReviewRunState.RUNNING);
		}
		for (AgentReviewRun run : agentReviewInternalDB.listRuns(projectKey, agentReviewId, limit, states)) {
			try {
				var historyItem = getRunHistoryItemCopyWithoutUpdatableFields(run);
				history.add(historyItem);
			} catch (ExecutionException e) {
				logger.warn("Error computing run history item for run %s of project %s".formatted(run.id, run.projectKey), e);
			}
		}
		return history;
	}

	/**
	 * Enriches a single run's summary; the agent name and profiles are resolved inside one read
	 * transaction that this method opens, which is why none may be attached beforehand.
	 */
	public AgentReviewRunHistoryItem getRunHistoryItem_NT(AuthCtx authCtx, AgentReviewRun run) throws ExecutionException {
		TransactionContext.assertNoAttachedTransaction();
		var historyItem = getRunHistoryItemCopyWithoutUpdatableFields(run);

		Set<String> userLogins = new HashSet<>(historyItem.reviewedByLogins);
		userLogins.add(run.createdBy);
		Map<String, PublicUser> publicUsersCache = new HashMap<>();
		try (Transaction ignored = transactionService.beginRead()) {
			historyItem.agentName = resolveAgentName(authCtx, run.projectKey, run.agentSmartId);
			fillPublicUsersCache(userLogins, publicUsersCache);
		}
		historyItem.reviewedBy = historyItem.reviewedByLogins.stream().map(publicUsersCache::get)
				.filter(Objects::nonNull).collect(Collectors.toSet());
		historyItem.runBy = publicUsersCache.get(historyItem.run.createdBy);

		return historyItem;
	}

	/**
	 * Returns the agent's display name, checking that the caller may read and use the saved model.
	 * On a security or IO failure it returns the raw smart id, so callers always get a usable
	 * label; other exceptions propagate. retrieveOrBeginRead reuses an attached transaction when
	 * there is one.
	 */
	private String resolveAgentName(AuthCtx authCtx, String projectKey, String agentSmartId) {
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentSmartId).resolved();
			projectsService.failIfNoSavedModelReadUseAccess(authCtx, loc, projectKey);
			SavedModel sm = savedModelsCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
			return getAgentDisplayName(projectKey, sm);
		} catch (DKUSecurityException e) {
			logger.trace("User does not have access to agent " + agentSmartId);
		} catch (IOException e) {
			logger.warn("Error retrieving the agent with id '%s'".formatted(agentSmartId), e);
		}
		return agentSmartId;
	}

	/**
	 * Adds profiles keyed by login for every valid login that resolves. Invalid logins are
	 * filtered first, an empty set returns without opening a transaction, null entries are
	 * skipped, and any lookup error is only logged, leaving the map partly filled.
	 */
	private void fillPublicUsersCache(@NonNull Set<String> userLogins, @NonNull Map<String, PublicUser> publicUsersCache) {
		Set<String> validUserLogins = userLogins.stream().filter(usersService::isValidLogin).collect(Collectors.toSet());
		if (validUserLogins.isEmpty()) {
			return;
		}
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			List<@Nullable PublicUser> publicUsers = usersService.getPublicUsers(validUserLogins);
			for (PublicUser user : publicUsers) {
				if (user != null) {
					publicUsersCache.put(user.login, user);
				}
			}
		} catch (Exception e) {
			logger.warn("Error retrieving user profiles", e);
		}
	}

	/**
	 * Guava runs the loader only on a cache miss, and a checked SQLException from it arrives
	 * wrapped in ExecutionException. Callers receive what partialCopy returns, and they set the
	 * caller-dependent fields such as agent name and users on that object, not on the cached
	 * entry.
	 */
	private AgentReviewRunHistoryItem getRunHistoryItemCopyWithoutUpdatableFields(AgentReviewRun run) throws ExecutionException {
		return runHistoryCache.get(new AgentReviewRunIdentifier(run.projectKey, run.agentReviewId, run.id), () -> {
					logger.info("History item for run %s of agent review %s in project %s is not in cache. Computing it now".formatted(run.id, run.agentReviewId, run.projectKey));
					return computeRunHistoryItem(run);
				})
				.partialCopy();
	}

	/**
	 * For a finished run, streams every result and tallies it. Example: results PASS, PASS, FAIL,
	 * CONFLICT give nbTest 4, nbPass 2, nbFail 1 and nbConflict 1; a status outside the listed
	 * cases only raises nbTest. blockLast subscribes and waits until the stream completes.
	 */
	private AgentReviewRunHistoryItem computeRunHistoryItem(AgentReviewRun run) throws SQLException {
		AgentReviewRunHistoryItem ret = new AgentReviewRunHistoryItem(run);

		// A RUNNING run gets a summary with zero counts and no reviewers, and that summary stays
		// cached until it is invalidated or expires.
		if (!AgentReviewRunState.RUNNING.equals(run.status)) {
			streamResults(run.projectKey, run.agentReviewId, run.id).doOnNext(result -> {
				ret.nbTest++;
				switch (result.status) {
					case PASS -> ret.nbPass++;
					case FAIL -> ret.nbFail++;
					case CONFLICT -> ret.nbConflict++;
					case SKIPPED -> ret.nbSkipped++;
					case EMPTY -> ret.nbEmpty++;
				}
				// Reviewers include human review authors and trait override authors, merged into
				// one set so that a person who did both is counted once.
				ret.reviewedByLogins
						.addAll(result.humanReviews.stream().map(humanReview -> humanReview.createdBy).collect(Collectors.toSet()));
				ret.reviewedByLogins
						.addAll(result.traitOverridesPerTraitId.values().stream().flatMap(Collection::stream)
								.map(traitOverride -> traitOverride.createdBy)
								.collect(Collectors.toSet()));
			}).blockLast();
		}

		return ret;
	}

	/**
	 * Starts a new run over the same test ids as runID under newRunName. The review configuration
	 * is read again by performRun_NT, and the creator defaults to the caller.
	 */
	public AgentReviewRun rerun_NT(AuthCtx authCtx, String projectKey, String agentReviewId, boolean wait,
			boolean alwaysUseActiveVersionOfAgent, String runID, String newRunName) throws Exception {
		List<String> testIds = agentReviewInternalDB.getTestIdsForRun(projectKey, agentReviewId, runID);
		return performRun_NT(authCtx, projectKey, agentReviewId, testIds, wait, alwaysUseActiveVersionOfAgent,
				newRunName, null);
	}

	/**
	 * Starts an ephemeral quick run of a single ad-hoc test, after checking the agent review license.
	 */
	public FutureResponse<AgentReviewRawExecutionResult> performQuickRun_NT(AuthCtx authCtx, String projectKey, AgentReviewTest test)
			throws Exception {

		// The license check comes before any lookup, so an unlicensed caller fails before any data
		// is read.
		licenseEnforcementService.checkAgentReviewLicenseAllowed(authCtx);

		AgentReview agentReview;
		SavedModel agent;
		// Review and agent are loaded in one read transaction, and every failure is rethrown as
		// IllegalArgumentException; access denial gets its own message while other agent errors
		// reuse the not-found message.
		try (Transaction ignored = transactionService.beginRead()) {
			try {
				agentReview = agentReviewsDAO.getMandatory(projectKey, test.agentReviewId);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"Cannot find agent review %s of project %s".formatted(test.agentReviewId, projectKey), e);
			}
			try {
				AnyLoc loc = AnyLoc.resolveSmart(agentReview.projectKey, agentReview.agentSmartId).resolved();
				projectsService.failIfNoSavedModelReadUseAccess(authCtx, loc, projectKey);
				agent = savedModelsCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
			} catch (DKUSecurityException e) {
				throw new IllegalArgumentException("Error accessing agent %s reviewed by agent review %s of project %s".formatted(agentReview.agentSmartId, test.agentReviewId, projectKey), e);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"Cannot find agent review %s of project %s".formatted(test.agentReviewId, projectKey), e);
			}
		}

		// The test is sanitised only after the access checks have passed. The plan built next
		// holds LLM clients and must be closed by whoever owns it.
		test.sanitize();

		DSSAuthCtx dssAuthCtx = (DSSAuthCtx) authCtx;
		AgentReviewTestRunPlan runPlan = AgentReviewTestRunPlan.createQuickRunIfValid(authCtx, projectKey, agentReview, test, agent,
				agentReviewLLMClientManagerFactory);
		// Until the worker has been submitted, this method owns runPlan and closes it in finally.
		// After startLocalFuture succeeds, the worker owns it, so the plan is not closed here.
		boolean ownershipTransferredToWorker = false;
		try {
			// A random UUID makes each quick run's history key unique, so concurrent quick runs
			// never overwrite each other's future entry.
			String quickRunHistoryKey = "agent-review-quick-run-%s".formatted(UUID.randomUUID());
			FutureHistoryService.HistoryFutureThread<AgentReviewRawExecutionResult> worker = agentReviewRunWorkerFactory.createQuickRunWorker(dssAuthCtx, runPlan,
					quickRunHistoryKey);
			FutureResponse<AgentReviewRawExecutionResult> futureResponse = futureHistoryService
					.startLocalFuture(quickRunHistoryKey, worker);
			ownershipTransferredToWorker = true;
			return futureResponse;
		} finally {
			if (!ownershipTransferredToWorker) {
				try {
					runPlan.close();
				} catch (Exception e) {
					logger.warn("Failed to close LLMClientManager after quick run submission failure", e);
				}
			}
		}
	}

	/**
	 * Order matters: license check, load review and agent with an access check, resolve test ids,
	 * build the plan, write the preparation log and create trait definitions, then submit the
	 * worker. With wait set, it blocks until the run's final response and returns that result;
	 * otherwise it returns the run at once.
	 */
	public AgentReviewRun performRun_NT(AuthCtx authCtx, String projectKey, String agentReviewId,
			@Nullable List<String> testIds, boolean wait, boolean alwaysUseActiveVersionOfAgent, @Nullable String runName, @Nullable String createdBy)
			throws Exception {
		licenseEnforcementService.checkAgentReviewLicenseAllowed(authCtx);

		AgentReview agentReview;
		SavedModel agent;
		try (Transaction ignored = transactionService.beginRead()) {
			try {
				agentReview = agentReviewsDAO.getMandatory(projectKey, agentReviewId);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"Cannot find agent review %s of project %s".formatted(agentReviewId, projectKey), e);
			}
			AnyLoc loc = AnyLoc.resolveSmart(agentReview.projectKey, agentReview.agentSmartId).resolved();
			projectsService.failIfNoSavedModelReadUseAccess(authCtx, loc, projectKey);
			agent = savedModelsCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
		}

		DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
		// Test id resolution writes its notes into logTailBuilder, which collects every
		// preparation message for the run log tail.
		AgentReviewResolvedTestIds resolvedTestIds = AgentReviewResolvedTestIds.resolve(projectKey, agentReview, testIds,
				agentReviewInternalDB, logTailBuilder);
		// A blank createdBy falls back to the caller's impersonated login, which must exist or
		// this call throws.
		AgentReviewRunPlan runPlan = AgentReviewRunPlan.createIfValid((DSSAuthCtx) authCtx, projectKey, agentReview,
				agent, StringUtils.isBlank(createdBy) ? this.retrieveAndCheckUserLogin(authCtx) : createdBy, resolvedTestIds,
				alwaysUseActiveVersionOfAgent, runName, agentReviewInternalDB,
				projectsJGitService, agentReviewLLMClientManagerFactory, logTailBuilder);
		AgentReviewRun run = runPlan.agentReviewRun();

		// DKUtils.appendCurrentThreadLogsToLogFile copies this thread's log lines into the run's
		// run.log while the block runs. The helper returns null when the appender cannot be set
		// up, and try-with-resources accepts a null resource and skips closing it.
		try (AutoClosableAppenderWrapper ignored = appendCurrentThreadLogsToLogFile(run)) {
			try {
				String startingRun = String.format("Preparing execution of run %s of agent review %s.%s", run.id, run.projectKey, run.agentReviewId);
				logger.info(startingRun);
				logTailBuilder.appendLine(startingRun);

				String reviewProjectInfo = "Project '%s' last commit id : '%s'".formatted(projectKey, run.reviewProjectLastCommitId);
				logger.info(reviewProjectInfo);
				logTailBuilder.appendLine(reviewProjectInfo);

				String agentProjectInfo = "The review is performed with agent '%s' on version '%s'".formatted(agentReview.agentSmartId, runPlan.agentInlineVersion().versionId);
				logger.info(agentProjectInfo);
				logTailBuilder.appendLine(agentProjectInfo);

				if (!projectKey.equals(agent.projectKey)) {
					String agentProjectLastCommitInfo = "Project '%s' last commit id : '%s'".formatted(agent.projectKey, run.agentProjectLastCommitId);
					logger.info(agentProjectLastCommitInfo);
					logTailBuilder.appendLine(agentProjectLastCommitInfo);
				}

				// Stale ids and multi-run tests that lack a helper LLM id are not errors here;
				// they are logged as skipped and the run goes ahead with the rest.
				if (!runPlan.resolvedTestIds().staleIds().isEmpty()) {
					String skippedTestsMsg = "The following test ids do not belong to agent review %s.%s or no longer exist and will be skipped: %s".formatted(projectKey,
							agentReviewId, String.join(", ", runPlan.resolvedTestIds().staleIds()));
					logger.warn(skippedTestsMsg);
					logTailBuilder.appendLine(skippedTestsMsg);
				}

				if (!runPlan.resolvedTestIds().nonRunnableMultiRun().isEmpty()) {
					String skippedMultiRunTestsMsg = "The following test ids require an helper llm id to be set and will be skipped: %s".formatted(
							String.join(", ", runPlan.resolvedTestIds().nonRunnableMultiRun()));
					logger.warn(skippedMultiRunTestsMsg);
					logTailBuilder.appendLine(skippedMultiRunTestsMsg);
				}
				String initMsg = "Initializing LLM clients and verifying configuration...";
				logger.debug(initMsg);
				logTailBuilder.appendLine(initMsg);
				String traitsMsg = "Initializing traits definition...";
				logger.debug(traitsMsg);
				logTailBuilder.appendLine(traitsMsg);
				// Trait definitions are stored per run before execution starts, so later changes
				// to the review's enabled traits do not alter this run.
				agentReviewInternalDB.createTraitDefinitions(projectKey, agentReviewId, run.id, agentReview.getEnabledTraits());
				String readyMsg = "Initialization complete. Starting tests execution.";
				logger.debug(readyMsg);
				logTailBuilder.appendLine(readyMsg);
			} catch (Exception e) {
				String errorMsg = "Initialization error for agent '%s': %s".formatted(agentReview.agentSmartId, e.getMessage());
				logger.error(errorMsg);
				logTailBuilder.appendLine(errorMsg);
				runPlan.close();
				agentReviewInternalDB.failRun(projectKey, agentReviewId, run.id,
						"Initialization error: " + e.getMessage());
				throw e;
			}
		}
		// The worker receives the log appender factory for its own thread and the cache invalidate
		// method for this run's history entry.
		FutureHistoryService.HistoryFutureThread<AgentReviewRun> worker = agentReviewRunWorkerFactory.createRunWorker((DSSAuthCtx) authCtx,
				runPlan, this::appendCurrentThreadLogsToLogFile, runHistoryCache::invalidate);
		// Same ownership rule as quick runs: runPlan is closed here only when startLocalFuture did
		// not succeed.
		boolean jobSubmittedSuccessfully = false;
		try {
			futureHistoryService.startLocalFuture(run.getFutureHistoryKey(), worker);
			jobSubmittedSuccessfully = true;
			if (wait) {
				FutureResponse<AgentReviewRun> futureResponse = futureHistoryService.waitForFinalResponse(run.getFutureHistoryKey());
				return futureResponse.result;
			}
			return run;
		} finally {
			if (!jobSubmittedSuccessfully) {
				try {
					runPlan.close();
				} catch (Exception e) {
					logger.warn("Failed to close LLMClientManager after run submission failure", e);
				}
			}
		}
	}

	/**
	 * A blank name is rejected before any write. The cached history item is invalidated because it
	 * carries the run and its name, then the renamed run is read back.
	 */
	public AgentReviewRun renameRun(String projectKey, String agentReviewId, String runId, String newName)
			throws SQLException {
		if (StringUtils.isBlank(newName)) {
			throw new IllegalArgumentException("Run name cannot be empty.");
		}

		agentReviewInternalDB.updateRunName(projectKey, agentReviewId, runId, newName);
		runHistoryCache.invalidate(new AgentReviewRunIdentifier(projectKey, agentReviewId, runId));
		return agentReviewInternalDB.getRun(projectKey, agentReviewId, runId);
	}

	/**
	 * An unknown run raises IllegalArgumentException. A finished or missing future is left alone.
	 * The returned run is the state read before the abort was requested, so its status is not
	 * refreshed.
	 */
	public AgentReviewRun abortRun(AuthCtx user, String projectKey, String agentReviewId, String runId)
			throws SQLException {
		AgentReviewRun run = agentReviewInternalDB.getRun(projectKey, agentReviewId, runId);
		if (run != null) {
			FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(run.getFutureHistoryKey());
			if (item != null && !item.finished()) {
				futureHistoryService.abort(item, user);
			}
			return run;
		} else {
			throw new IllegalArgumentException(
					String.format("Cannot find run %s of agent review %s.%s ", runId, projectKey, agentReviewId));
		}
	}

	/**
	 * Accepts only a future whose payload action is "agent-review-quick-run" with exactly one
	 * AGENT_REVIEW target that has a project key; anything else is reported as not found or
	 * invalid. Write permission and license on that project are checked in a read transaction
	 * before aborting.
	 */
	public void abortQuickRun(AuthCtx user, String futureHistoryKey) throws DKUSecurityException {
		TransactionContext.assertNoAttachedTransaction();
		FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(futureHistoryKey);
		FuturePayload payload = item != null && item.lastResponse != null ? item.lastResponse.payload : null;
		if (payload == null || !"agent-review-quick-run".equals(payload.action) || payload.targets.size() != 1) {
			throw new IllegalArgumentException("Agent Review quick run not found");
		}

		FuturePayload.FuturePayloadTarget target = payload.targets.get(0);
		if (!ITaggingService.TaggableType.AGENT_REVIEW.name().equals(target.objectType)
				|| StringUtils.isBlank(target.projectKey)) {
			throw new IllegalArgumentException("Invalid Agent Review quick run target");
		}

		try (Transaction ignored = transactionService.beginRead()) {
			checkAgentReviewWritePermission(user, target.projectKey);
		}

		futureHistoryService.abort(item, user);
	}

	public void deleteRun(String projectKey, String agentReviewId, String runId) throws SQLException {
		deleteRuns(projectKey, agentReviewId, Collections.singletonList(runId));
	}

	/**
	 * A null or empty list returns at once. Cleanup of future history, cache entries and log
	 * folders runs only for the runs the internal DB reports as deleted, so ids it did not delete
	 * are skipped.
	 */
	public void deleteRuns(String projectKey, String agentReviewId, List<String> runIds) throws SQLException {
		if (CollectionUtils.isEmpty(runIds)) {
			return;
		}
		List<AgentReviewRun> deletedRuns = agentReviewInternalDB.deleteRuns(projectKey, agentReviewId, runIds);

		for (AgentReviewRun run : deletedRuns) {
			futureHistoryService.removeExactMatch(run.getFutureHistoryKey());
			runHistoryCache.invalidate(new AgentReviewRunIdentifier(projectKey, agentReviewId, run.id));
			deleteLogsDir(projectKey, agentReviewId, run.id);
		}
	}

	public List<AgentReviewTraitOverride> listTraitOverrides(String projectKey, String resultId) throws SQLException {
		return agentReviewInternalDB.listTraitOverrides(projectKey, resultId);
	}

	public AgentReviewTraitOverride getTraitOverride(String projectKey, String traitOverrideId) throws SQLException {
		return agentReviewInternalDB.getTraitOverride(projectKey, traitOverrideId);
	}

	/**
	 * The run's history entry is invalidated because its reviewer logins include override authors.
	 * When resolveDisplayNames is set, the name of traitOverride.createdBy is filled in and is
	 * null if the profile cannot be loaded.
	 */
	public AgentReviewTraitOverride createTraitOverride(AuthCtx user, AgentReviewTraitOverride traitOverride,
			boolean resolveDisplayNames) throws SQLException {
		agentReviewInternalDB.createTraitOverride(retrieveAndCheckUserLogin(user), traitOverride);
		runHistoryCache.invalidate(new AgentReviewRunIdentifier(traitOverride.projectKey, traitOverride.agentReviewId, traitOverride.runId));
		if (resolveDisplayNames) {
			traitOverride.createdByDisplayName = resolveDisplayName(traitOverride.createdBy);
		}
		return traitOverride;
	}

	/**
	 * The run is located from the deleted override returned by the DB, and the refreshed parent
	 * result comes back through getResult, which throws if that result no longer exists.
	 */
	public AgentReviewResult deleteTraitOverride(AuthCtx user, String projectKey, String traitOverrideId)
			throws SQLException {
		AgentReviewTraitOverride traitOverride = agentReviewInternalDB.deleteTraitOverride(retrieveAndCheckUserLogin(user), projectKey,
				traitOverrideId);
		runHistoryCache.invalidate(new AgentReviewRunIdentifier(traitOverride.projectKey, traitOverride.agentReviewId, traitOverride.runId));
		return getResult(projectKey, traitOverride.resultId);
	}

	/**
	 * Same cache and display-name handling as createTraitOverride, applied to the object returned
	 * by the update.
	 */
	public AgentReviewTraitOverride updateTraitOverride(AuthCtx user, AgentReviewTraitOverride traitOverride,
			boolean resolveDisplayNames) throws SQLException {
		AgentReviewTraitOverride updatedTraitOverride = agentReviewInternalDB.updateTraitOverride(retrieveAndCheckUserLogin(user), traitOverride);
		runHistoryCache.invalidate(new AgentReviewRunIdentifier(updatedTraitOverride.projectKey, updatedTraitOverride.agentReviewId, updatedTraitOverride.runId));
		if (resolveDisplayNames) {
			updatedTraitOverride.createdByDisplayName = resolveDisplayName(updatedTraitOverride.createdBy);
		}
		return updatedTraitOverride;
	}

	public List<AgentReviewHumanReview> listHumanReviews(String projectKey, String resultId) throws SQLException {
		return agentReviewInternalDB.listHumanReviews(projectKey, resultId);
	}

	public AgentReviewHumanReview getHumanReview(String projectKey, String humanReviewId) throws SQLException {
		return agentReviewInternalDB.getHumanReview(projectKey, humanReviewId);
	}

	/**
	 * Human review authors are counted in the run's reviewer set, so the run's cache entry is
	 * invalidated after the insert.
	 */
	public AgentReviewHumanReview createHumanReview(AuthCtx user, AgentReviewHumanReview humanReview, boolean resolveDisplayNames)
			throws SQLException {
		agentReviewInternalDB.createHumanReview(retrieveAndCheckUserLogin(user), humanReview);
		runHistoryCache.invalidate(new AgentReviewRunIdentifier(humanReview.projectKey, humanReview.agentReviewId, humanReview.runId));
		if (resolveDisplayNames) {
			humanReview.createdByDisplayName = resolveDisplayName(humanReview.createdBy);
		}
		return humanReview;
	}

	/**
	 * Like deleteTraitOverride: invalidate the run's entry, then return the refreshed parent
	 * result.
	 */
	public AgentReviewResult deleteHumanReview(AuthCtx user, String projectKey, String humanReviewId)
			throws SQLException {
		AgentReviewHumanReview humanReview = agentReviewInternalDB.deleteHumanReview(retrieveAndCheckUserLogin(user), projectKey,
				humanReviewId);
		runHistoryCache.invalidate(new AgentReviewRunIdentifier(projectKey, humanReview.agentReviewId, humanReview.runId));
		return getResult(projectKey, humanReview.resultId);
	}

	/**
	 * The cache key is taken from the updated review returned by the DB rather than from the
	 * argument.
	 */
	public AgentReviewHumanReview updateHumanReview(AuthCtx user, AgentReviewHumanReview humanReview, boolean resolveDisplayNames)
			throws SQLException {
		AgentReviewHumanReview updatedReview = agentReviewInternalDB.updateHumanReview(
				retrieveAndCheckUserLogin(user), humanReview);
		runHistoryCache.invalidate(new AgentReviewRunIdentifier(updatedReview.projectKey, updatedReview.agentReviewId, updatedReview.runId));
		if (resolveDisplayNames) {
			updatedReview.createdByDisplayName = resolveDisplayName(updatedReview.createdBy);
		}
		return updatedReview;
	}

	/**
	 * Returns null for a null login, a missing profile or any lookup failure; it never throws.
	 */
	private String resolveDisplayName(String login) {
		if (login == null)
			return null;
		try {
			try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
				PublicUser publicUser = usersService.getPublicUser(login);
				return publicUser != null ? publicUser.displayName : null;
			}
		} catch (Exception e) {
			logger.warnV(e, "Error retrieving user profile for %s", login);
			return null;
		}
	}

	/**
	 * The returned Flux is lazy. Its display-name map is shared by every element, so each login is
	 * looked up only once; logins without a display name are never stored, so they are queried
	 * again each time they appear.
	 */
	public Flux<AgentReviewResult> streamResults(String projectKey, String agentReviewId, String runId) throws SQLException {
		Map<String, String> userDisplayNameCache = new ConcurrentHashMap<>();

		return agentReviewInternalDB.streamRunResultsFullInfo(projectKey, agentReviewId, runId).map(result -> {
			Set<String> usersToResolve = new HashSet<>();
			collectLogins(result, usersToResolve, userDisplayNameCache);
			getUserDisplayNames(usersToResolve, userDisplayNameCache);
			fillDisplayNames(result, userDisplayNameCache);
			return result;
		});
	}

	/**
	 * Uses the nbRuns most recent non-running runs. Blank run ids are dropped, and when no run
	 * remains an empty Flux is returned without querying the heatmap.
	 */
	public Flux<AgentReviewHeatmapRow> streamHeatmap(String projectKey, String agentReviewId, long nbRuns)
			throws SQLException {
		List<String> latestRunIds = listRunsRecentHistory_NT(projectKey, agentReviewId, nbRuns, true).stream()
				.map(rhi -> rhi.run.id).filter(StringUtils::isNotBlank).toList();
		if (latestRunIds.isEmpty()) {
			return Flux.empty();
		}
		return agentReviewInternalDB.streamHeatmap(projectKey, agentReviewId, latestRunIds);
	}

	/**
	 * Throws IllegalArgumentException for an unknown result id, and otherwise fills the display
	 * names of the creator, override authors and human review authors before returning.
	 */
	public @NonNull AgentReviewResult getResult(String projectKey, String resultId) throws SQLException {
		AgentReviewResult result = agentReviewInternalDB.getFullResult(projectKey, resultId);
		if (result == null) {
			throw new IllegalArgumentException(
					"Result with id %s does not exist in project %s".formatted(resultId, projectKey));
		}

		Map<String, String> userDisplayNameCache = new ConcurrentHashMap<>();
		Set<String> usersToResolve = new HashSet<>();
		collectLogins(result, usersToResolve, userDisplayNameCache);
		getUserDisplayNames(usersToResolve, userDisplayNameCache);
		fillDisplayNames(result, userDisplayNameCache);

		return result;
	}

	public List<AgentReviewTrait> listTraitsForRun(String projectKey, String agentReviewId, String runId)
			throws SQLException {
		return agentReviewInternalDB.listTraitDefinitions(projectKey, agentReviewId, runId);
	}

	/**
	 * Asks the review's helper LLM (or the default evaluation LLM) to extract expectations
	 * from a query and its answer and/or trajectory.
	 */
	public String extractExpectationsFromAnswerAndTrajectory(AuthCtx authCtx, String projectKey, String agentReviewId, AgentReviewTestMode mode,
			String query, String answer, String trajectory) throws Exception {
		// The review's helper LLM is preferred, and the general default evaluation LLM is used
		// only when that is blank; with neither configured the call fails. Audit, interaction log
		// and operational metrics are emitted before the ok check, so failed completions are
		// recorded as well.
		licenseEnforcementService.checkAgentReviewLicenseAllowed(authCtx);

		String llmId;
		try (Transaction t = transactionService.beginRead()) {
			AgentReview agentReview;
			agentReview = agentReviewsDAO.getMandatory(projectKey, agentReviewId);
			llmId = agentReview.helperLLMId;
		}

		// The general settings are read after the read transaction has closed, so a review without
		// a helper LLM id falls back to the platform-wide default.
		if (StringUtils.isBlank(llmId)) {
			llmId = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.defaultEvalLLMCompletionModelId;
		}
		if (StringUtils.isBlank(llmId)) {
			throw new IllegalArgumentException("No default evaluation LLM configured.");
		}

		EnrichedLLMStructuredRef enrichedRef = SpringUtils.getBean(LLMRefEnricherService.class)
				.getEnrichedLLMRef(llmId, authCtx, projectKey);
		GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils
				.getConnectionAndLLMLevelSettings(authCtx, projectKey, enrichedRef);
		try (LLMMeshClient llmClient = LLMMeshClientFactory
				.get(authCtx, projectKey, enrichedRef, guardrailsPipelineSettings, null, 1)) {
			// SINGLE_TURN uses the answer and trajectory prompt; every other mode uses the
			// trajectory-only prompt, and the answer argument is then ignored.
			String prompt = mode == AgentReviewTestMode.SINGLE_TURN ? getExtractExpectationFromAnswerAndTrajectoryPrompt(query, answer, trajectory)
					: getExtractExpectationTrajectoryPrompt(query, trajectory);

			LLMClient.SingleCompletionQuery llmQuery = new LLMClient.SingleCompletionQuery();
			llmQuery.messages.add(new LLMClient.ChatMessage("user", prompt));
			LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
			LLMClient.SimpleCompletionResponseOrError response = llmClient
					.completeQueries(List.of(llmQuery), settings).get(0);
			LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, llmClient.getEnrichedRef(),
					llmClient.getConnection(), llmQuery, response);
			LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey,
					llmClient.getEnrichedRef(), llmQuery, response);
			AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, llmClient.getEnrichedRef(), response);

			if (!response.ok) {
				throw new Exception("LLM completion failed: " + response.errorMessage);
			}
			return response.text;
		}
	}

	/**
	 * Fills the placeholders in the order query, answer, trajectory. A null argument becomes the
	 * text "null", which the prompt's empty-or-null trajectory rule is written to cover.
	 */
	private String getExtractExpectationFromAnswerAndTrajectoryPrompt(String query, String answer, String trajectory) {
		return """
                    You are an expert at defining expectations for AI agent outputs.
                    Your task is to extract a concise list of at most five expectations in total, including at least one expectation about the answer of the query and at least one expectation about the execution trajectory.
                    These expectations will be used to verify the reliability of future agent runs.
                    
                    The expectations must satisfy the following criteria:
                    - Divide your expectations in two sections and you must use the following labels: 'Answer Expectations' and 'Trajectory Expectations'.
                    - Answer expectations : Each expected element must be present in the answer, either explicitly or through clear paraphrase. Do not judge factual correctness or answer quality beyond checking alignment with the Expectations. Stay concise.
                    - Trajectory expectations: Formalize concisely the tool usage, sequence, or key parameters.
                    - Trajectory Requirement: If the provided Trajectory is empty or null, you must include exactly one expectation under Trajectory Expectations stating that no "tool calls" should be made.
                    - No expected element may be missing.
                    
                    
                    Query:
                    %s
                    
                    Answer:
                    %s
                    
                    Trajectory:
                    %s
                    
                    Provide the expectations as a bulleted list starting with a simple dash without any introduction or conclusion text.""".formatted(query, answer, trajectory);
	}

	/**
	 * Fills query then trajectory. The prompt asks for one to five expectations with at least one
	 * about the response, and any answer passed to the caller is not included.
	 */
	private String getExtractExpectationTrajectoryPrompt(String query, String trajectory) {
		return """
				You are an expert at defining expectations for AI agent outputs.
				Your task is to extract one to five expectations about the execution trajectory and the assistant response.
				These expectations will be used to verify the reliability of future agent runs.

				The expectations must satisfy the following criteria:
				- Use the trajectory as the source of truth for the assistant response.
				- Formalize concisely the tool usage, sequence, or key parameters.
				- If the provided trajectory is empty or null, you must include exactly one expectation stating that no "tool calls" should be made.
				- Include at least one expectation about the assistant response.
				- Assistant response expectations must be semantic, not exact: describe the meaning, intent, or key facts that must appear, rather than requiring an identical sentence.
				- Do not use exact string equality for the assistant response; the same intent must still satisfy the expectation if phrased differently.
				- No expected element may be missing.

				Query:
				%s

				Trajectory:
				%s

				Provide the expectations as a bulleted list starting with a simple dash without any introduction or conclusion text.""".formatted(query, trajectory);
	}

	/**
	 * Async wrapper that always asks for SINGLE_TURN expectations, so the answer is always part of
	 * the prompt.
	 */
	public FutureResponse<String> performExtractExpectationsFromAnswerAndTrajectory_NT(AuthCtx authCtx, String projectKey, String agentReviewId, String query, String answer, String trajectory)
			throws Exception {
		return futureService.runFuture(new SimpleFutureThread<String>(authCtx, "agent-review-expectations") {
			@Override
			public FuturePayload getPayload() {
				FuturePayload fp = FuturePayload.newSimple("agent-review-expectations", "Generate expectations");
				fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, agentReviewId, agentReviewId,
						ITaggingService.TaggableType.AGENT_REVIEW.name()));
				return fp;
			}

			@Override
			protected String compute() throws Exception {
				return extractExpectationsFromAnswerAndTrajectory(authCtx, projectKey, agentReviewId, AgentReviewTestMode.SINGLE_TURN, query, answer, trajectory);
			}
		}, 0, new TypeToken<FutureResponse<String>>() {
		});
	}

	public int countDistinctContributors(String projectKey, String agentReviewId) throws SQLException {
		return agentReviewInternalDB.countDistinctContributors(projectKey, agentReviewId);
	}

	/**
	 * Rejects an auth context that impersonates no user, such as an API key without a user,
	 * instead of storing a blank creator login.
	 */
	private @NonNull String retrieveAndCheckUserLogin(AuthCtx authCtx) {
		String userLogin = authCtx.getDSSUserForImpersonation();
		if (StringUtils.isBlank(userLogin)) {
			throw new IllegalArgumentException("The provided API key does not impersonate a DSS user.");
		}
		return userLogin;
	}

	/**
	 * Creates the run's log folder and attaches a log appender for the current thread. Failing to
	 * create the folder is only logged; failing to attach returns null, which callers'
	 * try-with-resources handle.
	 */
	private AutoClosableAppenderWrapper appendCurrentThreadLogsToLogFile(@NonNull AgentReviewRun run) {
		File logsDir = getLogsDir(run.projectKey, run.agentReviewId, run.id);
		try {
			DKUFileUtils.mkdirs(logsDir);
		} catch (IOException e) {
			logger.errorV("Error creating log directory %s for agent review %s in project %s", logsDir, run.agentReviewId, run.projectKey);
		}
		File logFile = getLogFile(run.projectKey, run.agentReviewId, run.id, "run.log");
		try {
			return DKUtils.appendCurrentThreadLogsToLogFile(logFile);
		} catch (Exception e) {
			logger.errorV(e, "Error setting saving of log of agent review run %s in file %s", run.id, logFile.getAbsolutePath());
			return null;
		}
	}

	private File getLogsDir(@NonNull String projectKey, @NonNull String agentReviewId, @NonNull String runId) {
		// Builds DIP_HOME/run/agent-review/<project>/<review>/<run>; for example project P, review
		// R and run X give DIP_HOME/run/agent-review/P/R/X.
		return DKUFileUtils.getWithin(new File(System.getenv("DIP_HOME"), "run"), new String[]{"agent-review", projectKey, agentReviewId, runId});
	}

	/**
	 * Missing folders are ignored, and a failed delete is logged without throwing, so deleteRuns
	 * still processes the remaining runs.
	 */
	private void deleteLogsDir(@NonNull String projectKey, @NonNull String agentReviewId, @NonNull String runId) {
		File logsDir = getLogsDir(projectKey, agentReviewId, runId);
		if (logsDir.isDirectory()) {
			try {
				DKUFileUtils.deleteDirectory(logsDir);
			} catch (IOException e) {
				logger.error(String.format("Failed to delete run logs folder: %s", logsDir.getAbsolutePath()), e);
			}
		}
	}

	private File getLogFile(@NonNull String projectKey, @NonNull String agentReviewId, @NonNull String runId, @NonNull String logFileName) {
		File logsDir = getLogsDir(projectKey, agentReviewId, runId);
		return DKUFileUtils.getWithin(logsDir, new String[]{logFileName});
	}

	/**
	 * Passes 500 to smartTailFile for an existing regular file; otherwise it returns an empty
	 * SmartLogTail instead of throwing.
	 */
	public SmartLogTail getLog(@NonNull String projectKey, @NonNull String agentReviewId, @NonNull String runId, @NonNull String logFileName) throws IOException {
		File logFile = getLogFile(projectKey, agentReviewId, runId, logFileName);
		if (logFile.exists() && logFile.isFile()) {
			return DKUtils.smartTailFile(logFile, 500);
		}
		return new SmartLogTail();
	}

	/**
	 * Lists every file under the run's folder recursively, with descriptors relative to that
	 * folder, and returns an empty list when the folder does not exist.
	 */
	public List<LogsService.LogDesc> listLogs(@NonNull String projectKey, @NonNull String agentReviewId,
								  @NonNull String runId) throws IOException {
		List<LogsService.LogDesc> logs = Lists.newArrayList();
		File logsDir = getLogsDir(projectKey, agentReviewId, runId);
		if (logsDir.exists() && logsDir.isDirectory()) {
			for (File logFile : DKUFileUtils.recursiveListFiles(logsDir)) {
				logs.add(new LogsService.LogDesc(logFile, logsDir));
			}
		}
		return logs;
	}

	/**
	 * Streams one log gzip-compressed into os, and throws IOException when the named file is
	 * missing or is not a regular file.
	 */
	public void streamLog(final OutputStream os, @NonNull String projectKey, @NonNull String agentReviewId,
						  @NonNull String runId, @NonNull String logName) throws Exception {
		File logFile = getLogFile(projectKey, agentReviewId, runId, logName);
		if (logFile.exists() && logFile.isFile()) {
			logger.debug("Start compressed stream for " + logFile.getAbsolutePath());
			DKUtils.streamFileAsGzip(logFile, os);
		} else {
			throw new IOException("Log file " + logName + " doesn't exist");
		}
	}

	/**
	 * Collects log files first, then writes them into one zip on os. A listing failure is only
	 * logged, so the zip may be empty. Entry names come from LogDesc, relative to the run's
	 * folder.
	 */
	public void getAllLogsZip(final OutputStream os, @NonNull String projectKey, @NonNull String agentReviewId, @NonNull String runId) throws Exception {
		File logsDir = getLogsDir(projectKey, agentReviewId, runId);
		List<Path> logFiles = new ArrayList<>();
		try {
			if (logsDir.exists() && logsDir.isDirectory()) {
				EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
				// The walk follows symbolic links and descends at most five levels below the run's
				// folder.
				Files.walkFileTree(logsDir.toPath(), opts, 5, new LogsService.LogFilesVisitor(logFiles));
			}
		} catch (IOException e) {
			logger.warn("Listing log files failed", e);
		}
		logger.info("Start compressed stream of all logs for run " + runId + " of agent review " + agentReviewId + " in project " + projectKey);
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(os)) {
			for (Path path : logFiles) {
				logger.info("Adding " + path.toString());
				File file = path.toFile();
				LogsService.LogDesc desc = new LogsService.LogDesc(file, logsDir);
				ZipArchiveEntry ae = zos.createArchiveEntry(file, desc.name);
				zos.putArchiveEntry(ae);
				try (FileInputStream is = new FileInputStream(file)) {
					IOUtils.copy(is, zos);
				}
				zos.closeArchiveEntry();
			}
		}
	}

	/**
	 * Requires WRITE_CONF on the project and a license that allows agent review; the first failing
	 * check throws.
	 */
	public void checkAgentReviewWritePermission(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
		permissionsService.checkProjectPrivileges(authCtx, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		licenseEnforcementService.checkAgentReviewAllowed(authCtx);
	}

	/**
	 * Looks up only logins that are non-null, valid and not already cached, in one batch. Users
	 * with no display name are not cached, and failures are logged, leaving the cache as it was.
	 */
	private void getUserDisplayNames(Collection<String> logins, Map<String, String> cache) {
		Set<String> usersToResolve = logins.stream()
				.filter(login -> login != null && usersService.isValidLogin(login) && !cache.containsKey(login))
				.collect(Collectors.toSet());
		if (!usersToResolve.isEmpty()) {
			try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
				List<PublicUser> users = usersService.getPublicUsers(usersToResolve);
				for (PublicUser user : users) {
					if (user != null && user.displayName != null) {
						cache.put(user.login, user.displayName);
					}
				}
			} catch (Exception e) {
				logger.warn("Error retrieving user profiles", e);
			}
		}
	}

	/**
	 * Collects the creator, trait override authors and human review authors not yet cached; it is
	 * paired with fillDisplayNames, which reads the same three places.
	 */
	private void collectLogins(AgentReviewResult result, Set<String> usersToResolve, Map<String, String> cache) {
		if (result.createdBy != null && !cache.containsKey(result.createdBy)) {
			usersToResolve.add(result.createdBy);
		}
		if (result.traitOverridesPerTraitId != null) {
			result.traitOverridesPerTraitId.values().forEach(traitOverrides -> {
				traitOverrides.forEach(override -> {
					if (override.createdBy != null && !cache.containsKey(override.createdBy)) {
						usersToResolve.add(override.createdBy);
					}
				});
			});
		}
		if (result.humanReviews != null) {
			result.humanReviews.forEach(humanReview -> {
				if (humanReview.createdBy != null && !cache.containsKey(humanReview.createdBy)) {
					usersToResolve.add(humanReview.createdBy);
				}
			});
		}
	}

	/**
	 * Logins missing from the cache get a null display name; null collections are skipped.
	 */
	private void fillDisplayNames(AgentReviewResult result, Map<String, String> cache) {
		if (result.createdBy != null) {
			result.createdByDisplayName = cache.get(result.createdBy);
		}
		if (result.traitOverridesPerTraitId != null) {
			result.traitOverridesPerTraitId.values().forEach(traitOverrides -> {
				traitOverrides.forEach(override -> {
					if (override.createdBy != null) {
						override.createdByDisplayName = cache.get(override.createdBy);
					}
				});
			});
		}
		if (result.humanReviews != null) {
			result.humanReviews.forEach(humanReview -> {
				if (humanReview.createdBy != null) {
					humanReview.createdByDisplayName = cache.get(humanReview.createdBy);
				}
			});
		}
	}

	/**
	 * Sets a display name on each list item and disambiguates duplicates. Lookup errors are logged
	 * and treated like unknown agents, which show as "<id> (not found)".
	 */
	public void enrichAgentReviewsWithAgentNames(String projectKey, List<AgentReview.AgentReviewListItem> items) {
		Set<String> agentIds = items.stream().map(i -> i.agentId).collect(Collectors.toSet());

		Map<String, SavedModel> models = new HashMap<>();
		Map<String, String> agentSmartIds = new HashMap<>();
		try (var t = transactionService.beginRead()) {
			for (String agentId : agentIds) {
				try {
					AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentId);
					SavedModel sm = savedModelsCRUDService.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
					if (sm != null) {
						models.put(agentId, sm);
						agentSmartIds.put(agentId, loc.getSmartName(projectKey));
					}
				} catch (Exception e) {
					logger.warn("Unable to retrieve agent name for id " + agentId, e);
				}
			}
		}

		// Counts display names per distinct agent id, so several items pointing to the same agent
		// count once. Example: two different agents both shown as "Helper" each become "Helper
		// (<smart name>)", while a unique name stays bare.
		Map<String, Integer> nameCounts = new HashMap<>();
		for (var sm : models.values()) {
			nameCounts.merge(getAgentDisplayName(projectKey, sm), 1, Integer::sum);
		}

		for (var item : items) {
			SavedModel sm = models.get(item.agentId);
			if (sm != null) {
				String agentDisplayName = getAgentDisplayName(projectKey, sm);
				if (nameCounts.get(agentDisplayName) > 1) {
					item.agentDisplayName = agentDisplayName + " (" + agentSmartIds.get(item.agentId) + ")";
				} else {
					item.agentDisplayName = agentDisplayName;
				}
			} else {
				item.agentDisplayName = item.agentId + " (not found)";
			}
		}
	}

	/**
	 * A blank model name falls back to the model id, and a model from another project gets that
	 * project as prefix. Example: context "A", model in "B" with a blank name and id "xyz" gives
	 * "B.xyz".
	 */
	private String getAgentDisplayName(String contextProjectKey, SavedModel sm) {
		String name = StringUtils.defaultIfBlank(sm.name, sm.id);
		if (Objects.equals(contextProjectKey, sm.projectKey)) {
			return name;
		}
		return "%s.%s".formatted(sm.projectKey, name);
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.service");

	/**
	 * Same as the eight-argument form, with no createdBy.
	 */
	public AgentReviewRun performRun_NT(AuthCtx authCtx, String projectKey, String agentReviewId, @Nullable List<String> testIds, boolean wait, boolean alwaysUseActiveVersionOfAgent, @Nullable String runName) throws Exception {
		return performRun_NT(authCtx, projectKey, agentReviewId, testIds, wait, alwaysUseActiveVersionOfAgent, runName, null);
	}
}
