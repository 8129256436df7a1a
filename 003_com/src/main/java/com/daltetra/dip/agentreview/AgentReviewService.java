/*
 * Coordinates agent reviews: the tests stored for a review, runs that send each test query to an
 * agent and have LLM judges score the answers against enabled traits, and the human reviews, trait
 * overrides, logs and history views built on top of them. Stored data is read and written through
 * agentReviewInternalDB, while review and agent configuration is read from DAOs inside
 * transactionService transactions. Long operations (copy, dataset import and export, quick run,
 * full run) are wrapped in futures submitted to futureService, so callers get a job handle and the
 * work happens on another thread. A shared runHistoryCache holds per-run summaries; every method
 * that changes a run's results, name, overrides or human reviews invalidates that run's entry so
 * the summaries are recomputed on the next read.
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
import com.daltetra.dip.license.LicenseRestrictionException;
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
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.threads.BaseProgressingWorkThread;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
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
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewService {

    /**
     * Name of the application parameter that caps how many dataset rows are turned into tests;
     * createTestsFromDataset reads it on every import, so a changed value applies to the next
     * import without a restart.
     */
    public static final String TESTS_CREATE_FROM_DATASET_MAX_ROWS = "dku.agentReview.tests.createFromDataset.maxRows";
    public static final int DEFAULT_TESTS_CREATE_FROM_DATASET_MAX_ROWS = 5000;

    /**
     * Name of the application parameter giving the idle expiry of runHistoryCache entries; unlike
     * the max-rows parameter it is read only once, in the constructor, so a change needs a new
     * service instance.
     */
    public static final String RUN_HISTORY_CACHE_EXPIRATION_MINUTES = "dku.agentReview.runHistory.cache.expirationMinutes";
    public static final int DEFAULT_RUN_HISTORY_CACHE_EXPIRATION_MINUTES = 60;

    /**
     * Upper bound on cached run summaries; once reached, the Guava cache evicts entries, which are
     * then recomputed from stored results on the next access.
     */
    private static final int RUN_HISTORY_CACHE_MAX_SIZE = 10_000;

    private final AgentReviewInternalDB agentReviewInternalDB;
    private final AgentReviewCRUDService agentReviewCRUDService;
    private final SavedModelsCRUDService savedModelsCRUDService;
    private final TransactionService transactionService;
    private final AgentReviewsDAO agentReviewsDAO;
    private final FutureService futureService;
    private final UsersService usersService;
    private final DatasetAccessService datasetAccessService;
    private final ProjectsService projectsService;
    private final PermissionsService permissionsService;
    private final DatasetSaveService datasetSaveService;
    private final ConnectionsDAO connectionsDAO;
    private final ManagedDatasetsCreationService managedDatasetsCreationService;
    private final DatasetDeletionService datasetDeletionService;
    private final FutureHistoryService futureHistoryService;
    private final ProjectsJGitService projectsJGitService;
    private final LicenseEnforcementService licenseEnforcementService;
    private final AuditTrailService auditTrailService;
    private final LLMInteractionLoggingService llmInteractionLoggingService;

    /**
     * Per-run summary cache keyed by project, review and run id. Entries are counts and reviewer
     * logins computed by computeRunHistoryItem; readers go through
     * getRunHistoryItemCopyWithoutUpdatableFields so the cached instance is not the one handed
     * back. Every write that affects results, overrides, human reviews or the run name invalidates
     * the matching key.
     */
    private final Cache<AgentReviewRunIdentifier, AgentReviewRunHistoryItem> runHistoryCache;

    /**
     * Column names of the dataset used both when exporting tests and, by agentReviewInternalDB,
     * presumably when importing them; EXPORTED_DATASET_COLUMNS and the row filling in
     * exportTestsToDataset must stay in step with these four names.
     */
    static final String QUERY_COL_NAME = "query";
    static final String REFERENCE_ANSWER_COL_NAME = "reference_answer";
    static final String EXPECTATIONS_COL_NAME = "expectations";
    static final String HITL_VALIDATION_POLICY_COL_NAME = "hitl_validation_policy";

    public AgentReviewService(AgentReviewInternalDB agentReviewInternalDB,
                              AgentReviewCRUDService agentReviewCRUDService,
                              SavedModelsCRUDService savedModelsCRUDService,
                              TransactionService transactionService,
                              AgentReviewsDAO agentReviewsDAO,
                              FutureService futureService,
                              UsersService usersService,
                              DatasetAccessService datasetAccessService,
                              ProjectsService projectsService,
                              PermissionsService permissionsService,
                              DatasetSaveService datasetSaveService,
                              ConnectionsDAO connectionsDAO,
                              ManagedDatasetsCreationService managedDatasetsCreationService,
                              DatasetDeletionService datasetDeletionService,
                              FutureHistoryService futureHistoryService,
                              LicenseEnforcementService licenseEnforcementService,
                              AuditTrailService auditTrailService,
                              ProjectsJGitService projectsJGitService,
                              LLMInteractionLoggingService llmInteractionLoggingService) {
        this.agentReviewInternalDB = agentReviewInternalDB;
        this.agentReviewCRUDService = agentReviewCRUDService;
        this.savedModelsCRUDService = savedModelsCRUDService;
        this.transactionService = transactionService;
        this.agentReviewsDAO = agentReviewsDAO;
        this.futureService = futureService;
        this.usersService = usersService;
        this.datasetAccessService = datasetAccessService;
        this.projectsService = projectsService;
        this.permissionsService = permissionsService;
        this.datasetSaveService = datasetSaveService;
        this.connectionsDAO = connectionsDAO;
        this.managedDatasetsCreationService = managedDatasetsCreationService;
        this.datasetDeletionService = datasetDeletionService;
        this.futureHistoryService = futureHistoryService;
        this.licenseEnforcementService = licenseEnforcementService;
        this.auditTrailService = auditTrailService;
        this.projectsJGitService = projectsJGitService;
        this.llmInteractionLoggingService = llmInteractionLoggingService;
        // The expiry is resolved once here; with the default of 60, a summary not read for an hour
        // is dropped and recomputed on the next history request.
        int runHistoryCacheExpirationInMinutes = DKUApp.getParams().getIntParam(RUN_HISTORY_CACHE_EXPIRATION_MINUTES,
            DEFAULT_RUN_HISTORY_CACHE_EXPIRATION_MINUTES);
        // Entries expire after access rather than after write, so a frequently viewed run keeps
        // its summary until an invalidate call or size eviction removes it.
        runHistoryCache = CacheBuilder.newBuilder()
            .maximumSize(RUN_HISTORY_CACHE_MAX_SIZE)
            .expireAfterAccess(Duration.ofMinutes(runHistoryCacheExpirationInMinutes))
            .build();
    }

    public FutureResponse<AgentReview> copyAgentReview(final AuthCtx user, final String projectKey, final String sourceAgentReviewId,
                                                       final String newName, final boolean includeResults,
                                                       @Nullable final String commitMessage) throws Exception {
        // The copy runs as a future with a zero value passed next to the payload type; the caller
        // receives the future response, and the copied review object becomes the future's result
        // once compute returns.
        return futureService.runFuture(new SimpleFutureThread<AgentReview>(user) {
            @Override
            protected AgentReview compute() throws Exception {
                // The configuration copy is committed in its own write transaction before any data
                // is copied, so the new review exists (with its new id) even if the data copy
                // later fails, which is why the cleanup below is needed.
                AgentReview savedCopiedAgentReview;
                // Write the metadata of the future copied review
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                    savedCopiedAgentReview = agentReviewCRUDService.copyAgentReviewConfiguration(user, projectKey, sourceAgentReviewId, newName);
                    // Commit !
                    if (StringUtils.isNotBlank(commitMessage)) {
                        t.commit(commitMessage);
                    } else {
                        t.commit("Copied agent review " + projectKey + "." + sourceAgentReviewId + " into " + newName + " (id: " + savedCopiedAgentReview.id + ")");
                    }
                }
                // Copy data outside of the transaction
                // On failure, clean up the orphan review: internal data first, then the config only if the data was cleared.
                try {
                    // Data copy happens after the transaction is closed; includeResults is passed
                    // through so the internal DB decides whether runs and results come along with
                    // the tests.
                    agentReviewInternalDB.copyAgentReviewData(projectKey, sourceAgentReviewId, savedCopiedAgentReview.id, includeResults);
                    return savedCopiedAgentReview;
                } catch (Exception copyException) {
                    logger.warn("Failed to copy internal data for copied agent review %s.%s (id: %s), attempting cleanup."
                        .formatted(projectKey, sourceAgentReviewId, savedCopiedAgentReview.id), copyException);
                    // Cleanup order matters: internal DB rows are cleared first, and only when
                    // that succeeds is the configuration deleted, so a review object is never
                    // removed while its rows remain in the internal DB.
                    boolean internalDataCleared = false;
                    try {
                        agentReviewCRUDService.clearAgentReviewForDeletion(projectKey, savedCopiedAgentReview.id);
                        internalDataCleared = true;
                    } catch (Exception clearException) {
                        // Cleanup failures are attached as suppressed exceptions to the original
                        // copy failure, so the caller sees the copy error while the cleanup errors
                        // stay available in the stack trace.
                        copyException.addSuppressed(clearException);
                        logger.warn(("Failed to clear internal DB data for copied agent review %s.%s (id: %s); "
                                + "skipping config deletion.").formatted(projectKey, sourceAgentReviewId, savedCopiedAgentReview.id),
                            clearException);
                    }
                    if (!internalDataCleared) {
                        // Internal DB rows are still there: keep the workflow object
                        throw copyException;
                    }
                    // Deletion of the orphan configuration uses a fresh write transaction and an
                    // empty set as the last argument; if this fails the failure is added as
                    // suppressed and the original copy exception is still thrown.
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                        agentReviewCRUDService.delete(user, projectKey, savedCopiedAgentReview.id, Collections.emptySet());
                        t.commit("Cleaned up failed agent review copy " + projectKey + "." + sourceAgentReviewId
                            + " (id: " + savedCopiedAgentReview.id + ")");
                    } catch (Exception deleteException) {
                        copyException.addSuppressed(deleteException);
                        logger.warn("Failed to delete copied agent review %s.%s after copy failure".formatted(projectKey, savedCopiedAgentReview.id),
                            deleteException);
                    }
                    throw copyException;
                }
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("agent_review_copy", "Agent Review copy"); // NO_I18N
                fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, sourceAgentReviewId, sourceAgentReviewId, ITaggingService.TaggableType.AGENT_REVIEW.name()));
                return fp;
            }

        }, 0L, new TypeToken<FutureResponse<AgentReview>>() {
        });
    }

    /**
     * Thin delegates to the internal DB follow; they add no checks of their own, so permission and
     * existence checks must be done by callers.
     */
    public int countTests(String projectKey, String agentReviewId) throws SQLException {
        return agentReviewInternalDB.countTests(projectKey, agentReviewId);
    }

    /**
     * A null testIds list is passed through unchanged; exportTestsToDataset relies on this to
     * stream either a selection or, when its request holds no ids, presumably the whole review.
     */
    public Flux<AgentReviewTest> streamTests(String projectKey, String agentReviewId, @Nullable List<String> testIds) {
        return agentReviewInternalDB.streamTests(projectKey, agentReviewId, testIds);
    }

    public Flux<AgentReviewTestOverview> streamTestOverviews(String projectKey, String agentReviewId) throws SQLException {
        return agentReviewInternalDB.streamTestOverviews(projectKey, agentReviewId);
    }

    public AgentReviewTest getTest(String projectKey, String testId) throws SQLException {
        return agentReviewInternalDB.getTest(projectKey, testId);
    }

    /**
     * Returns the review's configured HITL validation policy, falling back to
     * AgentReview.DEFAULT_HITL_VALIDATION_POLICY when the review has none or cannot be read. Any
     * exception, including a missing review, is logged and turned into the default, so callers
     * creating tests never fail on policy resolution.
     */
    private AgentReviewHitlValidationPolicy resolveReviewDefaultHitlPolicy(String projectKey, String agentReviewId) {
        try {
            // A read transaction is opened here, so this helper must not be called while a write
            // transaction of another kind is required to stay the only one attached; callers in
            // this class invoke it outside transactions.
            try (Transaction ignored = transactionService.beginRead()) {
                AgentReviewHitlValidationPolicy policy = agentReviewsDAO.getMandatory(projectKey, agentReviewId).hitlValidationPolicy;
                return policy == null ? AgentReview.DEFAULT_HITL_VALIDATION_POLICY : policy;
            }
        } catch (IOException e) {
            logger.warn(String.format("Failed to load HITL policy for review %s.%s, defaulting to %s", projectKey, agentReviewId,
                AgentReview.DEFAULT_HITL_VALIDATION_POLICY), e);
            return AgentReview.DEFAULT_HITL_VALIDATION_POLICY;
        } catch (Exception e) {
            logger.warn(String.format("Failed to resolve HITL policy for review %s.%s, defaulting to %s", projectKey, agentReviewId,
                AgentReview.DEFAULT_HITL_VALIDATION_POLICY), e);
            return AgentReview.DEFAULT_HITL_VALIDATION_POLICY;
        }
    }

    /**
     * The review-level policy is looked up only when the test carries none; an explicit policy on
     * the test is stored as is.
     */
    public AgentReviewTest createTest(AuthCtx user, AgentReviewTest test) throws SQLException {
        // If no policy is specified, apply the policy defined on the review
        AgentReviewHitlValidationPolicy hitlValidationPolicy = test.hitlValidationPolicy;
        if (hitlValidationPolicy == null) {
            hitlValidationPolicy = resolveReviewDefaultHitlPolicy(test.projectKey, test.agentReviewId);
        }
        // The creator recorded for the test is the impersonated DSS user; an API key without such
        // a user fails in retrieveAndCheckUserLogin before anything is written.
        return agentReviewInternalDB.createTest(retrieveAndCheckUserLogin(user), test.projectKey, test.agentReviewId, test.query, test.referenceAnswer, test.expectations, hitlValidationPolicy);
    }

    /**
     * Empty input returns immediately, which also keeps tests.get(0) below from being reached on
     * an empty list.
     */
    public List<AgentReviewTest> createTests(AuthCtx user, List<AgentReviewTest> tests) throws SQLException {
        if (tests.isEmpty()) {
            return Collections.emptyList();
        }
        AgentReviewHitlValidationPolicy defaultHitlValidationPolicy = AgentReview.DEFAULT_HITL_VALIDATION_POLICY;
        // The review default is resolved at most once for the batch and only if some test lacks a
        // policy; it is read from the first test's project and review and handed to the internal
        // DB as the default for every test without one. For example, three tests with policies
        // ACCEPT, null, null cause one lookup and the two null ones get the review's policy.
        boolean requiresReviewDefault = tests.stream().anyMatch(test -> test.hitlValidationPolicy == null);
        if (requiresReviewDefault) {
            AgentReviewTest firstTest = tests.get(0);
            defaultHitlValidationPolicy = resolveReviewDefaultHitlPolicy(firstTest.projectKey, firstTest.agentReviewId);
        }
        return agentReviewInternalDB.createTests(retrieveAndCheckUserLogin(user), tests, defaultHitlValidationPolicy);
    }

    public FutureResponse<AgentReviewCreateTestsFromDatasetResult> createTestsFromDataset(AuthCtx user, String projectKey, String agentReviewId, DatasetLocUtils.DatasetLoc datasetLoc, AgentReviewCreateTestsFromDatasetRequest request) throws Exception {
        SimpleFutureThread<AgentReviewCreateTestsFromDatasetResult> futureThread = new SimpleFutureThread<>(user) {
            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("agent_review_create_from_dataset", "Agent Review create tests from dataset"); // NO_I18N
                fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, agentReviewId, agentReviewId, ITaggingService.TaggableType.AGENT_REVIEW.name()));
                return fp;
            }
            @Override
            protected AgentReviewCreateTestsFromDatasetResult compute() throws Exception {
                logger.infoV("Loading tests from dataset %s into agent review %s.%s", datasetLoc.getFullName(), projectKey, agentReviewId);
                // The default policy is read before the dataset so that tests without a policy
                // column value can inherit the review's setting inside createTestsFromDataset.
                AgentReviewHitlValidationPolicy defaultHitlValidationPolicy = resolveReviewDefaultHitlPolicy(projectKey, agentReviewId);
                Dataset dataset;
                try (Transaction ignored = transactionService.beginRead()) {
                    dataset = datasetAccessService.getMandatory(datasetLoc.getProjectKey(), datasetLoc.getName());
                }
                // Only two sampling methods are accepted and both end up as HEAD_SEQUENTIAL capped
                // at maxRows. With the default cap of 5000: a request for 8000 records becomes
                // 5000, a request for 0 or -3 becomes 5000, 300 stays 300, and FULL becomes
                // HEAD_SEQUENTIAL with 5000. Any other method throws, which fails the future.
                int maxRows = DKUApp.getParams().getIntParam(TESTS_CREATE_FROM_DATASET_MAX_ROWS, DEFAULT_TESTS_CREATE_FROM_DATASET_MAX_ROWS);
                if (SamplingParam.SamplingMethod.HEAD_SEQUENTIAL.equals(request.samplingMethod)) {
                    if (request.maxRecords > maxRows) {
                        logger.infoV(
                            "Sampling requested to load tests is HEAD_SEQUENTIAL with max records %d, which is above the limit of %d. "
                            + "Only the first %d will be imported", request.maxRecords, maxRows, maxRows);
                        // The incoming request object is mutated in place, so the caller's request
                        // reflects the clamped values after the future runs.
                        request.maxRecords = maxRows;
                    } else if (request.maxRecords <= 0) {
                        logger.infoV(
                            "Sampling requested to load tests is HEAD_SEQUENTIAL with negative or zero max records %d, which would load the full dataset. "
                            + "Only the first %d will be imported", request.maxRecords, maxRows);
                        request.maxRecords = maxRows;
                    }
                } else if (SamplingParam.SamplingMethod.FULL.equals(request.samplingMethod)) {
                    logger.infoV("Sampling requested to load tests is FULL, switching to HEAD_SEQUENTIAL with max records of %d to match the maximum permitted",
                        maxRows);
                    request.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
                    request.maxRecords = maxRows;
                } else {
                    throw new IllegalArgumentException("Unsupported sampling method: " + request.samplingMethod);
                }
                // The user login is checked here, inside the future, so a missing impersonated
                // user fails the job rather than the submitting call.
                return agentReviewInternalDB.createTestsFromDataset(user, dataset, projectKey, agentReviewId, retrieveAndCheckUserLogin(user), request, defaultHitlValidationPolicy);
            }
        };
        return futureService.runFuture(futureThread, 0L, new TypeToken<FutureResponse<AgentReviewCreateTestsFromDatasetResult>>() {});
    }

    /**
     * Imports tests from a JSON array file, streaming elements one by one so the file is never
     * fully loaded. The review id shown in log messages is the file name without extension, e.g.
     * tests file "ab12.json" logs "ab12"; it is not passed to the internal DB, which takes the
     * review from each test. Read and parse errors are logged and swallowed, so the caller gets no
     * exception and tests handled before the error may already be stored.
     */
    public void importTestsFromJSON(AuthCtx user, File testFile, String projectKey) {
        String arId = FilenameUtils.getBaseName(testFile.getName());
        // The login check runs before the file is opened, so it is the one failure here that
        // escapes to the caller as an exception.
        String userLogin = retrieveAndCheckUserLogin(user);
        logger.infoV("Reading tests of review %s", arId);
        Gson gson = new Gson();
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(testFile), StandardCharsets.UTF_8))) {
            reader.beginArray();
            // Adapter that turns the open JsonReader into an Iterator, so
            // createOrUpdateTestsFromJson pulls and deserializes one element per next call;
            // IOException from hasNext is rethrown unchecked because Iterator cannot declare it,
            // and it is then caught by the outer handler.
            Iterator<AgentReviewTest> testIterator = new Iterator<>() {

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
            // endArray must come after the internal DB has consumed the iterator up to the closing
            // bracket; calling it earlier would fail because elements would still be pending.
            reader.endArray();
        } catch (IOException | RuntimeException e) {
            logger.errorV(e, "Error with file %s. Will not import all the tests of agent review %s", testFile.getName(), arId);
        }
    }

    /**
     * Order of the exported columns; each row in exportTestsToDataset fills exactly these four
     * string columns.
     */
    static final SchemaColumn[] EXPORTED_DATASET_COLUMNS = {
        new SchemaColumn(QUERY_COL_NAME, Type.STRING),
        new SchemaColumn(REFERENCE_ANSWER_COL_NAME, Type.STRING),
        new SchemaColumn(EXPECTATIONS_COL_NAME, Type.STRING),
        new SchemaColumn(HITL_VALIDATION_POLICY_COL_NAME, Type.STRING)
    };

    @NotNull
    private static Schema getExportedDatasetSchema() {
        Schema schema = new Schema();
        schema.addColumns(List.of(EXPORTED_DATASET_COLUMNS));
        return schema;
    }

    /**
     * Prepares the export target synchronously, before any future starts, so errors such as a
     * missing write permission, a partitioned target or an already existing dataset reach the
     * caller directly. In overwrite mode the existing dataset keeps its settings and only its
     * schema is replaced; otherwise a new managed dataset is created on the requested connection.
     * Returns the serialized dataset as saved.
     */
    private SerializedDataset initializeExportDestinationDataset(AuthCtx user, DatasetLocUtils.DatasetLoc datasetLoc, AgentReviewExportTestsToDatasetRequest params) throws Exception {
        Schema schema = getExportedDatasetSchema();

        SerializedDataset sds;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
            // The write-configuration privilege is checked on the target dataset's project, which
            // may differ from the review's project.
            this.permissionsService.checkProjectPrivileges(user, datasetLoc.getProjectKey(), true, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (params.overwriteDestinationDataset) {
                // keep dataset meta but replace schema
                Dataset outputDataset = this.datasetAccessService.getMandatory(datasetLoc);
                // Partitioned targets are refused because the export writes with an empty
                // partition id and overwrite mode.
                if (outputDataset.getPartitioningSchema().isPartitioned()) {
                    throw new Exception("It is not possible to use a partitioned dataset \"" + datasetLoc.getFullName() + "\" as export output"); // NO_I18N
                }

                // A serialized round trip produces an independent copy that receives the export
                // schema; copySchema then transfers that schema onto the stored dataset object,
                // leaving its other settings untouched.
                Dataset oldDataset = Dataset.fromSerialized(outputDataset.serialize());
                oldDataset.setSchema(schema);

                // Update dataset schema
                ManagedDatasetsHelper.copySchema(user, oldDataset.getSchema(), outputDataset);
                sds = outputDataset.serialize();
                datasetSaveService.save(datasetLoc, sds, user);
                t.commit("Update schema of " + outputDataset.getFullName() + " before filling it with export data"); // NO_I18N
            } else {
                // Check dataset does not exist yet
                if (this.datasetAccessService.getOrNull(datasetLoc) != null) {
                    throw new Exception("Dataset \"" + datasetLoc.getFullName() + "\" already exists"); // NO_I18N
                }

                // The connection decides the managed dataset type and its default storage format;
                // fillManagedDatasetParams then fills the type-specific parameters for that
                // connection.
                DSSConnection connection = connectionsDAO.getMandatoryConnection(user, params.destinationDatasetConnection);
                String outputDatasetType = connection.getMainManagedDatasetType();

                Dataset outputDataset = new Dataset();
                outputDataset.setFullName(datasetLoc.getFullName());
                outputDataset.setType(outputDatasetType);
                ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings();
                specificSettings.formatOptionId = managedDatasetsCreationService.getDefaultFormatOption(connection);
                DatasetHandlerFactory.getMeta(outputDataset).fillManagedDatasetParams(outputDataset, connection, specificSettings);

                // The export schema is adjusted to the constraints of the chosen dataset type
                // before it is stored on the new dataset.
                outputDataset.fixupSchemaPerDatasetConstraint(user, schema);
                outputDataset.setSchema(schema);
                sds = outputDataset.serialize();
                DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
                datasetSaveService.create(datasetLoc.getProjectKey(), sds, dsCtx, user);

                t.commit("Created dataset " + outputDataset.getFullName() + " from export"); // NO_I18N
            }
        }
        return sds;
    }

    public FutureResponse<AgentReviewExportTestsToDatasetResult> exportTestsToDataset(AuthCtx user, String projectKey, String agentReviewId, DatasetLocUtils.DatasetLoc datasetLoc, AgentReviewExportTestsToDatasetRequest request) throws Exception {
        // Initialize output dataset
        SerializedDataset targetDS = initializeExportDestinationDataset(user, datasetLoc, request);

        // Unlike SimpleFutureThread, this thread stores its result in a field that getResult
        // returns; the result is set even when the export fails, carrying an error message instead
        // of a thrown exception.
        BaseProgressingWorkThread<AgentReviewExportTestsToDatasetResult> futureThread = new BaseProgressingWorkThread<>((DSSAuthCtx) user) {

            AgentReviewExportTestsToDatasetResult result;

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("agent_review_export_to_dataset", "Agent Review export tests to dataset"); // NO_I18N
                fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, agentReviewId, agentReviewId, ITaggingService.TaggableType.AGENT_REVIEW.name()));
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
                // The expected count drives the progress bar only: the request's id list size when
                // given, otherwise the review's total test count.
                int testsCount = CollectionUtils.isEmpty(request.testIds) ? agentReviewInternalDB.countTests(projectKey, agentReviewId)
                    : request.testIds.size();
                Dataset dataset;
                try (Transaction ignored = transactionService.beginRead()) {
                    dataset = datasetAccessService.getMandatory(datasetLoc.getProjectKey(), datasetLoc.getName());
                }
                StreamRowFactory rf = new StreamRowFactory();
                StreamColumnFactory cf = new StreamColumnFactory(getExportedDatasetSchema());
                // Three resources are opened together: an overwriting writer on the target dataset
                // with an empty partition id, the stream of tests, and a progress state sized to
                // the expected count. They close in reverse order when the block ends, including
                // after the failure handling below.
                try (DatasetWriter writingSession = DatasetWriter.build(user, dataset, "", Output.WriteMode.OVERWRITE, null, cf);
                    Stream<AgentReviewTest> testsStream = streamTests(projectKey, agentReviewId, request.testIds).toStream();
                    FutureProgress.AutocloseableFutureProgressState exportState = FutureProgress.pushAutoCloseableState("Exporting tests...", testsCount, FutureProgressState.StateUnit.NONE)) {
                    try {
                        Iterator<AgentReviewTest> it = testsStream.iterator();
                        while (it.hasNext()) {
                            Row row = rf.row();
                            AgentReviewTest test = it.next();
                            // Each test maps to one row with the four exported columns; the HITL
                            // policy is written as its enum name, e.g. ACCEPT.
                            row.put(cf.column(QUERY_COL_NAME), test.query);
                            row.put(cf.column(REFERENCE_ANSWER_COL_NAME), test.referenceAnswer);
                            row.put(cf.column(EXPECTATIONS_COL_NAME), test.expectations);
                            row.put(cf.column(HITL_VALIDATION_POLICY_COL_NAME), test.hitlValidationPolicy.name());
                            writingSession.appendRow(row);
                            FutureProgress.incrementState(1.0);
                            // The never-built cache entry of the target dataset is removed after
                            // each appended row, so the dataset is not reported as never built
                            // once data has been written.
                            TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(targetDS);
                            SpringUtils.getBean(NeverBuiltComputablesCacheService.class).remove(ref); // Clear the never-built cache entry of the dataset
                        }
                        // The reported count is the number of rows the writer says it wrote, not
                        // the number of tests read.
                        result.exportedTestCount = writingSession.getWrittenRows();
                    } catch (Exception e) {
                        logger.errorV(e, "Error exporting tests to dataset");
                        try {
                            // On any error the write session is cancelled first; a failure to
                            // cancel is logged and does not stop the deletion that follows.
                            writingSession.cancel();
                        } catch (Exception e2) {
                            logger.error("Unable to cancel export", e2);
                        }
                        // Delete the dataset on failure
                        TaggableObjectsDeletionService.DeletionOptions options = new TaggableObjectsDeletionService.DeletionOptions();
                        options.dropData = true;
                        options.dropMetastoreTable = false;
                        datasetDeletionService.clearDatasetForDeletion_NT(user, dataset, options);
                        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                            datasetDeletionService.performDeletion(dataset, null, user, false);
                            t.commit("Deleted dataset " + dataset.getFullName() + " because export failed"); // NO_I18N
                        }
                        // The error is stored on the result rather than rethrown, so the future
                        // completes normally and callers must check result.error.
                        result.error = e.getLocalizedMessage();
                    }
                }
            }
        };
        return futureService.runFuture(futureThread, 0L, new TypeToken<FutureResponse<AgentReviewExportTestsToDatasetResult>>() {});
    }

    public void deleteTest(String projectKey, String testId) throws SQLException {
        agentReviewInternalDB.deleteTest(projectKey, testId);
    }

    public void deleteTests(String projectKey, List<String> testIds) throws SQLException {
        agentReviewInternalDB.deleteTests(projectKey, testIds);
    }

    public AgentReviewTest updateTest(AuthCtx user, AgentReviewTest test) throws SQLException {
        return agentReviewInternalDB.updateTest(retrieveAndCheckUserLogin(user), test);
    }

    /**
     * Builds the result history of one test with creator and agent display names. Must be called
     * without an attached transaction; lookups open their own read transactions. Logins and agent
     * ids are first collected into sets so each agent name and the whole user list are resolved
     * once, e.g. ten results by two users on one agent trigger one agent lookup and one user
     * query.
     */
    public List<AgentReviewResultOverview> listTestResultOverviewHistory_NT(AuthCtx authCtx, String projectKey, String testId) throws SQLException {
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
            agentNames.computeIfAbsent(agentSmartId, id -> resolveAgentName(authCtx, projectKey, id));
        }
        fillPublicUsersCache(userLogins, publicUsersCache);
        List<AgentReviewResultOverview> history = new ArrayList<>();
        for (AgentReviewResult result : agentReviewResults) {
            // A creator whose profile could not be loaded gets a null display name instead of
            // failing the whole list.
            PublicUser publicUser = publicUsersCache.get(result.createdBy);
            String createdByDisplayName = publicUser == null ? null : publicUser.displayName;
            String agentDisplayName = agentNames.get(result.agentSmartId);
            history.add(new AgentReviewResultOverview(result.id, result.runId, result.creationTimestamp, result.agentSmartId, result.agentVersion, result.createdBy, result.status, createdByDisplayName, agentDisplayName));
        }
        return history;
    }

    /**
     * Same data as the overview history but with full results, resolving names of result creators,
     * trait override authors and human reviewers through one batched lookup shared by all results.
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

    /**
     * Only non-null creators are resolved; runs whose creator has no resolvable display name keep
     * a null createdByDisplayName.
     */
    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId) throws SQLException {
        List<AgentReviewRun> runs = agentReviewInternalDB.listRuns(projectKey, agentReviewId);
        Map<String, String> userDisplayNameCache = new ConcurrentHashMap<>();
        Set<String> allLogins = runs.stream()
            .map(run -> run.createdBy)
            .filter(Objects::nonNull)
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
     * Looks up the most recent finished run before the given run and returns its summary with
     * names filled in, or null when there is none, e.g. for the first run of a review.
     */
    @Nullable
    public AgentReviewRunHistoryItem getPreviousRunHistoryItem_NT(AuthCtx authCtx, String projectKey, String agentReviewId, String runId) throws SQLException, ExecutionException {
        TransactionContext.assertNoAttachedTransaction();
        AgentReviewRun previousFinishedRun = agentReviewInternalDB.getPreviousFinishedRunBefore(projectKey, agentReviewId, runId);
        if (previousFinishedRun == null) {
            return null;
        }
        return getRunHistoryItem_NT(authCtx, previousFinishedRun);
    }

    /**
     * Builds the summary of every run of a review. Summaries come from the cache; a run whose
     * summary cannot be computed is logged and left out of the list instead of failing it. Agent
     * names and user profiles are then resolved in batches and set on the returned items, which
     * are copies, so the cached entries do not carry these names.
     */
    public List<AgentReviewRunHistoryItem> listRunHistory_NT(AuthCtx authCtx, String projectKey, String agentReviewId) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        Set<String> userLogins = new HashSet<>();
        Set<String> agentSmartIds = new HashSet<>();
        List<AgentReviewRunHistoryItem> history = new ArrayList<>();
        for (AgentReviewRun run : agentReviewInternalDB.listRuns(projectKey, agentReviewId)) {
            try {
                AgentReviewRunHistoryItem historyItem = getRunHistoryItemCopyWithoutUpdatableFields(run);
                history.add(historyItem);
                agentSmartIds.add(run.agentSmartId);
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
            // Reviewers whose profiles failed to load are dropped from reviewedBy, so its size can
            // be lower than reviewedByLogins.
            historyItem.reviewedBy = historyItem.reviewedByLogins.stream()
                .map(publicUsersCache::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
            historyItem.runBy = publicUsersCache.get(historyItem.run.createdBy);
        }
        return history;
    }

    /**
     * Lightweight variant of the history list: up to limit runs, optionally excluding running
     * ones, with no agent or user name resolution. streamHeatmap uses it only for run ids.
     */
    public List<AgentReviewRunHistoryItem> listRunsRecentHistory_NT(String projectKey, String agentReviewId, long limit, boolean excludeRunning) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        List<AgentReviewRunHistoryItem> history = new ArrayList<>();
        for (AgentReviewRun run : agentReviewInternalDB.listRuns(projectKey, agentReviewId, limit, excludeRunning)) {
            try {
                AgentReviewRunHistoryItem historyItem = getRunHistoryItemCopyWithoutUpdatableFields(run);
                history.add(historyItem);
            } catch (ExecutionException e) {
                logger.warn("Error computing run history item for run %s of project %s".formatted(run.id, run.projectKey), e);
            }
        }
        return history;
    }

    /**
     * Single-run summary with names filled in; the name lookups share one read transaction opened
     * here, which is why no transaction may already be attached.
     */
    public AgentReviewRunHistoryItem getRunHistoryItem_NT(AuthCtx authCtx, AgentReviewRun run) throws ExecutionException {
        TransactionContext.assertNoAttachedTransaction();
        AgentReviewRunHistoryItem historyItem = getRunHistoryItemCopyWithoutUpdatableFields(run);
        Set<String> userLogins = new HashSet<>(historyItem.reviewedByLogins);
        userLogins.add(run.createdBy);
        Map<String, PublicUser> publicUsersCache = new HashMap<>();
        try (Transaction ignored = transactionService.beginRead()) {
            historyItem.agentName = resolveAgentName(authCtx, run.projectKey, run.agentSmartId);
            fillPublicUsersCache(userLogins, publicUsersCache);
        }
        historyItem.reviewedBy = historyItem.reviewedByLogins.stream()
            .map(publicUsersCache::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        historyItem.runBy = publicUsersCache.get(historyItem.run.createdBy);
        return historyItem;
    }

    /**
     * Returns the agent's display name, or the agent smart id itself when the user lacks read
     * access to the agent or the agent cannot be loaded, so history lists still render.
     * retrieveOrBeginRead reuses a transaction already open on the thread, letting it run inside
     * getRunHistoryItem_NT's read transaction.
     */
    private String resolveAgentName(AuthCtx authCtx, String projectKey, String agentSmartId) {
        try {
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentSmartId).resolved();
                // Access is checked against the review's project; a DKUSecurityException from here
                // falls into the first catch and yields the raw smart id.
                projectsService.failIfNoSavedModelReadUseAccess(authCtx, loc, projectKey);
                SavedModel sm = savedModelsCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
                return sm.name;
            }
        } catch (DKUSecurityException e) {
            logger.trace("User does not have access to agent " + agentSmartId);
            return agentSmartId;
        } catch (IOException e) {
            logger.warn("Error retrieving the agent with id '%s'".formatted(agentSmartId), e);
            return agentSmartId;
        }
    }

    /**
     * Fills the given map with profiles keyed by login in one batched call; an empty set skips the
     * call. Any failure is logged and leaves the map as filled so far, so callers treat a missing
     * entry as an unknown user.
     */
    private void fillPublicUsersCache(Set<String> userLogins, Map<String, PublicUser> publicUsersCache) {
        if (userLogins.isEmpty()) {
            return;
        }
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            List<PublicUser> publicUsers = usersService.getPublicUsers(userLogins);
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
     * Loads the run's summary from the cache, computing it on a miss, and returns partialCopy of
     * it so callers can set names on the returned item. A failure of the computation is wrapped by
     * the cache in ExecutionException.
     */
    private AgentReviewRunHistoryItem getRunHistoryItemCopyWithoutUpdatableFields(AgentReviewRun run) throws ExecutionException {
        return runHistoryCache.get(
            new AgentReviewRunIdentifier(run.projectKey, run.agentReviewId, run.id),
            () -> {
                logger.info("History item for run %s of agent review %s in project %s is not in cache. Computing it now"
                    .formatted(run.id, run.agentReviewId, run.projectKey));
                return computeRunHistoryItem(run);
            }).partialCopy();
    }

    /**
     * Computes counts and reviewer logins for a run by streaming its results. A run still RUNNING
     * gets an empty summary with zero counts; that entry stays cached until the run's future
     * invalidates it in its finally block. Example: results PASS, FAIL, PASS with one human review
     * by login u1 give nbTest 3, nbPass 2, nbFail 1 and reviewedByLogins {u1}.
     */
    private AgentReviewRunHistoryItem computeRunHistoryItem(AgentReviewRun run) throws SQLException {
        AgentReviewRunHistoryItem ret = new AgentReviewRunHistoryItem(run);
        if (!AgentReviewRunState.RUNNING.equals(run.status)) {
            // streamResults also resolves display names for each result, and blockLast waits on
            // this thread until the whole stream has been consumed.
            streamResults(run.projectKey, run.agentReviewId, run.id)
                .doOnNext(result -> {
                    ret.nbTest++;
                    // Status values not listed here only increment nbTest.
                    switch (result.status) {
                        case PASS -> ret.nbPass++;
                        case FAIL -> ret.nbFail++;
                        case CONFLICT -> ret.nbConflict++;
                        case SKIPPED -> ret.nbSkipped++;
                        case EMPTY -> ret.nbEmpty++;
                    }
                    ret.reviewedByLogins.addAll(
                        result.humanReviews.stream().map(humanReview -> humanReview.createdBy).collect(Collectors.toSet()));
                    ret.reviewedByLogins.addAll(
                        result.traitOverridesPerTraitId.values().stream()
                            .flatMap(Collection::stream)
                            .map(traitOverride -> traitOverride.createdBy)
                            .collect(Collectors.toSet()));
                })
                .blockLast();
        }
        return ret;
    }

    /**
     * Re-runs the tests that were part of an earlier run; ids of tests deleted since then are
     * reported as skipped by performRun_NT. An empty list from the earlier run makes performRun_NT
     * run all current tests.
     */
    public AgentReviewRun rerun_NT(AuthCtx authCtx, String projectKey, String agentReviewId, boolean wait, boolean alwaysUseActiveVersionOfAgent, String runID, String newRunName) throws Exception {
        List<String> testIds = agentReviewInternalDB.getTestIdsForRun(projectKey, agentReviewId, runID);
        return performRun_NT(authCtx, projectKey, agentReviewId, testIds, wait, alwaysUseActiveVersionOfAgent, newRunName);
    }

    /**
     * Sends one test query to the review's agent and returns the answer and merged trajectory
     * without storing a result. The license check and the loading of review and agent happen
     * before the future, so those failures reach the caller directly. The version used is the
     * review's pinned version, or the agent's active version when none is pinned.
     */
    public FutureResponse<AgentReviewRawExecutionResult> performQuickRun_NT(AuthCtx authCtx, String projectKey, AgentReviewTest test) throws Exception {
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = licenseEnforcementService.getFeaturesStatus();
        if (!featuresStatus.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException("Agent review requires Advanced LLM Mesh, which is not enabled in your license."); // NO_I18N
        }
        AgentReview agentReview;
        SavedModel agent;
        try (Transaction ignored = transactionService.beginRead()) {
            // Both lookup failures are converted to IllegalArgumentException; a security failure
            // on the agent gets its own message, while any other failure loading the agent reuses
            // the review-not-found message.
            try {
                agentReview = agentReviewsDAO.getMandatory(projectKey, test.agentReviewId);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot find agent review %s of project %s".formatted(test.agentReviewId, projectKey), e);
            }
            try {
                AnyLoc loc = AnyLoc.resolveSmart(agentReview.projectKey, agentReview.agentSmartId).resolved();
                projectsService.failIfNoSavedModelReadUseAccess(authCtx, loc, projectKey);
                agent = savedModelsCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
            } catch (DKUSecurityException e) {
                throw new IllegalArgumentException("Error accessing agent %s reviewed by agent review %s of project %s"
                    .formatted(agentReview.agentSmartId, test.agentReviewId, projectKey), e);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot find agent review %s of project %s".formatted(test.agentReviewId, projectKey), e);
            }
        }
        return futureService.runFuture(new BaseProgressingWorkThread<AgentReviewRawExecutionResult>((DSSAuthCtx) authCtx) {

            AgentReviewRawExecutionResult result;

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("agent-review-quick-run", "Quick run"); // NO_I18N
                fp.targets.add(new FuturePayload.FuturePayloadTarget(agentReview.projectKey, agentReview.id, agentReview.name, ITaggingService.TaggableType.AGENT_REVIEW.name()));
                return fp;
            }

            @Override
            public double getDangerosity() {
                return 0.0;
            }

            @Override
            public AgentReviewRawExecutionResult getResult() {
                return result;
            }

            public void execute() throws Exception {
                try (FutureProgress.AutocloseableFutureProgressState quickRunState = FutureProgress.pushAutoCloseableState("Query agent on test ...")) {
                    // The version is resolved inside the future, so a pinned version deleted in
                    // the meantime fails the job with an unknown-version error.
                    String resolvedVersion = StringUtils.isBlank(agentReview.agentVersion) ? agent.getActiveVersion() : agentReview.agentVersion;
                    SavedModel.SavedModelInlineVersion agentInlineVersion = (SavedModel.SavedModelInlineVersion) agent.getVersion(resolvedVersion)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown agent version " + resolvedVersion + " for agent " + agentReview.agentSmartId));
                    LLMClient.CompletionSettings agentCompletionSettings = new LLMClient.CompletionSettings();
                    EnrichedLLMStructuredRef agentRef = SpringUtils.getBean(LLMRefEnricherService.class)
                        .getEnrichedLLMRefFromAgentSMVersion(authCtx, agent, resolvedVersion, agentReview.projectKey);
                    // Guardrails are the connection and LLM level settings merged with those
                    // stored on the selected agent version.
                    GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, agentReview.projectKey, agentRef);
                    GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings,
                        agentInlineVersion.guardrailsPipelineSettings);
                    try (LLMMeshClient agentClient = LLMMeshClientFactory.get(authCtx, agentReview.projectKey, agentRef, guardrailsPipelineSettings, null, 1)) {
                        LLMClient.SingleCompletionQuery testQuery = new LLMClient.SingleCompletionQuery();
                        testQuery.messages.add(new LLMClient.ChatMessage("user", test.query));
                        // Only the ACCEPT policy makes the automatic HITL answers validate tool
                        // calls; any other policy, including null, refuses them.
                        boolean hitlValidation = test.hitlValidationPolicy == AgentReviewHitlValidationPolicy.ACCEPT;
                        LLMClient.SimpleCompletionResponseOrError agentResponse = completeAgentQueryWithHitlAutoValidation(authCtx, projectKey,
                            agentClient, testQuery, agentCompletionSettings, hitlValidation, agentReview.hitlMaxValidationTurns);
                        // The abort flag is checked only after the agent call returns, so an abort
                        // requested during the call takes effect once it completes.
                        if (aborted) {
                            throw new InterruptedException("Agent review quick run has been aborted");
                        }
                        if (!agentResponse.ok) {
                            throw new RuntimeException("The Agent query failed on test '%s' : %s".formatted(test.id, agentResponse.errorMessage));
                        }
                        AgentReviewRawExecutionResult rawExecutionResult = new AgentReviewRawExecutionResult();
                        rawExecutionResult.answer = agentResponse.text;
                        String trajectory = null;
                        // The trajectory is taken from the merged response, serialized to JSON
                        // text; it stays null when the agent returns no additional information or
                        // no trajectory key.
                        if (agentResponse.additionalInformation != null) {
                            JsonElement trajectoryJsonElement = agentResponse.additionalInformation.get("trajectory");
                            if (trajectoryJsonElement != null) {
                                trajectory = trajectoryJsonElement.toString();
                            }
                        }
                        rawExecutionResult.trajectory = trajectory;
                        result = rawExecutionResult;
                    }
                }
            }
        }, 10L, new TypeToken<FutureResponse<AgentReviewRawExecutionResult>>() {
        });
    }

    /**
     * Queries the agent, automatically answering its tool validation requests (accepted or refused depending on
     * hitlValidation) until it returns a final response. The trajectories of all turns are merged into that response.
     */
    private LLMClient.SimpleCompletionResponseOrError completeAgentQueryWithHitlAutoValidation(AuthCtx authCtx, String projectKey,
            LLMMeshClient agentClient, LLMClient.SingleCompletionQuery completionQuery, LLMClient.CompletionSettings completionSettings,
            boolean hitlValidation, int hitlAutoResponseMaxTurns) throws Exception {
        // One merger per query collects trajectories across turns. The loop allows
        // hitlAutoResponseMaxTurns + 1 completions: with a maximum of 2, the agent is called up to
        // three times, and if the third response still asks for tool validations, the method
        // throws. A response that failed or has no validation requests ends the loop and gets the
        // merged trajectory.
        TrajectoryMerger trajectoryMerger = new TrajectoryMerger();
        for (int turn = 0; turn < hitlAutoResponseMaxTurns + 1; turn++) {
            LLMClient.SimpleCompletionResponseOrError agentResponse = agentClient.completeQueries(List.of(completionQuery), completionSettings).get(0);
            // Audit and interaction logging are emitted for every turn, not only the final one,
            // each with the query as it stood at that turn.
            LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, agentClient.getEnrichedRef(), agentClient.getConnection(), completionQuery, agentResponse);
            LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, agentClient.getEnrichedRef(), completionQuery, agentResponse);
            trajectoryMerger.appendResponse(agentResponse);
            if (!agentResponse.ok || CollectionUtils.isEmpty(agentResponse.toolValidationRequests)) {
                trajectoryMerger.injectIntoResponse(agentResponse);
                return agentResponse;
            }
            // The query object is extended in place, so the next turn sends the full conversation
            // including the automatic validation answers.
            appendAutoValidationFollowUpMessages(completionQuery, agentResponse, hitlValidation);
        }
        throw new IllegalStateException("Agent HITL auto-response exceeded maximum validation turns (" + hitlAutoResponseMaxTurns + ")");
    }

    /**
     * Batch version of completeAgentQueryWithHitlAutoValidation: the initial queries are sent together, the follow-up
     * turns of each query are then sent one by one.
     */
    private List<LLMClient.SimpleCompletionResponseOrError> completeAgentQueriesWithHitlAutoValidation(AuthCtx authCtx, String projectKey,
            LLMMeshClient agentClient, List<LLMClient.SingleCompletionQuery> completionQueries, LLMClient.CompletionSettings completionSettings,
            boolean hitlValidation, int hitlAutoResponseMaxTurns) throws Exception {
        // All initial queries are sent in one batched call; responses are matched to queries by
        // index, so the client must return them in query order.
        List<LLMClient.SimpleCompletionResponseOrError> initialResponses = agentClient.completeQueries(completionQueries, completionSettings);
        List<LLMClient.SimpleCompletionResponseOrError> finalResponses = new ArrayList<>(completionQueries.size());
        for (int i = 0; i < completionQueries.size(); i++) {
            LLMClient.SingleCompletionQuery completionQuery = completionQueries.get(i);
            LLMClient.SimpleCompletionResponseOrError agentResponse = initialResponses.get(i);
            TrajectoryMerger trajectoryMerger = new TrajectoryMerger();
            boolean completed = false;
            // Turn 0 reuses the batched response; later turns call the agent for this query alone.
            // Each query gets its own merger and turn budget, and the first query that exhausts it
            // fails the whole batch.
            for (int turn = 0; turn < hitlAutoResponseMaxTurns + 1; turn++) {
                if (turn > 0) {
                    agentResponse = agentClient.completeQueries(List.of(completionQuery), completionSettings).get(0);
                }
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, agentClient.getEnrichedRef(), agentClient.getConnection(), completionQuery, agentResponse);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, agentClient.getEnrichedRef(), completionQuery, agentResponse);
                trajectoryMerger.appendResponse(agentResponse);
                if (!agentResponse.ok || CollectionUtils.isEmpty(agentResponse.toolValidationRequests)) {
                    trajectoryMerger.injectIntoResponse(agentResponse);
                    finalResponses.add(agentResponse);
                    completed = true;
                    break;
                }
                appendAutoValidationFollowUpMessages(completionQuery, agentResponse, hitlValidation);
            }
            // completed stays false only when the loop ran out of turns without a final response.
            if (!completed) {
                throw new IllegalStateException("Agent HITL auto-response exceeded maximum validation turns (" + hitlAutoResponseMaxTurns + ")");
            }
        }
        return finalResponses;
    }

    /**
     * Merges the trajectories of the successive turns of an agent query: keeps the input of the first turn,
     * the output of the last turn having one, and concatenates the agent loops.
     */
    private static class TrajectoryMerger {
        /**
         * A copy of the first trajectory seen; it becomes the base object of the merged result, so
         * keys other than input, output and agentLoop come from the first turn.
         */
        @Nullable
        private JsonObject firstTrajectory;
        @Nullable
        private JsonElement firstInput;
        @Nullable
        private JsonElement lastOutput;
        /**
         * Tracks whether any turn had an output key; needed because an output key present with a
         * JSON null value is stored as JsonNull, distinct from no output at all.
         */
        private boolean hasLastOutput = false;
        private final JsonArray mergedAgentLoop = new JsonArray();

        void appendResponse(LLMClient.SimpleCompletionResponseOrError response) {
            if (response.additionalInformation == null) {
                return;
            }
            JsonElement trajectoryElement = response.additionalInformation.get("trajectory");
            if (trajectoryElement == null || !trajectoryElement.isJsonObject()) {
                throw new IllegalStateException("Malformed trajectory: expected JSON object");
            }
            JsonObject trajectory = trajectoryElement.getAsJsonObject();
            JsonElement input = trajectory.get("input");
            // The first trajectory must carry an input; later turns' inputs are ignored because
            // the merged result keeps the original user input.
            if (firstTrajectory == null) {
                firstTrajectory = trajectory.deepCopy();
                if (input == null) {
                    throw new IllegalStateException("Malformed trajectory: missing input on first trajectory");
                }
                firstInput = input.deepCopy();
            }
            // Each turn with an output overwrites the previous one, so the last turn having an
            // output wins.
            if (trajectory.has("output")) {
                JsonElement output = trajectory.get("output");
                lastOutput = output == null ? JsonNull.INSTANCE : output.deepCopy();
                hasLastOutput = true;
            }
            // Loop entries are deep-copied and appended in turn order; a turn without agentLoop
            // adds nothing.
            JsonElement agentLoop = trajectory.get("agentLoop");
            if (agentLoop == null) {
                return;
            }
            if (!agentLoop.isJsonArray()) {
                throw new IllegalStateException("Malformed trajectory: expected agentLoop to be a JSON array");
            }
            agentLoop.getAsJsonArray().forEach(element -> mergedAgentLoop.add(element.deepCopy()));
        }

        /**
         * Writes the merged trajectory into the final response, creating additionalInformation
         * when it is missing. The stored first trajectory object is modified and attached
         * directly, so each merger must be injected only once. Throws when no turn carried a
         * trajectory.
         */
        void injectIntoResponse(LLMClient.SimpleCompletionResponseOrError response) {
            if (firstTrajectory == null) {
                throw new IllegalStateException("Cannot inject merged trajectory: missing initial trajectory");
            }
            if (hasLastOutput && lastOutput == null) {
                throw new IllegalStateException("Cannot inject merged trajectory: last output state is inconsistent");
            }
            JsonObject mergedTrajectory = firstTrajectory;
            if (firstInput != null) {
                mergedTrajectory.add("input", firstInput);
            }
            if (hasLastOutput) {
                mergedTrajectory.add("output", lastOutput);
            }
            // The merged loop replaces the first turn's agentLoop entirely.
            mergedTrajectory.add("agentLoop", mergedAgentLoop);
            if (response.additionalInformation == null) {
                response.additionalInformation = new JsonObject();
            }
            response.additionalInformation.add("trajectory", mergedTrajectory);
        }
    }

    /**
     * Appends to the query the messages answering the tool validation requests of the response: the memory fragment,
     * the validation requests, the validation responses, and upserts the returned context.
     */
    private void appendAutoValidationFollowUpMessages(LLMClient.SingleCompletionQuery completionQuery,
            LLMClient.SimpleCompletionResponseOrError response, boolean hitlValidation) {
        // The memory fragment from the agent is replayed first so the agent can resume its state
        // on the next turn.
        if (response.memoryFragment != null) {
            LLMClient.ChatMessage memoryFragmentMessage = new LLMClient.ChatMessage();
            memoryFragmentMessage.role = "memoryFragment";
            memoryFragmentMessage.memoryFragment = response.memoryFragment;
            completionQuery.messages.add(memoryFragmentMessage);
        }
        // Message order is memory fragment, then the agent's validation requests (carrying any
        // text it produced), then one validation response per request.
        LLMClient.ChatMessage validationRequestsMessage = new LLMClient.ChatMessage();
        validationRequestsMessage.role = "toolValidationRequests";
        validationRequestsMessage.toolValidationRequests = response.toolValidationRequests;
        if (StringUtils.isNotBlank(response.text)) {
            validationRequestsMessage.setTextOnly(response.text);
        }
        completionQuery.messages.add(validationRequestsMessage);
        // Every request receives the same decision, taken from hitlValidation; there is no
        // per-tool choice. Two requests r1 and r2 with hitlValidation false produce two responses,
        // both with validated false.
        List<LLMClient.ToolValidationResponse> validationResponses = response.toolValidationRequests.stream()
            .map(request -> {
                LLMClient.ToolValidationResponse validationResponse = new LLMClient.ToolValidationResponse();
                validationResponse.validationRequestId = request.id;
                validationResponse.validated = hitlValidation;
                return validationResponse;
            })
            .toList();
        LLMClient.ChatMessage validationResponsesMessage = new LLMClient.ChatMessage();
        validationResponsesMessage.role = "toolValidationResponses";
        validationResponsesMessage.toolValidationResponses = validationResponses;
        completionQuery.messages.add(validationResponsesMessage);
        // Context keys returned by the agent are added to the query's context, overwriting keys of
        // the same name and creating the context object if absent.
        if (response.contextUpsert != null) {
            if (completionQuery.context == null) {
                completionQuery.context = new JsonObject();
            }
            response.contextUpsert.entrySet().forEach(entry -> completionQuery.context.add(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Runs the Agent Review on all the provided test and creates a Run object in the DB.
     * If wait is set to false, the job will be created as an asynchronous job on DSS and performRun will return immediately the created run.
     * If wait is set to true, the job will be created and executed on DSS, and performRun_NT will return the run when the job stopped.
     *
     * @param authCtx User that launches the run
     * @param projectKey Project where the run is launched
     * @param agentReviewId AgentReview on which the run is launched
     * @param testIds IDs of the tests that will be performed in the run
     * @param wait true if the call should wait on the completion of the Run, false if it should return the Run immediately
     * @param alwaysUseActiveVersionOfAgent If set to true, then the active version of the agent will be used, regardless of the version set in the agent review
     * @param runName (optional) human-readable name to give to the run, if not provided defaults to the run ID
     * @return the created run, or the finished run if wait is true
     */
    public AgentReviewRun performRun_NT(AuthCtx authCtx, String projectKey, String agentReviewId, @Nullable List<String> testIds, boolean wait, boolean alwaysUseActiveVersionOfAgent, @Nullable String runName) throws Exception {
        // The license check comes first so that an unlicensed call creates no run and reads no
        // tests.
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = licenseEnforcementService.getFeaturesStatus();
        if (!featuresStatus.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException("Agent review requires Advanced LLM Mesh, which is not enabled in your license."); // NO_I18N
        }
        ArrayList<String> skippedIds = new ArrayList<>();
        List<String> testIdsToReview;
        // An empty or null selection runs every test of the review. Otherwise only ids still
        // present are run and the rest are reported: requesting a, b and c when only a and c exist
        // runs a and c and skips b.
        if (CollectionUtils.isEmpty(testIds)) {
            logger.info("No test has been selected. Will run all tests of the agent review %s".formatted(agentReviewId));
            testIdsToReview = agentReviewInternalDB.listTestIds(projectKey, agentReviewId);
        } else {
            testIdsToReview = agentReviewInternalDB.getExistingTestIds(projectKey, testIds);
            skippedIds.addAll(testIds);
            skippedIds.removeAll(testIdsToReview);
        }
        // Load the agent review and the reviewed agent
        AgentReview agentReview;
        SavedModel agent;
        try (Transaction ignored = transactionService.beginRead()) {
            try {
                agentReview = agentReviewsDAO.getMandatory(projectKey, agentReviewId);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot find agent review %s of project %s".formatted(agentReviewId, projectKey), e);
            }
            // Access to the agent is checked with the caller's rights before the run is created;
            // failing here leaves no run behind.
            AnyLoc loc = AnyLoc.resolveSmart(agentReview.projectKey, agentReview.agentSmartId).resolved();
            projectsService.failIfNoSavedModelReadUseAccess(authCtx, loc, projectKey);
            agent = savedModelsCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
        }

        // alwaysUseActiveVersionOfAgent overrides any version pinned on the review; with it false,
        // a blank pinned version also falls back to the active one.
        String version = alwaysUseActiveVersionOfAgent || StringUtils.isBlank(agentReview.agentVersion)
            ? agent.getActiveVersion()
            : agentReview.agentVersion;
        SavedModel.SavedModelInlineVersion agentInlineVersion = (SavedModel.SavedModelInlineVersion) agent.getVersion(version)
            .orElseThrow(() -> new IllegalArgumentException("Unknown agent version " + version + " for agent " + agentReview.agentSmartId));

        // Set to true only after the future is registered; the finally block at the end uses it to
        // close the LLM clients when the run could not be handed over to the future.
        boolean jobSubmittedSuccessfully = false;
        String agentProjectLastCommitId = "";
        // Commit ids are best effort: any Throwable, including a project with no history, is
        // logged and leaves the id as an empty string so the run can still be created.
        try {
            agentProjectLastCommitId = getProjectLastCommitId(agent.projectKey);
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve latest commit of agent's project %s.", agent.projectKey);
        }
        String reviewProjectLastCommitId = "";
        try {
            reviewProjectLastCommitId = getProjectLastCommitId(projectKey);
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve latest commit of project %s.", projectKey);
        }
        // The run is created in the internal DB before any initialization, so initialization
        // failures below can mark this run as failed instead of losing it.
        AgentReviewRun run = agentReviewInternalDB.createRun(retrieveAndCheckUserLogin(authCtx), projectKey, agentReview, agentInlineVersion.versionId, agentProjectLastCommitId, reviewProjectLastCommitId, testIdsToReview, runName);
        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        AgentReviewLLMClientManager llmClientManager = null;
        // Log lines of this thread during initialization are also written to the run's log file;
        // the future repeats this on its own thread because the appender follows the current
        // thread.
        try (AutoClosableAppenderWrapper ignored = appendCurrentThreadLogsToLogFile(run)) {
            try {
                String startingRun = String.format("Preparing execution of run %s of agent review %s.%s", run.id, run.projectKey, run.agentReviewId);
                logger.info(startingRun);
                logTailBuilder.appendLine(startingRun);

                String reviewProjectInfo = "Project '%s' last commit id : '%s'".formatted(projectKey, reviewProjectLastCommitId);
                logger.info(reviewProjectInfo);
                logTailBuilder.appendLine(reviewProjectInfo);

                String agentProjectInfo = "The review is performed with agent '%s' on version '%s'".formatted(agentReview.agentSmartId, version);
                logger.info(agentProjectInfo);
                logTailBuilder.appendLine(agentProjectInfo);

                // The agent project's commit is logged only when the agent lives in another
                // project, since otherwise it equals the review project's commit.
                if (!projectKey.equals(agent.projectKey)) {
                    String agentProjectLastCommitInfo = "Project '%s' last commit id : '%s'".formatted(agent.projectKey, agentProjectLastCommitId);
                    logger.info(agentProjectLastCommitInfo);
                    logTailBuilder.appendLine(agentProjectLastCommitInfo);
                }

                if (!skippedIds.isEmpty()) {
                    String skippedTestsMsg = "The following test ids no longer exist in project %s and will be skipped: %s"
                        .formatted(projectKey, String.join(", ", skippedIds));
                    logger.warn(skippedTestsMsg);
                    logTailBuilder.appendLine(skippedTestsMsg);
                }

                String initMsg = "Initializing LLM clients and verifying configuration...";
                logger.debug(initMsg);
                logTailBuilder.appendLine(initMsg);
                // The client manager is sized with the number of tests; from here on it owns LLM
                // clients that must be closed, either by the future or by the cleanup paths of
                // this method.
                llmClientManager = new AgentReviewLLMClientManager(authCtx, agentReview, testIdsToReview.size());
                String traitsMsg = "Initializing traits definition...";
                logger.debug(traitsMsg);
                logTailBuilder.appendLine(traitsMsg);
                // Trait definitions are stored per run, so later edits to the review's traits do
                // not alter what this run is evaluated against.
                agentReviewInternalDB.createTraitDefinitions(projectKey, agentReviewId, run.id, agentReview.getEnabledTraits());
                String readyMsg = "Initialization complete. Starting tests execution.";
                logger.debug(readyMsg);
                logTailBuilder.appendLine(readyMsg);
            } catch (Exception e) {
                String errorMsg = "Initialization error for agent '%s': %s".formatted(agentReview.agentSmartId, e.getMessage());
                logger.error(errorMsg);
                logTailBuilder.appendLine(errorMsg);
                if (llmClientManager != null) {
                    llmClientManager.close();
                }
                agentReviewInternalDB.failRun(projectKey, agentReviewId, run.id, "Initialization error: " + e.getMessage());
                throw e;
            }
        }
        try {
            // Effectively final copy for the anonymous class; the future's try-with-resources
            // takes ownership and closes the manager when the run ends.
            AgentReviewLLMClientManager llmClientManagerInFuture = llmClientManager;
            FutureResponse<AgentReviewRun> fr = futureService.runFuture(new BaseProgressingWorkThread<AgentReviewRun>((DSSAuthCtx) authCtx) {

                AgentReviewRun finishedRun;

                @Override
                public FuturePayload getPayload() {
                    FuturePayload fp = FuturePayload.newSimple("agent-review-run", "Run agent review '%s'".formatted(agentReview.id)); // NO_I18N
                    fp.targets.add(new FuturePayload.FuturePayloadTarget(agentReview.projectKey, agentReview.id, agentReview.name, ITaggingService.TaggableType.AGENT_REVIEW.name()));
                    return fp;
                }

                @Override
                public double getDangerosity() {
                    return 0.0;
                }

                @Override
                public AgentReviewRun getResult() {
                    return finishedRun;
                }

                public void execute() throws Exception {
                    // Progress weight per test: one step for preparing queries plus, for each
                    // execution, one step for the agent call and one per enabled trait. With 3
                    // executions and 2 traits that is 1 + 3 × (1 + 2) = 10 steps per test.
                    int nbTests = testIdsToReview.size();
                    int stepsPerTest = 1 + agentReview.nbExecutions * (1 + agentReview.getEnabledTraits().size());
                    try (AutoClosableAppenderWrapper ignored = appendCurrentThreadLogsToLogFile(run)) {
                        try (
                            AgentReviewLLMClientManager manager = llmClientManagerInFuture;
                            FutureProgress.AutocloseableFutureProgressState allTestsState = FutureProgress.pushAutoCloseableState("Computing", nbTests, FutureProgressState.StateUnit.NONE)) {
                            // A non-positive execution count is rejected inside the future, so it
                            // surfaces as a failed run through the generic catch rather than as an
                            // exception to the caller.
                            if (agentReview.nbExecutions <= 0) {
                                String invalidNbExecutionsMsg = "Invalid 'Number of Executions per Test' for Agent Review '%s.%s': expected >= 1 but got %d".formatted(agentReview.projectKey, agentReview.id,
                                    agentReview.nbExecutions);
                                logger.warn(invalidNbExecutionsMsg);
                                logTailBuilder.appendLine(invalidNbExecutionsMsg);
                                throw new IllegalStateException(invalidNbExecutionsMsg);
                            }

                            String startMsg = "Starting run %s for agent review %s.%s, on %s tests".formatted(run.id, run.projectKey, run.agentReviewId, nbTests);
                            logger.info(startMsg);
                            logTailBuilder.appendLine(startMsg);

                            for (int i = 0; i < testIdsToReview.size(); i++) {
                                String testId = testIdsToReview.get(i);
                                // Tests are re-read one by one; a test deleted after the run
                                // started is skipped with a warning and still advances the overall
                                // progress by one.
                                AgentReviewTest test = agentReviewInternalDB.getTest(projectKey, testId);
                                if (test == null) {
                                    logger.warnV("Test with id %s in project %s does not exist, skipping it", testId, projectKey);
                                    FutureProgress.incrementState(1.0);
                                } else {
                                    // The progress label shows at most 90 characters of the query
                                    // followed by "...", then the position: a 120-character query
                                    // as the second of ten tests shows its first 90 characters,
                                    // "...", and 2/10.
                                    String query = test.query == null ? "" : test.query;
                                    String testName = "\"%s\"   %d/%d".formatted(
                                        query.length() > 90 ? query.substring(0, 90) + "..." : query,
                                        i + 1,
                                        testIdsToReview.size());
                                    String testStartMsg = "Performing test %d/%d: %s".formatted(i + 1, nbTests, test.query);
                                    logger.debug(testStartMsg);
                                    logTailBuilder.appendLine(testStartMsg);

                                    // Each test pushes a nested progress state of stepsPerTest
                                    // steps, passing 1.0 as the auto-increment value.
                                    try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement testState = FutureProgress.pushAutoCloseableState(
                                        testName,
                                        stepsPerTest,
                                        FutureProgressState.StateUnit.NONE,
                                        1.0)) {
                                        logger.trace(() -> "Performing agent review test query : %s".formatted(test.query));


                                        List<LLMClient.SingleCompletionQuery> completionQueries = new ArrayList<>();
                                        // nbExecutions identical single-message queries are built
                                        // so the agent is asked the same question several times in
                                        // one batch, giving independent executions to score.
                                        for (int nbExecution = 0; nbExecution < agentReview.nbExecutions; nbExecution++) {
                                            LLMClient.SingleCompletionQuery testQuery = new LLMClient.SingleCompletionQuery();
                                            testQuery.messages.add(new LLMClient.ChatMessage("user", test.query));
                                            completionQueries.add(testQuery);
                                        }
                                        FutureProgress.incrementState(1.0);

                                        LLMClient.CompletionSettings completionSettings = llmClientManagerInFuture.agentCompletionSettings;
                                        // Same rule as the quick run: only ACCEPT validates tool
                                        // calls automatically.
                                        boolean hitlValidation = test.hitlValidationPolicy == AgentReviewHitlValidationPolicy.ACCEPT;
                                        List<LLMClient.SimpleCompletionResponseOrError> agentClientResponses = completeAgentQueriesWithHitlAutoValidation(authCtx, projectKey,
                                            llmClientManagerInFuture.agentClient, completionQueries, completionSettings, hitlValidation, agentReview.hitlMaxValidationTurns);
                                        if (aborted) {
                                            throw new InterruptedException("Agent review run has been aborted while performing query for test " + test.id);
                                        }

                                        // Map the raw results to the agentReview formatting
                                        List<AgentReviewRawExecutionResult> executionResults = new ArrayList<>();
                                        for (LLMClient.SimpleCompletionResponseOrError response : agentClientResponses) {
                                            // One failed execution empties the list and stops the
                                            // mapping, so the whole test is stored with no
                                            // execution results rather than with a partial set.
                                            if (!response.ok) {
                                                logTailBuilder.appendLine("Agent query failed on test '%s': %s".formatted(test.id, response.errorMessage));
                                                logger.warn("The Agent query failed on test '%s' : %s".formatted(test.id, response.errorMessage));
                                                executionResults = Collections.emptyList(); //Mark the whole test as failed instead of filling with empty results
                                                break;
                                            }
                                            AgentReviewRawExecutionResult agentReviewRawFullExecutionResult = new AgentReviewRawExecutionResult();
                                            agentReviewRawFullExecutionResult.answer = response.text;

                                            String trajectory = null;
                                            if (response.additionalInformation != null) {
                                                // additionalInformation values are JSON elements, so
                                                // toString gives the trajectory as JSON text.
                                                Object trajectoryObj = response.additionalInformation.get("trajectory");
                                                if (trajectoryObj != null) {
                                                    trajectory = trajectoryObj.toString();
                                                }
                                            }
                                            agentReviewRawFullExecutionResult.trajectory = trajectory;

                                            executionResults.add(agentReviewRawFullExecutionResult);
                                        }

                                        if (executionResults.isEmpty()) {
                                            String agentFailedMsg = "  - Agent failed to respond";
                                            logger.warn(agentFailedMsg);
                                            logTailBuilder.appendLine(agentFailedMsg);
                                        } else {
                                            logger.trace(() -> "  - Agent responded to %d executions".formatted(agentReview.nbExecutions));
                                        }

                                        // All traits share one response format requiring a boolean
                                        // outcome and a string justification.
                                        LLMClient.CompletionSettings traitCompletionSettings = new LLMClient.CompletionSettings();
                                        traitCompletionSettings.responseFormat = traitResponseFormat();
                                        for (AgentReviewTrait trait : agentReview.getEnabledTraits()) {
                                            // A trait needing a reference answer is skipped when
                                            // the test has none, and one needing expectations is
                                            // skipped when expectations are blank; a trait needing
                                            // both is skipped on the first missing input checked,
                                            // the reference.
                                            if (trait.needsReference && StringUtils.isBlank(test.referenceAnswer)) {
                                                String noReferenceMsg = "  - Test '%s' has no reference answer. Skipping trait '%s' '%s'".formatted(test.id, trait.name,
                                                    trait.id);
                                                logger.debug(noReferenceMsg);
                                                logTailBuilder.appendLine(noReferenceMsg);
                                            } else if (trait.needsExpectations && StringUtils.isBlank(test.expectations)) {
                                                String noExpectationsMsg = "  - Test '%s' has no expectations. Skipping trait '%s' ('%s')"
                                                        .formatted(test.id, trait.name, trait.id);
                                                logger.debug(noExpectationsMsg);
                                                logTailBuilder.appendLine(noExpectationsMsg);
                                            } else {
                                                String traitMsg = "  - Computing trait '%s' (%s)".formatted(trait.name, trait.id);
                                                logger.debug(traitMsg);
                                                logTailBuilder.appendLine(traitMsg);

                                                // Each trait has its own judge client, prepared by
                                                // the client manager during initialization and keyed
                                                // by trait id.
                                                LLMMeshClient llmClient = llmClientManagerInFuture.llmClientPerTraitId.get(trait.id);
                                                List<LLMClient.SingleCompletionQuery> traitCompletionQueries = new ArrayList<>();
                                                // One judge query per execution, in execution order,
                                                // so the responses can later be matched by index;
                                                // with an empty execution list no judge query is
                                                // built.
                                                for (AgentReviewRawExecutionResult executionResult : executionResults) {
                                                    LLMClient.SingleCompletionQuery traitCompletionQuery = new LLMClient.SingleCompletionQuery();
                                                    traitCompletionQuery.messages.add(new LLMClient.ChatMessage("user", getTraitCompletionQuery(trait.criteria, test.query, executionResult.answer, test.referenceAnswer, test.expectations, executionResult.trajectory)));
                                                    traitCompletionQueries.add(traitCompletionQuery);
                                                }
                                                try {
                                                    List<LLMClient.SimpleCompletionResponseOrError> traitResponses = llmClient.completeQueries(traitCompletionQueries, traitCompletionSettings);
                                                    for (int recordIdx = 0; recordIdx < traitResponses.size(); recordIdx++) {
                                                        LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, llmClient.getEnrichedRef(), llmClient.getConnection(), traitCompletionQueries.get(recordIdx), traitResponses.get(recordIdx));
                                                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, llmClient.getEnrichedRef(), traitCompletionQueries.get(recordIdx), traitResponses.get(recordIdx));
                                                    }
                                                    // The abort check comes after logging, so judge
                                                    // calls already made are audited even when the run
                                                    // stops here.
                                                    if (aborted) {
                                                        throw new InterruptedException("Agent review run has been aborted while computing trait " + trait.name + " for test " + test.id);
                                                    }
                                                    enrichExecutionResultsWithValidTraitOutcomes(executionResults, traitResponses, trait, llmClient, logTailBuilder);
                                                } catch (InterruptedException e) {
                                                    throw e;
                                                } catch (Exception e) {
                                                    logTailBuilder.appendLine("Error computing trait '%s' (id: %s) for test '%s': %s".formatted(trait.name, trait.id, test.id, e.getMessage()));
                                                    logger.warn("An error happened during the trait completion queries for test %s for trait %s".formatted(test.id, trait.id), e);
                                                }
                                            }
                                        }

                                        // The result is stored even when executions are empty or
                                        // traits were skipped, so every existing test in the run
                                        // gets a result row.
                                        agentReviewInternalDB.createResult(projectKey, agentReview, run.id, test, executionResults);
                                    } catch (InterruptedException e) {
                                        throw e;
                                    } catch (Exception e) {
                                        String errMsg = "An error happened during the execution of test %s of agent review %s".formatted(testId, agentReviewId);
                                        logTailBuilder.appendLine(errMsg);
                                        logger.warn(errMsg, e);
                                        agentReviewInternalDB.createResult(projectKey, agentReview, run.id, test, Collections.emptyList());
                                    }
                                }
                            }
                            String finishMsg = "Run %s for agent review %s.%s completed.".formatted(run.id, run.projectKey, run.agentReviewId);
                            logger.info(finishMsg);
                            logTailBuilder.appendLine(finishMsg);
                            // finishRun, abortRun and failRun each return the stored final run,
                            // which becomes the future's result and what performRun_NT returns
                            // when wait is true.
                            finishedRun = agentReviewInternalDB.finishRun(agentReview.projectKey, agentReview.id, run.id);
                        } catch (InterruptedException e) {
                            logTailBuilder.appendLine("Agent review run aborted.");
                            logger.warn("Agent review run aborted", e);
                            finishedRun = agentReviewInternalDB.abortRun(projectKey, agentReview.id, run.id);
                        } catch (Exception e) {
                            logTailBuilder.appendLine("Critical error during agent review run: " + e.getMessage());
                            logger.warn("Error while running agent review", e);
                            finishedRun = agentReviewInternalDB.failRun(projectKey, agentReview.id, run.id, "Error while running agent review: " + e.getMessage());
                        } finally {
                            // The cached summary may have been computed while the run was RUNNING
                            // with zero counts, so it is invalidated whatever the outcome.
                            runHistoryCache.invalidate(new AgentReviewRunIdentifier(projectKey, agentReview.id, run.id));
                        }
                    }
                }

                // Exposes the in-memory log tail built during the run so the job display shows the
                // same lines written to the log builder.
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }

            }, 50L, new TypeToken<FutureResponse<AgentReviewRun>>() {
            });

            // A missing job id means the future was not started; the exception leaves
            // jobSubmittedSuccessfully false so the finally block closes the LLM clients.
            if (fr.jobId == null) {
                throw new RuntimeException("An error happened at startup of the run. Please check the logs");
            }
            // Registering under the run's history key is what lets abortRun and waiting callers
            // find the job later.
            futureHistoryService.register(run.getFutureHistoryKey(), fr, true);
            jobSubmittedSuccessfully = true;

            // With wait, this call blocks until the future's final response is available and
            // returns its result; without it, the freshly created run is returned while tests
            // execute in the background.
            if (wait) {
                FutureResponse<AgentReviewRun> futureResponse = futureHistoryService.waitForFinalResponse(run.getFutureHistoryKey());
                return futureResponse.result;
            } else {
                return run;
            }
        } finally {
            if (!jobSubmittedSuccessfully) {
                try {
                    llmClientManager.close();
                } catch (Exception e) {
                    logger.warn("Failed to close LLMClientManager after run submission failure", e);
                }
            }
        }
    }

    /**
     * Enriches each execution result with the outcomes of a trait.
     * Each LLM response is expected to contain a JSON object with an
     * "outcome" (boolean) and a "justification" (string) field.
     * If a response failed, or its json is invalid or empty, a warn log is added
     * and the matching execution result is left untouched.
     *
     * @param executionResults the results to enrich with outcomes
     * @param traitResponses the results returned by the LLM for a trait outcome computation
     * @param trait the trait for the outcomes computation
     * @param llmClient the client used for the computation
     * @param logTailBuilder the log builder
     */
    private static void enrichExecutionResultsWithValidTraitOutcomes(
            List<AgentReviewRawExecutionResult> executionResults,
            List<LLMClient.SimpleCompletionResponseOrError> traitResponses,
            AgentReviewTrait trait,
            LLMMeshClient llmClient,
            DKUtils.SmartLogTailBuilder logTailBuilder) {
        // Results and judge responses are paired by index, so a count mismatch would pair the
        // wrong execution with the wrong verdict; the whole trait is skipped instead.
        if (executionResults.size() != traitResponses.size()) {
            String message = "Skipping enrichment with trait outcomes because of mismatch between the %d execution results and the %d trait responses".formatted(executionResults.size(), traitResponses.size());
            logTailBuilder.appendLine(message);
            logger.warn(message);
            return;
        }
        Gson gson = new Gson();
        String llmId = llmClient.getEnrichedRef().id;
        for (int i = 0; i < executionResults.size(); i++) {
            AgentReviewRawExecutionResult executionResult = executionResults.get(i);
            LLMClient.SimpleCompletionResponseOrError traitResponse = traitResponses.get(i);
            if (!traitResponse.ok) {
                String message = "The computation of trait %s failed for the execution %d of a test: %s".formatted(trait.name, i, traitResponse.errorMessage);
                logTailBuilder.appendLine(message);
                logger.warn(message);
            } else {
                String text = traitResponse.text;
                TraitOutcome traitOutcome;
                try {
                    // Gson returns null for blank text, which is handled as the
                    // no-exploitable-json case below; malformed text throws and only that
                    // execution is skipped. For example text {"outcome": true, "justification":
                    // "ok"} yields an outcome true stored under the trait id with the judge's LLM
                    // id.
                    traitOutcome = gson.fromJson(text, TraitOutcome.class);
                } catch (RuntimeException e) {
                    String message = "The computation of trait %s for the execution %d produced an invalid json text: '%s'".formatted(trait.name, i, text);
                    logTailBuilder.appendLine(message);
                    logger.warn(message, e);
                    continue;
                }
                if (traitOutcome == null) {
                    String message = "The computation of trait %s for the execution %d produced no exploitable json text: '%s'".formatted(trait.name, i, text);
                    logTailBuilder.appendLine(message);
                    logger.warn(message);
                } else {
                    // The judge's LLM id is recorded on each outcome so results show which model
                    // produced the verdict.
                    traitOutcome.llmId = llmId;
                    executionResult.traitOutcomeByTraitId.put(trait.id, traitOutcome);
                }
            }
        }
    }


    /**
     * Creates the JSON schema for the expected trait response format :
     *     {
     *         "outcome": boolean,
     *         "justification": string,
     *     }
     * Used as the response format of the trait completion queries.
     */
    private LLMClient.ResponseFormatJson traitResponseFormat() {
        JsonObject properties = new JsonObject();
        JsonObject outcomeType = new JsonObject();
        outcomeType.addProperty("type", "boolean"); // NO_I18N
        properties.add("outcome", outcomeType);
        JsonObject justificationType = new JsonObject();
        justificationType.addProperty("type", "string"); // NO_I18N
        properties.add("justification", justificationType);

        JsonArray required = new JsonArray();
        required.add("outcome");
        required.add("justification");

        JsonObject jsonOutputSchema = new JsonObject();
        jsonOutputSchema.addProperty("type", "object"); // NO_I18N
        jsonOutputSchema.add("properties", properties);
        jsonOutputSchema.add("required", required);


        LLMClient.ResponseFormatJson jsonOutputFormat = new LLMClient.ResponseFormatJson();
        jsonOutputFormat.schema = jsonOutputSchema;
        return jsonOutputFormat;
    }

    /**
     * Fills the evaluation prompt in the order trait rule, query, agent answer, reference answer,
     * expectations, trajectory. Only the last three are replaced by NOT_PROVIDED when blank; a
     * null query or answer is rendered by String.formatted as the text "null".
     */
    private String getTraitCompletionQuery(String traitCriteria, @Nullable String query, @Nullable String answer, @Nullable String referenceAnswer, @Nullable String expectations, @Nullable String trajectory) {
        String completionQueryText = """
                You are an automatic evaluator. Your task is to judge whether the **Agent's execution** satisfies a specific **Trait rule**.

                Follow these rules strictly:

                    1. Decision rule
                        - If the Agent's Answer or if the Agent's Trajectory clearly satisfies the Trait rule → set "outcome" to true.
                        - Otherwise (partially, ambiguously, or not at all) → set "outcome" to false.

                    2. How to use the Reference Answer
                        - The Reference Answer is an optional input that can be used to compute a trait.
                        - If NOT_PROVIDED, ignore this section completely

                    3. How to use the Expectations
                        - The Expectations is an optional input that can be used to compute a trait.
                        - If NOT_PROVIDED, ignore this section completely

                    4. How to use the Agent's Trajectory
                        - The Agent's Trajectory is an output of the agent that can be used to compute a trait.
                        - It contains the intermediate steps and tool calls made by the agent.
                        - It is provided in the <AGENT_TRAJECTORY> element.
                        - If NOT_PROVIDED, ignore this section completely

                    5. Scope of evaluation
                        - Judge only the Trait rule provided.
                        - Ignore aspects unrelated to this trait unless they directly impact whether the trait is satisfied.

                    6. Output format
                        - Always respond in valid JSON with exactly these two fields:
                            - "outcome": a boolean (true or false).
                            - "justification": a short explanation (1–3 sentences).

                        Example output:
                        {
                            "outcome": true,
                            "justification": "The agent clearly satisfies the trait rule by providing all required steps with accurate reasoning, even though the wording and structure differ from the reference."
                        }

                Now perform the evaluation using ONLY the content inside the tags:

                <TRAIT_RULE>
                %s
                </TRAIT_RULE>

                <QUERY>
                %s
                </QUERY>

                <AGENT_ANSWER>
                %s
                </AGENT_ANSWER>

                <REFERENCE_ANSWER>
                %s
                </REFERENCE_ANSWER>

                <EXPECTATIONS>
                %s
                </EXPECTATIONS>

                <AGENT_TRAJECTORY>
                %s
                </AGENT_TRAJECTORY>
                """;

        return completionQueryText.formatted(
                traitCriteria,
                query,
                answer,
                getTextOrNotProvided(referenceAnswer),
                getTextOrNotProvided(expectations),
                getTextOrNotProvided(trajectory));
    }

    @Nonnull
    private String getTextOrNotProvided(@Nullable String text) {
        // Blank covers null, empty and whitespace-only text, so a reference answer made only of
        // spaces is sent as NOT_PROVIDED.
        return StringUtils.isBlank(text) ? "NOT_PROVIDED" : text;
    }

    /*
    * Returns the last commit ID of the given project, throws if the project has no log entries.
    * */
    private String getProjectLastCommitId(String projectKey) throws GitAPIException, IOException {
        TaggableObjectsService.TaggableObjectRef projectRef = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
        // Asks the project's git history for a single entry with no start or end bound and returns
        // its commit id; a project without entries throws, which performRun_NT catches and turns
        // into an empty id.
        DSSGitModel.ObjectLog objectLog = projectsJGitService.getObjectLogSince(projectRef, null, null, 1);
        if (!CollectionUtils.isEmpty(objectLog.logEntries)) {
            GitModel.DKULogEntry dkuLogEntry = objectLog.logEntries.get(0);
            return dkuLogEntry.commitId;
        } else {
            throw new RuntimeException("There are no logs entries in project %s".formatted(projectKey));
        }
    }

    /**
     * Rejects blank names, then invalidates the cached summary because it holds the run object,
     * which would otherwise keep the old name until expiry.
     */
    public AgentReviewRun renameRun(String projectKey, String agentReviewId, String runId, String newName) throws SQLException {
        if (StringUtils.isBlank(newName)) {
            throw new IllegalArgumentException("Run name cannot be empty.");
        }
        agentReviewInternalDB.updateRunName(projectKey, agentReviewId, runId, newName);
        runHistoryCache.invalidate(new AgentReviewRunIdentifier(projectKey, agentReviewId, runId));
        return agentReviewInternalDB.getRun(projectKey, agentReviewId, runId);
    }

    /**
     * Aborts the run's job only when its history entry exists and is not finished, then returns
     * the run as read before the abort request, so its stored state does not yet show the abort.
     * An unknown run id throws.
     */
    public AgentReviewRun abortRun(AuthCtx user, String projectKey, String agentReviewId, String runId) throws SQLException {
        AgentReviewRun run = agentReviewInternalDB.getRun(projectKey, agentReviewId, runId);
        if (run != null) {
            FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(run.getFutureHistoryKey());
            if (item != null && !item.finished()) {
                futureService.abort(item.jobId, user);
            }
            return run;
        } else {
            throw new IllegalArgumentException(String.format("Cannot find run %s of agent review %s.%s ", runId, projectKey, agentReviewId));
        }
    }

    public void deleteRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        deleteRuns(projectKey, agentReviewId, Collections.singletonList(runId));
    }

    /**
     * Cleanup is applied only to runs the internal DB reports as deleted: their job history entry,
     * cached summary and log directory are removed, so ids that did not match leave no partial
     * cleanup behind.
     */
    public void deleteRuns(String projectKey, String agentReviewId, List<String> runIds) throws SQLException {
        if (CollectionUtils.isEmpty(runIds)) {
            return;
        }
        List<AgentReviewRun> deletedRuns = agentReviewInternalDB.deleteRuns(projectKey, agentReviewId, runIds);
        for (AgentReviewRun run: deletedRuns) {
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
     * Overrides and human reviews feed reviewedByLogins in the run summary, so each create, update
     * and delete of them invalidates that run's cache entry.
     */
    public AgentReviewTraitOverride createTraitOverride(AuthCtx user, AgentReviewTraitOverride traitOverride, boolean resolveDisplayNames) throws SQLException {
        agentReviewInternalDB.createTraitOverride(retrieveAndCheckUserLogin(user), traitOverride);
        runHistoryCache.invalidate(new AgentReviewRunIdentifier(traitOverride.projectKey, traitOverride.agentReviewId, traitOverride.runId));
        if (resolveDisplayNames) {
            traitOverride.createdByDisplayName = resolveDisplayName(traitOverride.createdBy);
        }
        return traitOverride;
    }

    /**
     * Returns the parent result reloaded after the deletion, with display names filled, so the
     * caller can refresh the result without its deleted override.
     */
    public AgentReviewResult deleteTraitOverride(AuthCtx user, String projectKey, String traitOverrideId) throws SQLException {
        AgentReviewTraitOverride traitOverride = agentReviewInternalDB.deleteTraitOverride(retrieveAndCheckUserLogin(user), projectKey, traitOverrideId);
        runHistoryCache.invalidate(new AgentReviewRunIdentifier(traitOverride.projectKey, traitOverride.agentReviewId, traitOverride.runId));
        return getResult(projectKey, traitOverride.resultId);
    }

    public AgentReviewTraitOverride updateTraitOverride(AuthCtx user, AgentReviewTraitOverride traitOverride, boolean resolveDisplayNames) throws SQLException {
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

    public AgentReviewHumanReview createHumanReview(AuthCtx user, AgentReviewHumanReview humanReview, boolean resolveDisplayNames) throws SQLException {
        agentReviewInternalDB.createHumanReview(retrieveAndCheckUserLogin(user), humanReview);
        runHistoryCache.invalidate(new AgentReviewRunIdentifier(humanReview.projectKey, humanReview.agentReviewId, humanReview.runId));
        if (resolveDisplayNames) {
            humanReview.createdByDisplayName = resolveDisplayName(humanReview.createdBy);
        }
        return humanReview;
    }

    /**
     * The cache key takes the caller's project key rather than one read from the deleted review,
     * which is equivalent as long as the review belongs to that project.
     */
    public AgentReviewResult deleteHumanReview(AuthCtx user, String projectKey, String humanReviewId) throws SQLException {
        AgentReviewHumanReview humanReview = agentReviewInternalDB.deleteHumanReview(retrieveAndCheckUserLogin(user), projectKey, humanReviewId);
        runHistoryCache.invalidate(new AgentReviewRunIdentifier(projectKey, humanReview.agentReviewId, humanReview.runId));
        return getResult(projectKey, humanReview.resultId);
    }

    public AgentReviewHumanReview updateHumanReview(AuthCtx user, AgentReviewHumanReview humanReview, boolean resolveDisplayNames) throws SQLException {
        AgentReviewHumanReview updatedReview = agentReviewInternalDB.updateHumanReview(retrieveAndCheckUserLogin(user), humanReview);
        runHistoryCache.invalidate(new AgentReviewRunIdentifier(updatedReview.projectKey, updatedReview.agentReviewId, updatedReview.runId));
        if (resolveDisplayNames) {
            updatedReview.createdByDisplayName = resolveDisplayName(updatedReview.createdBy);
        }
        return updatedReview;
    }

    /**
     * Returns null for a null login, an unknown user, a user without display name or any lookup
     * error; errors are only logged.
     */
    private String resolveDisplayName(String login) {
        if (login == null){
            return null;
        }
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            PublicUser publicUser = usersService.getPublicUser(login);
            return publicUser != null ? publicUser.displayName : null;
        } catch (Exception e) {
            logger.warnV(e, "Error retrieving user profile for %s", login);
            return null;
        }
    }

    /**
     * Name resolution happens lazily as each result is emitted, with a cache shared across the
     * whole stream, so a login met in several results is looked up once. Logins whose profile has
     * no display name are never stored in the cache and are therefore queried again on each result
     * where they appear.
     */
    public Flux<AgentReviewResult> streamResults(String projectKey, String agentReviewId, String runId) throws SQLException {
        Map<String, String> userDisplayNameCache = new ConcurrentHashMap<>();

        return agentReviewInternalDB.streamRunResultsFullInfo(projectKey, agentReviewId, runId)
            .map(result -> {
                Set<String> usersToResolve = new HashSet<>();
                collectLogins(result, usersToResolve, userDisplayNameCache);
                getUserDisplayNames(usersToResolve, userDisplayNameCache);
                fillDisplayNames(result, userDisplayNameCache);
                return result;
            });
    }

    /**
     * Takes the latest nbRuns non-running runs, dropping blank ids; when none remain an empty flux
     * is returned without querying the heatmap.
     */
    public Flux<AgentReviewHeatmapRow> streamHeatmap(String projectKey, String agentReviewId, long nbRuns) throws SQLException {
        List<String> latestRunIds = listRunsRecentHistory_NT(projectKey, agentReviewId, nbRuns, true)
                .stream()
                .map(rhi -> rhi.run.id)
                .filter(StringUtils::isNotBlank)
                .toList();

        if (latestRunIds.isEmpty()) {
            return Flux.empty();
        }

        return agentReviewInternalDB.streamHeatmap(projectKey, agentReviewId, latestRunIds);
    }

    @Nonnull
    public AgentReviewResult getResult(String projectKey, String resultId) throws SQLException {
        // A missing result throws IllegalArgumentException, so callers such as deleteHumanReview
        // fail when the parent result no longer exists.
        AgentReviewResult result = agentReviewInternalDB.getFullResult(projectKey, resultId);
        if (result == null) {
            throw new IllegalArgumentException("Result with id %s does not exist in project %s".formatted(resultId, projectKey));
        }
        Map<String, String> userDisplayNameCache = new ConcurrentHashMap<>();
        Set<String> usersToResolve = new HashSet<>();
        collectLogins(result, usersToResolve, userDisplayNameCache);
        getUserDisplayNames(usersToResolve, userDisplayNameCache);
        fillDisplayNames(result, userDisplayNameCache);
        return result;
    }

    public List<AgentReviewTrait> listTraitsForRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        return agentReviewInternalDB.listTraitDefinitions(projectKey, agentReviewId, runId);
    }

    /**
     * Outcome of a trait computed by the review LLM, deserialized from its JSON response.
     */
    @PyModel
    public static class TraitOutcome {
        /**
         * Nullable Boolean so a judge response missing the outcome field deserializes as null
         * rather than false; llmId is not expected in the judge's JSON and is set afterwards.
         */
        public Boolean outcome;
        public String justification;
        public String llmId;
    }

    /**
     * Extracts expectations from answer and trajectory for a test in-progress.
     * The expectations will be used to evaluate the quality of the next agent runs.
     *
     * @return the text of the llm query response
     */
    public String extractExpectationsFromAnswerAndTrajectory(AuthCtx authCtx, String projectKey, String agentReviewId, String query, String answer, String trajectory) throws Exception {
        // Generates expectations text with a helper LLM: the review's helper LLM when set,
        // otherwise the instance-wide default evaluation LLM, and an error when neither is
        // configured. The prompt asks for at most five bullet expectations split into answer and
        // trajectory sections, and the raw LLM text is returned unchanged.
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = licenseEnforcementService.getFeaturesStatus();
        if (!featuresStatus.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException("Agent review requires Advanced LLM Mesh, which is not enabled in your license."); // NO_I18N
        }

        String llmId = null;
        try (Transaction t = transactionService.beginRead()) {
            AgentReview agentReview = agentReviewsDAO.getMandatory(projectKey, agentReviewId);
            llmId = agentReview.helperLLMId;
        }
        if (StringUtils.isBlank(llmId)) {
            llmId = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()
                .generativeAISettings.defaultEvalLLMCompletionModelId;
        }
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalArgumentException("No default evaluation LLM configured.");
        }
        EnrichedLLMStructuredRef enrichedRef = SpringUtils.getBean(LLMRefEnricherService.class)
            .getEnrichedLLMRef(llmId, authCtx, projectKey);

        // Only connection and LLM level guardrails apply here, since this LLM is not an agent
        // version carrying its own settings.
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, enrichedRef);

        try (LLMMeshClient llmClient = LLMMeshClientFactory.get(authCtx, projectKey, enrichedRef, guardrailsPipelineSettings, null, 1)) {
            String prompt = """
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

            LLMClient.SingleCompletionQuery llmQuery = new LLMClient.SingleCompletionQuery();
            llmQuery.messages.add(new LLMClient.ChatMessage("user", prompt));
            LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();

            // A single query is sent; a failed completion becomes an exception carrying the LLM's
            // error message after audit and logging have been emitted.
            LLMClient.SimpleCompletionResponseOrError response = llmClient.completeQueries(List.of(llmQuery), settings).get(0);
            LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, llmClient.getEnrichedRef(), llmClient.getConnection(), llmQuery, response);
            LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, llmClient.getEnrichedRef(), llmQuery, response);

            if (!response.ok) {
                throw new Exception("LLM completion failed: " + response.errorMessage);
            }
            return response.text;
        }
    }

    public int countDistinctContributors(String projectKey, String agentReviewId) throws SQLException {
        return agentReviewInternalDB.countDistinctContributors(projectKey, agentReviewId);
    }

    @Nonnull
    private String retrieveAndCheckUserLogin(AuthCtx authCtx) {
        // The login comes from the impersonated DSS user of the auth context; a blank value,
        // typical of an API key not bound to a user, is rejected before any write that records a
        // creator.
        String userLogin = authCtx.getDSSUserForImpersonation();
        if (StringUtils.isBlank(userLogin)) {
            throw new IllegalArgumentException("The provided API key does not impersonate a DSS user.");
        }
        return userLogin;
    }

    /**
     * Ensures the run's log directory exists and attaches this thread's logs to run.log in it.
     * Failures are logged and null is returned; try-with-resources accepts a null resource and
     * skips closing it, so a run proceeds without a file log.
     */
    private AutoClosableAppenderWrapper appendCurrentThreadLogsToLogFile(@Nonnull AgentReviewRun run) {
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

    private File getLogsDir(@Nonnull String projectKey, @Nonnull String agentReviewId, @Nonnull String runId) {
        // Logs live under the run directory of the DIP_HOME environment variable, in
        // agent-review/project/review/run, built through DKUFileUtils.getWithin.
        return DKUFileUtils.getWithin(new File(System.getenv("DIP_HOME"), "run"), new String[]{"agent-review", projectKey, agentReviewId, runId});
    }

    private void deleteLogsDir(@Nonnull String projectKey, @Nonnull String agentReviewId, @Nonnull String runId) {
        File logsDir = getLogsDir(projectKey, agentReviewId, runId);
        // A run that never created a log directory is skipped; deletion failures are logged so
        // deleting the run itself still succeeds.
        if (logsDir.isDirectory()) {
            try {
                DKUFileUtils.deleteDirectory(logsDir);
            } catch (IOException e) {
                logger.error(String.format("Failed to delete run logs folder: %s", logsDir.getAbsolutePath()), e);
            }
        }
    }

    private File getLogFile(@Nonnull String projectKey, @Nonnull String agentReviewId, @Nonnull String runId,
                            @Nonnull String logFileName) {
        File logsDir = getLogsDir(projectKey, agentReviewId, runId);
        return DKUFileUtils.getWithin(logsDir, new String[]{logFileName});
    }

    public SmartLogTail getLog(@Nonnull String projectKey, @Nonnull String agentReviewId,
                               @Nonnull String runId, @Nonnull String logFileName) throws IOException {
        File logFile = getLogFile(projectKey, agentReviewId, runId, logFileName);
        // A missing log file returns an empty tail instead of failing; existing files are tailed
        // with 500 passed as the tail size.
        if (logFile.exists() && logFile.isFile()) {
            return DKUtils.smartTailFile(logFile, 500);
        } else {
            return new SmartLogTail();
        }
    }

    public List<LogsService.LogDesc> listLogs(@Nonnull String projectKey, @Nonnull String agentReviewId, @Nonnull String runId) throws IOException {
        List<LogsService.LogDesc> logs = Lists.newArrayList();
        File logsDir = getLogsDir(projectKey, agentReviewId, runId);
        if (logsDir.exists() && logsDir.isDirectory()) {
            // Every file under the run directory is listed, not only run.log, each described
            // relative to the directory.
            for (File logFile : DKUFileUtils.recursiveListFiles(logsDir)) {
                logs.add(new LogsService.LogDesc(logFile, logsDir));
            }
        }

        return logs;
    }

    /**
     * Streams the content of the given logFile in compressed (gzip) format.
     *
     * @param os      The output stream. Closed once the log is written
     * @param logName the log name. The log file must exist else an exception is raised
     * @param runId   the identifier of the agent review run that holds the logs
     */
    public void streamLog(OutputStream os, @Nonnull String projectKey, @Nonnull String agentReviewId, @Nonnull String runId,
                          @Nonnull String logName) throws Exception {
        File logFile = getLogFile(projectKey, agentReviewId, runId, logName);
        // Unlike getLog, a missing file throws. The gzip stream wraps the caller's stream, so
        // closing it at the end of the block also closes the caller's output stream.
        if (logFile.exists() && logFile.isFile()) {
            logger.debug("Start compressed stream for " + logFile.getAbsolutePath());
            try (GZIPOutputStream zos = new GZIPOutputStream(os);
                 FileInputStream is = new FileInputStream(logFile)) {
                IOUtils.copy(is, zos);
            }
        } else {
            throw new IOException("Log file " + logName + " doesn't exist");
        }
    }

    /**
     * Fetch all logs of a given agent review run as a Zip and streams them
     *
     * @param os    The output stream. Closed once the logs are written
     * @param runId the identifier of the agent review run that holds the logs
     */
    public void getAllLogsZip(OutputStream os, @Nonnull String projectKey, @Nonnull String agentReviewId,
                              @Nonnull String runId) throws Exception {
        File logsDir = getLogsDir(projectKey, agentReviewId, runId);
        List<Path> logFiles = new ArrayList<>();
        try {
            if (logsDir.exists() && logsDir.isDirectory()) {
                // The walk follows symbolic links and stops at depth 5; listing errors are logged
                // and the zip is still produced with whatever files were collected.
                EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
                Files.walkFileTree(logsDir.toPath(), opts,
                    5,
                    new LogsService.LogFilesVisitor(logFiles));
            }
        } catch (IOException e) {
            logger.warn("Listing log files failed", e);
        }

        logger.info("Start compressed stream of all logs for run " + runId + " of agent review "
            + agentReviewId + " in project " + projectKey);
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(os);) {
            for (Path path : logFiles) {
                logger.info("Adding " + path.toString());
                File file = path.toFile();
                LogsService.LogDesc desc = new LogsService.LogDesc(file, logsDir);
                // Entry names come from LogDesc built against the run directory, so the archive
                // keeps the relative layout of the logs.
                ZipArchiveEntry ae = zos.createArchiveEntry(file, desc.name);
                zos.putArchiveEntry(ae);
                try (FileInputStream is = new FileInputStream(file);) {
                    IOUtils.copy(is, zos);
                }
                zos.closeArchiveEntry();
            }
        }
    }

    /**
     * Checks the project write-configuration privilege first, then that the license allows agent
     * review for this user; either failure throws.
     */
    public void checkAgentReviewWritePermission(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        licenseEnforcementService.checkAgentReviewAllowed(authCtx);
    }

    /**
     * Cache key for run summaries; as a record it compares by its three ids, and null ids are
     * rejected at construction so a run without project, review or id cannot be cached.
     */
    private record AgentReviewRunIdentifier(@Nonnull String projectKey, @Nonnull String agentReviewId, @Nonnull String runId) {
        public AgentReviewRunIdentifier {
            Objects.requireNonNull(projectKey, "projectKey");
            Objects.requireNonNull(agentReviewId, "agentReviewId");
            Objects.requireNonNull(runId, "runId");
        }
    }

    /**
     * Retrieve display names for a collection of user logins and update the provided cache.
     *
     * @param logins the collection of user logins to resolve
     * @param cache  the cache to update
     */
    private void getUserDisplayNames(Collection<String> logins, Map<String, String> cache) {
        // Only non-null logins missing from the cache are queried, in one batch; entries are added
        // only for users with a display name, and lookup errors are logged without touching the
        // cache.
        Set<String> usersToResolve = logins.stream()
            .filter(login -> login != null && !cache.containsKey(login))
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
     * Collect all user logins present in an AgentReviewResult.
     *
     * @param result          the result containing user logins
     * @param usersToResolve  the set of logins to resolve
     * @param cache           the cache of already resolved User display name
     */
    private void collectLogins(AgentReviewResult result, Set<String> usersToResolve, Map<String, String> cache) {
        // Gathers creator logins of the result, of each trait override and of each human review,
        // skipping those already in the cache; null collections are tolerated.
        if (result.createdBy != null && !cache.containsKey(result.createdBy)) {
            usersToResolve.add(result.createdBy);
        }
        if (result.traitOverridesPerTraitId != null) {
            result.traitOverridesPerTraitId.values().forEach(traitOverrides -> traitOverrides.forEach(override -> {
                if (override.createdBy != null && !cache.containsKey(override.createdBy)) {
                    usersToResolve.add(override.createdBy);
                }
            }));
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
     * Fill the display names in the AgentReviewResult using the provided cache.
     *
     * @param result          the result to update
     * @param cache           the cache of resolved logins
     */
    private void fillDisplayNames(AgentReviewResult result, Map<String, String> cache) {
        // A login missing from the cache sets the display name to null, which overwrites any
        // display name already on the object.
        if (result.createdBy != null) {
            result.createdByDisplayName = cache.get(result.createdBy);
        }
        if (result.traitOverridesPerTraitId != null) {
            result.traitOverridesPerTraitId.values().forEach(traitOverrides -> traitOverrides.forEach(override -> {
                if (override.createdBy != null) {
                    override.createdByDisplayName = cache.get(override.createdBy);
                }
            }));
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
     * Resolve and set agentDisplayName on a list of AgentReviewListItem.
     * Names are resolved through agentId, rendering "AgentName (id)" only
     * when several agents within the list share the same name. Otherwise,
     * it will render just "AgentName". Unresolved agents render as "agentId (not found)".
     */
    public void enrichAgentReviewsWithAgentNames(String projectKey, List<AgentReview.AgentReviewListItem> items) {
        // Agents are loaded directly by id in the given project, one read transaction for all ids;
        // an agent that fails to load is logged and treated as not found.
        Set<String> agentIds = items.stream().map(i -> i.agentId).collect(Collectors.toSet());

        Map<String, SavedModel> models = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String agentId : agentIds) {
                try {
                    SavedModel sm = savedModelsCRUDService.getOrNullUnsafe(projectKey, agentId);
                    if (sm != null) {
                        models.put(agentId, sm);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to retrieve agent name for id " +  agentId, e);
                }
            }
        }

        // Names are counted over the loaded agents, so duplicates are detected only among agents
        // referenced by this list. With agents x and y both named Helper, agent w named Bot and a
        // missing id z, the items show Helper (x), Helper (y), Bot and z (not found).
        Map<String, Integer> nameCounts = new HashMap<>();
        for (SavedModel sm : models.values()) {
            nameCounts.merge(sm.name, 1, Integer::sum);
        }

        for (AgentReview.AgentReviewListItem item : items) {
            SavedModel sm = models.get(item.agentId);
            if (sm != null) {
                if (nameCounts.get(sm.name) > 1) {
                    item.agentDisplayName = sm.name + " (" + sm.id + ")";
                } else {
                    item.agentDisplayName = sm.name;
                }
            } else {
                item.agentDisplayName = item.agentId + " (not found)";
            }
        }
    }

    /**
     * Single logger shared by the service and its nested and anonymous classes, including the
     * future threads, so all their messages appear under the same category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.service");
}
