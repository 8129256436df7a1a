/*
 * Imports rows of a dataset as tests in an existing Agent Review of the current project, as a
 * cobuild tool. The Request record normalizes and validates its fields, and META declares the
 * tool's name, description, privileges and handler. execute checks permissions and loads the
 * review and dataset inside a read transaction, then checks the requested columns and partitions
 * against the dataset. It starts an asynchronous creation job and waits for its final response
 * while an abort hook for the job is registered, turning a missing result or an error string into
 * a validation exception. The lifecycle, updated-object and event methods build the activity
 * messages, flag the review as updated and report hashed identifiers.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewCreateTestsFromDatasetRequest;
import com.daltetra.dip.agentreview.AgentReviewCreateTestsFromDatasetResult;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildImportDatasetAsAgentReviewTestsTool
        extends CobuildTool<CobuildImportDatasetAsAgentReviewTestsTool.Request, CobuildImportDatasetAsAgentReviewTestsTool.Result> {

    /**
     * Injected services; execute uses all seven of them.
     */
    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;
    @Autowired
    private AgentReviewService agentReviewService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private CobuildAbortHooks abortHooks;
    @Autowired
    private FutureService futureService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetAccessService datasetAccessService;

    public static final String TOOL_NAME = "import_dataset_as_agent_review_tests";
    /**
     * Applied by the Request constructor when maxRecords is null, so the value forwarded to the
     * creation job is never null.
     */
    private static final int DEFAULT_IMPORT_MAX_RECORDS = 500;

    public record Request(
            @JsonSchemaDoc("ID of the Agent Review in the current project where tests should be imported.")
            @NotBlank String agentReviewId,
            @JsonSchemaDoc("Dataset to import as tests") @NotBlank String inputDatasetName,
            @JsonSchemaDoc("Required dataset column name containing test queries") @NotBlank String queryColumnName,
            @JsonSchemaDoc("Dataset column containing the reference answer for each test. If omitted or empty, tests have no reference answer.")
            @Nullable String referenceAnswerColumn,
            @JsonSchemaDoc("Dataset column containing expectations for each test. If omitted or empty, tests have no expectations.")
            @Nullable String expectationsColumn,
            @JsonSchemaDoc("Dataset column containing the HITL validation policy for each test. Cells must contain ACCEPT or REJECT (case-sensitive). "
                    + "If no column is provided, or a cell is empty or invalid, the Agent Review default policy is used.")
            @Nullable String hitlValidationPolicyColumn,
            @JsonSchemaDoc("Maximum number of records to import. Defaults to 500. The configured system maximum may impose a lower limit.")
            @Nullable Integer maxRecords,
            @JsonSchemaDoc("Existing dataset partitions to import. If both this and latestPartitionsN are omitted, all partitions are used. Cannot be combined with latestPartitionsN.")
            @Nullable List<String> selectedPartitions,
            @JsonSchemaDoc("Strictly positive number of latest partitions to import. This option is only defined for single-dimension time-based partitioning. "
                    + "If both this and selectedPartitions are omitted, all partitions are used. Cannot be combined with selectedPartitions.")
            @Nullable Integer latestPartitionsN) {

        // Required names use trim, so null stays null and a blank string becomes empty; both still
        // fail @NotBlank. Optional columns use trimToNull, so "  " becomes null and counts as not
        // provided in validateInputColumns and in the job request. An omitted maxRecords becomes
        // 500.
        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
            inputDatasetName = StringUtils.trim(inputDatasetName);
            queryColumnName = StringUtils.trim(queryColumnName);
            referenceAnswerColumn = StringUtils.trimToNull(referenceAnswerColumn);
            expectationsColumn = StringUtils.trimToNull(expectationsColumn);
            hitlValidationPolicyColumn = StringUtils.trimToNull(hitlValidationPolicyColumn);
            maxRecords = maxRecords == null ? DEFAULT_IMPORT_MAX_RECORDS : maxRecords;
        }

        // Rejects zero and negative limits; for example maxRecords=0 fails with this message
        // before execute runs.
        @JsonIgnore
        @AssertTrue(message = "maxRecords must be a strictly positive integer")
        public boolean isMaxRecordsValid() {
            return maxRecords == null || maxRecords > 0;
        }

        // An empty selectedPartitions list counts as absent, so [] together with
        // latestPartitionsN=3 passes, and buildCreateTestsFromDatasetRequest then chooses
        // LATEST_N.
        @JsonIgnore
        @AssertTrue(message = "Specify either selectedPartitions or latestPartitionsN, not both")
        public boolean isPartitionSelectionValid() {
            return selectedPartitions == null || selectedPartitions.isEmpty() || latestPartitionsN == null;
        }

        // Only null or a value of 1 or more passes; 0 and negative counts are rejected.
        @JsonIgnore
        @AssertTrue(message = "latestPartitionsN must be a strictly positive integer")
        public boolean isLatestPartitionsNValid() {
            return latestPartitionsN == null || latestPartitionsN > 0;
        }
    }

    /**
     * execute builds this only on success, so success is always true there; every failure path
     * throws instead. createdTestFromDatasetResult is the job's own result, whose createdTestIds
     * the completion message counts.
     */
    public record Result(
            boolean success,
            String agentReviewId,
            String agentReviewLinkMarkdown,
            AgentReviewCreateTestsFromDatasetResult createdTestFromDatasetResult) {
    }

    /**
     * Static descriptor of the tool; buildHandler returns a fresh handler instance on each call.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // Text given to the calling model as tool instructions; it asks the model to reuse
            // agentReviewLinkMarkdown from the Result verbatim.
            return """
                    Imports tests from a dataset into an existing Agent Review in the current project.
                    Optional parameters can define reference answers, expectations, HITL validation policy, an import limit, and partitions.
                    If the user does not specify an import limit, use the tool's default import limit and mention in the final reply that this default was applied.
                    Returns the created test IDs and agentReviewLinkMarkdown.
                    In final replies, use this agentReviewLinkMarkdown verbatim to direct the user to the review. Do not invent or modify the link.
                    """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Importing changes the review, so write-configuration privilege on the project is
            // required, unlike the listing tool's READ_CONF.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The caller's licensed profile must allow agent review.
            return List.of(profile -> profile.mayReviewAgent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission group is fixed and does not depend on the request, which may be null
            // here.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildImportDatasetAsAgentReviewTestsTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The start message labels the link with the raw ID, because the review is not loaded yet;
        // the Result link built in execute uses the review's name instead.
        String agentReviewLink = CobuildMarkdown.markdownLink(request.agentReviewId(),
                "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), request.agentReviewId()));
        // Resolved the same way as in execute, so the link points at the dataset that will
        // actually be read, which may belong to another project.
        DatasetLocUtils.DatasetLoc inputDatasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDatasetName());
        String datasetLink = CobuildMarkdown.markdownLink(inputDatasetLoc.getId(),
                "DATASET:%s.%s".formatted(inputDatasetLoc.getProjectKey(), inputDatasetLoc.getId()));
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.IMPORT_DATASET_AS_AGENT_REVIEW_TESTS.STARTED",
                        "**Importing** tests from dataset %s into Agent Review `%s`".formatted(datasetLink, agentReviewLink),
                        "inputDatasetLinkMarkdown", datasetLink,
                        "agentReviewLinkMarkdown", agentReviewLink),
                result -> {
                    // A null list of created IDs counts as 0 tests in the completion message.
                    List<String> createdTestIds = result.createdTestFromDatasetResult().createdTestIds;
                    int createdTestCount = createdTestIds == null ? 0 : createdTestIds.size();
                    return translate(context,
                            "COBUILD.ACTIVITY.IMPORT_DATASET_AS_AGENT_REVIEW_TESTS.COMPLETED",
                            "**Imported** %s tests from dataset %s into Agent Review `%s`".formatted(createdTestCount, datasetLink,
                                    result.agentReviewLinkMarkdown()),
                            "createdTestCount", createdTestCount,
                            "inputDatasetLinkMarkdown", datasetLink,
                            "agentReviewLinkMarkdown", result.agentReviewLinkMarkdown());
                });
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Flags the target review as updated so the change can be reported for that object.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(),
                ITaggingService.TaggableType.AGENT_REVIEW, result.agentReviewId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only hashes of the identifiers go into the event; the review hash uses the loaded
        // review's ID, the dataset hash uses the name as typed.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(result.agentReviewId()));
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.inputDatasetName()));
        return new CobuildWt1Event("cobuild-agent-review-tests-import-dataset", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The dataset name may resolve to another project; the access check below receives both
        // that location and the current project key.
        DatasetLocUtils.DatasetLoc testDatasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDatasetName());
        AgentReview agentReview;
        Dataset testDataset;
        // The read transaction covers only the checks and loads; it closes before the long-running
        // job starts, so it is not held while waiting.
        try (Transaction ignored = transactionService.beginRead()) {
            agentReviewService.checkAgentReviewWritePermission(context.authCtx(), context.projectKey());
            agentReview = agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), testDatasetLoc, context.projectKey());
            testDataset = datasetAccessService.getMandatory(testDatasetLoc.getProjectKey(), testDatasetLoc.getId());
        }
        // Column and partition checks run before the job is started, so a wrong name fails fast
        // with a readable message and no job is created.
        validateInputColumns(request, testDataset);
        List<String> selectedPartitions = request.selectedPartitions();
        // Only an explicit partition list is checked against the dataset; latestPartitionsN is
        // passed through unchecked.
        if (selectedPartitions != null && !selectedPartitions.isEmpty()) {
            validatePartitionSelection(selectedPartitions, testDataset, context);
        }

        String agentReviewLinkMarkdown = CobuildMarkdown.markdownLink(agentReview.name,
                "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), agentReview.id));
        // Returns a future carrying the job ID; the tests are created by that job, not by this
        // call.
        FutureResponse<AgentReviewCreateTestsFromDatasetResult> future = agentReviewService.createTestsFromDataset(context.authCtx(), context.projectKey(),
                agentReview.id, testDatasetLoc, buildCreateTestsFromDatasetRequest(request));
        // The abort hook for this job stays registered only while waiting; try-with-resources
        // closes it whether the wait returns or throws.
        try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(future.jobId)) {
            FutureResponse<AgentReviewCreateTestsFromDatasetResult> response = futureService.waitForFinalResponse(future);
            // A final response with no result is treated as a failure instead of returning a
            // Result with a null payload.
            if (!response.hasResult || response.result == null) {
                throw new CobuildToolValidationException("Import dataset as tests did not produce a result");
            }
            // The job can finish while reporting an error in its result; a non-blank error is
            // surfaced with its own text.
            if (StringUtils.isNotBlank(response.result.error)) {
                throw new CobuildToolValidationException(response.result.error);
            }
            return new Result(true, agentReview.id, agentReviewLinkMarkdown, response.result);
        }
    }

    /**
     * Maps the tool request onto the service request. Sampling is always HEAD_SEQUENTIAL, so with
     * maxRecords=500 the first 500 rows in order are taken. A non-empty partition list wins over
     * latestPartitionsN; when neither is given, no partition fields are set and the service
     * request's defaults apply.
     */
    private static AgentReviewCreateTestsFromDatasetRequest buildCreateTestsFromDatasetRequest(Request request) {
        AgentReviewCreateTestsFromDatasetRequest createTestsRequest = new AgentReviewCreateTestsFromDatasetRequest();
        createTestsRequest.queryColumn = request.queryColumnName();
        createTestsRequest.referenceAnswerColumn = request.referenceAnswerColumn();
        createTestsRequest.expectationsColumn = request.expectationsColumn();
        createTestsRequest.hitlValidationPolicyColumn = request.hitlValidationPolicyColumn();
        createTestsRequest.maxRecords = request.maxRecords();
        createTestsRequest.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        if (request.selectedPartitions() != null && !request.selectedPartitions().isEmpty()) {
            createTestsRequest.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
            createTestsRequest.selectedPartitions = request.selectedPartitions();
        } else if (request.latestPartitionsN() != null) {
            createTestsRequest.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.LATEST_N;
            createTestsRequest.latestPartitionsN = request.latestPartitionsN();
        }
        return createTestsRequest;
    }

    /**
     * Lists the dataset's partition IDs through a handler that is closed right after, then takes
     * the set difference with the requested IDs. For example, requesting [a, b] when only a exists
     * fails with "Partition not found in dataset 'X': b. Available partitions are: a.". Duplicate
     * requested IDs collapse in the HashSet, and missing names appear in set order, not request
     * order.
     */
    private static void validatePartitionSelection(List<String> selectedPartitions, Dataset dataset,
                                                   ToolExecutionContext context) throws Exception {
        Set<String> availablePartitions;
        try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(context.authCtx(), dataset)) {
            availablePartitions = datasetHandler.listPartitions().stream()
                    .map(Partition::id)
                    .collect(Collectors.toSet());
        }
        Set<String> missingPartitions = new HashSet<>(selectedPartitions);
        missingPartitions.removeAll(availablePartitions);
        if (!missingPartitions.isEmpty()) {
            // At most 10 available IDs are listed, in set order, followed by ", ..." when there
            // are more; with 12 partitions the message shows 10 of them and then the ellipsis.
            String availablePartitionsDescription = availablePartitions.isEmpty() ? "<none>"
                    : availablePartitions.stream().limit(10).collect(Collectors.joining(", ")) + (availablePartitions.size() > 10 ? ", ..." : "");
            throw new CobuildToolValidationException("Partition%s not found in dataset '%s': %s. Available partitions are: %s."
                    .formatted(missingPartitions.size() == 1 ? "" : "s", dataset.getName(), String.join(", ", missingPartitions),
                            availablePartitionsDescription));
        }
    }

    /**
     * Fails when the dataset has no schema, since column names cannot be checked. Then every
     * provided column is checked and all missing ones are collected, so a single error names each
     * wrong field at once. Null or blank optional columns are skipped.
     */
    private static void validateInputColumns(Request request, Dataset dataset) {
        Schema schema = dataset.getSchema();
        if (schema == null || schema.getColumns() == null) {
            throw new CobuildToolValidationException("Dataset '%s' has no schema. Build the dataset or detect its schema before importing it as Agent Review tests."
                    .formatted(request.inputDatasetName()));
        }
        // Each pair holds the request field name and the requested column, so the error can name
        // the field; for example a missing expectations column is reported as
        // expectationsColumn='exp'.
        String[][] columnsToValidate = new String[][]{
                new String[]{"queryColumnName", request.queryColumnName()},
                new String[]{"referenceAnswerColumn", request.referenceAnswerColumn()},
                new String[]{"expectationsColumn", request.expectationsColumn()},
                new String[]{"hitlValidationPolicyColumn", request.hitlValidationPolicyColumn()}};
        List<String> missingColumns = new ArrayList<>();
        for (String[] columnToValidate : columnsToValidate) {
            String fieldName = columnToValidate[0];
            String requestedColumnName = columnToValidate[1];
            if (StringUtils.isNotBlank(requestedColumnName) && schema.getColumn(requestedColumnName) == null) {
                missingColumns.add("%s='%s'".formatted(fieldName, requestedColumnName));
            }
        }
        if (!missingColumns.isEmpty()) {
            List<String> availableColumns = schema.getColumns().stream()
                    .map(SchemaColumn::getName)
                    .toList();
            // The message lists every schema column and asks the caller to confirm the exact name
            // with the user, rather than guessing another column and retrying.
            throw new CobuildToolValidationException("Column%s not found in dataset '%s': %s. Available columns are: %s. Ask the user for the exact column name before retrying."
                    .formatted(missingColumns.size() == 1 ? "" : "s", request.inputDatasetName(),
                            String.join(", ", missingColumns),
                            availableColumns.isEmpty() ? "<none>" : String.join(", ", availableColumns)));
        }
    }
}
