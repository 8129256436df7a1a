/*
 * Fills existing Agent Review tests with a reference answer, and optionally expectations, taken
 * from a quick run of the reviewed agent. execute first checks the admin setting and reads the
 * review and the requested tests in one read transaction, recording IDs that are not found as
 * failures. If any test already holds values, it asks the user once for the whole batch whether to
 * overwrite them. Tests then run in parallel on a bounded pool, and each outcome lands in the
 * updated, skipped or failed lists. META describes the tool to the model, states its permissions
 * and availability, and builds a fresh handler per call.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewRawExecutionResult;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionDeniedException;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGenerateAgentReviewTestExpectationsTool extends
		CobuildTool<CobuildGenerateAgentReviewTestExpectationsTool.Request,
				CobuildGenerateAgentReviewTestExpectationsTool.Result> {

	/**
	 * Name under which the model calls the tool; META's toolName returns it.
	 */
	public static final String TOOL_NAME = "generate_answer_and_expectations_for_tests_agent_review";

	public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
		@Override
		public String toolName() {
			return TOOL_NAME;
		}

		@Override
		public String description() {
			// The model reads this text as instructions, so the rule that expectations cannot be
			// generated alone must stay consistent with processTest, which always generates the
			// reference answer.
			return """
				Generates a reference answer and expectations for existing tests in an Agent Review in the current project.
				This tool supports only two behaviors:
				- referenceAnswerOnly=true: generate only the reference answer(s)
				- referenceAnswerOnly=false: generate both the reference answer(s) and expectations
				It cannot generate only the expectations.
				If the user asks for expectations, and does not also explicitly ask for reference answers, treat it as an expectations-only request.
				For those requests, do not call this tool yet. First explain that Cobuild cannot generate expectations alone and must also generate reference answers, then ask for confirmation before proceeding.
				Use this when the target Agent Review and its tests already exist and need to be enriched from a quick run of the reviewed agent.
				Best effort: if generating one test fails, the other requested tests continue to be processed.
				Returns updated test, failed and skipped test IDs, and agentReviewLinkMarkdown.
				In final replies, use this agentReviewLinkMarkdown verbatim to direct the user to the review. Do not invent or modify the link.
				""";
		}

		@Override
		public Class<Request> requestClass() {
			return Request.class;
		}

		@Override
		public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
			// Calling the tool requires the project-level WRITE_CONF privilege.
			return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}

		@Override
		public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
			// The user's licensed profile must allow reviewing agents.
			return List.of(profile -> profile.mayReviewAgent);
		}

		@Override
		public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
			return CobuildPermissionGroups.definitionForGroup("edit_project");
		}

		@Override
		public Set<CobuildPermissionCategory> getCategories() {
			return Set.of(CobuildPermissionCategory.AIML);
		}

		@Override
		public boolean isAvailable(DSSAuthCtx authCtx) {
			// The tool is offered only while the admin setting for sending sample values is on;
			// execute repeats this check at run time.
			return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
		}

		@Override
		public CobuildTool<Request, Result> buildHandler() {
			return new CobuildGenerateAgentReviewTestExpectationsTool();
		}
	};

	@Autowired
	private AgentReviewCRUDService agentReviewCRUDService;
	@Autowired
	private AgentReviewService agentReviewService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private FutureService futureService;
	@Autowired
	private CobuildAbortHooks abortHooks;
	@Autowired
	private CobuildAskQuestionToUserService askQuestionToUserService;

	public record Request(
		@JsonSchemaDoc("Agent Review ID in the current project where the existing tests must be updated.") @NotBlank String agentReviewId,
		@JsonSchemaDoc("IDs of the existing Agent Review tests to enrich with a generated reference answer and expectations, or only a reference answer when referenceAnswerOnly=true.") @NotEmpty List<String> testIds,
		@JsonSchemaDoc("Optional. Defaults to false. Set to true only when the user asks to generate only reference answer(s). If the user asks only for expectations, do not call the tool yet and ask for confirmation to generate reference answer(s) together with expectations.") Boolean referenceAnswerOnly
	) {
		/**
		 * Normalizes input: the ID is trimmed (StringUtils.trim keeps null as null) and a null
		 * referenceAnswerOnly becomes false, so callers can unbox it directly. testIds is kept as
		 * given, duplicates included; execute deduplicates it.
		 */
		public Request {
			agentReviewId = StringUtils.trim(agentReviewId);
			referenceAnswerOnly = Boolean.TRUE.equals(referenceAnswerOnly);
		}

		/**
		 * Accessors restate the NotBlank and NotEmpty constraints of their components.
		 */
		@NotBlank
		public String agentReviewId() {
			return agentReviewId;
		}

		@NotEmpty
		public List<String> testIds() {
			return testIds;
		}

	}

	/**
	 * One failure entry: a test ID with a readable message, used both for IDs not found in the
	 * review and for tests whose processing threw.
	 */
	public record FailUpdateTestIds(
		String testId,
		String message
	) {}

	/**
	 * success is true only when no test failed; skipped tests do not count as failures.
	 * updatedCount and failedCount equal the sizes of their lists.
	 */
	@ContainsCustomerData
	public record Result(
		boolean success,
		String agentReviewId,
		String agentReviewLinkMarkdown,
		int updatedCount,
		int failedCount,
		List<AgentReviewTest> updatedTests,
		List<FailUpdateTestIds> failUpdateTestIds,
		List<String> skippedTestIds
	) {}

	/**
	 * The user's reply to the overwrite question; CANCEL covers rejection, an empty reply and any
	 * unrecognized answer.
	 */
	private enum ExistingValuesDecision {
		OVERWRITE,
		KEEP_EXISTING,
		CANCEL
	}

	private enum TestProcessingStatus {
		UPDATED,
		FAILED,
		SKIPPED
	}

	/**
	 * Outcome of one test: only the field that matches the status is set and the other is null, so
	 * updatedTest exists only for UPDATED and failedUpdateTestId only for FAILED.
	 */
	private record TestProcessingResult(
		String testId,
		TestProcessingStatus status,
		AgentReviewTest updatedTest,
		FailUpdateTestIds failedUpdateTestId
	) {}

	@Override
	public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
		// The ID resolves relative to the current project; the link shows the bare ID but targets
		// the full name.
		var agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
		var agentReviewLink = CobuildMarkdown.markdownLink(
			agentReviewRef.getId(),
			"AGENT_REVIEW:%s".formatted(agentReviewRef.getFullName())
		);
		// The started message counts distinct IDs, so [a, a, b] gives 2. The completed message
		// uses updatedCount instead, so it excludes skipped and failed tests.
		var count = request.testIds().stream().distinct().count();
		var referenceAnswerOnly = request.referenceAnswerOnly();
		return createDescriptionLifecycle(
			translate(
				context,
				referenceAnswerOnly
					? "COBUILD.ACTIVITY.AGENT_REVIEW_GENERATE_ANSWER_EXPECTATIONS_TESTS.STARTED.REFERENCE_ANSWER_ONLY"
					: "COBUILD.ACTIVITY.AGENT_REVIEW_GENERATE_ANSWER_EXPECTATIONS_TESTS.STARTED",
				referenceAnswerOnly
					? "**Generating** reference answer for {{count}} Agent Review test{{count == 1 ? '' : 's'}} in %s".formatted(agentReviewLink)
					: "**Generating** answer and expectations for {{count}} Agent Review test{{count == 1 ? '' : 's'}} in %s".formatted(agentReviewLink),
				"count",
				count,
				"agentReviewLinkMarkdown",
				agentReviewLink
			),
			result -> translate(
				context,
				referenceAnswerOnly
					? "COBUILD.ACTIVITY.AGENT_REVIEW_GENERATE_ANSWER_EXPECTATIONS_TESTS.COMPLETED.REFERENCE_ANSWER_ONLY"
					: "COBUILD.ACTIVITY.AGENT_REVIEW_GENERATE_ANSWER_EXPECTATIONS_TESTS.COMPLETED",
				referenceAnswerOnly
					? "**Generated** reference answer for {{count}} Agent Review test{{count == 1 ? '' : 's'}} in %s{{failedCount == 0 ? '' : ' (' + failedCount + ' failed)'}}".formatted(result.agentReviewLinkMarkdown())
					: "**Generated** answer and expectations for {{count}} Agent Review test{{count == 1 ? '' : 's'}} in %s{{failedCount == 0 ? '' : ' (' + failedCount + ' failed)'}}".formatted(result.agentReviewLinkMarkdown()),
				"count",
				result.updatedCount(),
				"failedCount",
				result.failedCount(),
				"agentReviewLinkMarkdown",
				result.agentReviewLinkMarkdown()
			)
		);
	}

	@Override
	public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
		return List.of(
			CobuildTaggableObjectChange.updated(
				new TaggableObjectsService.TaggableObjectRef(
					context.projectKey(),
					ITaggingService.TaggableType.AGENT_REVIEW,
					result.agentReviewId()
				)
			)
		);
	}

	@Override
	public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
		var params = new JsonObject();
		// Only a hash of the review ID goes into the event.
		params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(result.agentReviewId()));
		return new CobuildWt1Event("cobuild-agent-review-test-generate-answer-expectations", params);
	}

	/**
	 * Starts a quick run of the reviewed agent for one test and blocks until its final response.
	 * It throws when there is no result; processTest turns that into a FAILED outcome.
	 */
	private AgentReviewRawExecutionResult runQuickTest(ToolExecutionContext context, AgentReviewTest test) throws Exception {
		var future = agentReviewService.performQuickRun_NT(context.authCtx(), context.projectKey(), test);
		// The abort hook for the run's job is registered only while waiting; try-with-resources
		// removes it afterwards.
		try (var ignored = abortHooks.pushFutureJobHook(future.jobId)) {
			var response = futureService.waitForFinalResponse(future);
			if (!response.hasResult) {
				throw new IllegalStateException("Quick run did not produce a result");
			}
			return response.result;
		}
	}

	/**
	 * Derives expectations from the test's query plus the answer and trajectory of the quick run
	 * just made, and blocks like runQuickTest.
	 */
	private String runExpectationExtraction(
		ToolExecutionContext context,
		Request request,
		AgentReviewTest test,
		AgentReviewRawExecutionResult rawExecutionResult
	) throws Exception {
		var future = agentReviewService.performExtractExpectationsFromAnswerAndTrajectory_NT(
			context.authCtx(),
			context.projectKey(),
			request.agentReviewId(),
			test.query,
			rawExecutionResult.answer,
			rawExecutionResult.trajectory
		);
		try (var ignored = abortHooks.pushFutureJobHook(future.jobId)) {
			var response = futureService.waitForFinalResponse(future);
			if (!response.hasResult) {
				throw new IllegalStateException("Expectation generation did not produce a result");
			}
			return response.result;
		}
	}

	/**
	 * Asks one blocking question with two options and maps the reply by comparing it with the same
	 * translated labels that were offered.
	 */
	private ExistingValuesDecision askForOverwriteConfirmation(ToolExecutionContext context, boolean referenceAnswerOnly) throws Exception {
		var title = translate(
			context,
			referenceAnswerOnly
				? "COBUILD.AGENT_REVIEW.TEST_EXPECTATIONS.OVERWRITE_CONFIRMATION.TITLE.REFERENCE_ANSWER_ONLY"
				: "COBUILD.AGENT_REVIEW.TEST_EXPECTATIONS.OVERWRITE_CONFIRMATION.TITLE",
			referenceAnswerOnly
				? "Some tests already contain a reference answer. Overwrite existing values?"
				: "Some tests already contain a reference answer or expectations. Overwrite existing values?"
		);
		var overwriteExistingValues = translate(
			context,
			"COBUILD.AGENT_REVIEW.TEST_EXPECTATIONS.OVERWRITE_CONFIRMATION.ANSWER.OVERWRITE",
			"Overwrite existing values"
		);
		var keepExistingValues = translate(
			context,
			"COBUILD.AGENT_REVIEW.TEST_EXPECTATIONS.OVERWRITE_CONFIRMATION.ANSWER.KEEP",
			"Keep existing values"
		);

		var response = askQuestionToUserService.askBlocking(
			context,
			new CobuildAskQuestionToUserService.QuestionRequest(
				title,
				List.of(overwriteExistingValues, keepExistingValues),
				false,
				false,
				false
			)
		);

		// A rejected question, or one with no answer, is treated as cancellation.
		if (response.rejected() || response.answers() == null || response.answers().isEmpty()) {
			return ExistingValuesDecision.CANCEL;
		}
		var answer = response.answers().get(0);
		if (overwriteExistingValues.equals(answer)) {
			return ExistingValuesDecision.OVERWRITE;
		}
		if (keepExistingValues.equals(answer)) {
			return ExistingValuesDecision.KEEP_EXISTING;
		}
		return ExistingValuesDecision.CANCEL;
	}

	/**
	 * Handles one test and never throws: any exception becomes FAILED with its message, or the
	 * exception's simple class name when the message is blank. The skip rule matches the count in
	 * execute. Example: with referenceAnswerOnly=true and keep-existing, a test holding only
	 * expectations is not skipped; it gets a reference answer and its expectations stay as they
	 * were.
	 */
	private TestProcessingResult processTest(
		ToolExecutionContext context,
		Request request,
		AgentReviewTest agentReviewTest,
		boolean overwriteExisting
	) {
		var testId = agentReviewTest.id;
		var referenceAnswerOnly = request.referenceAnswerOnly();
		try {
			if (!overwriteExisting && (
					StringUtils.isNotBlank(agentReviewTest.referenceAnswer)
					|| (!referenceAnswerOnly && StringUtils.isNotBlank(agentReviewTest.expectations))
				)) {
				return new TestProcessingResult(testId, TestProcessingStatus.SKIPPED, null, null);
			}

			var rawExecutionResult = runQuickTest(context, agentReviewTest);
			// Modifies the test object fetched in execute; if extraction then throws, updateTest
			// is never reached and nothing is saved for that test.
			agentReviewTest.referenceAnswer = rawExecutionResult.answer;
			if (!referenceAnswerOnly) {
				agentReviewTest.expectations = runExpectationExtraction(context, request, agentReviewTest, rawExecutionResult);
			}
			// The test is saved only after every requested step has succeeded.
			agentReviewService.updateTest(context.authCtx(), agentReviewTest);
			return new TestProcessingResult(testId, TestProcessingStatus.UPDATED, agentReviewTest, null);
		} catch (Exception e) {
			return new TestProcessingResult(
				testId,
				TestProcessingStatus.FAILED,
				null,
				new FailUpdateTestIds(testId, StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()))
			);
		}
	}

	@Override
	public Result execute(ToolExecutionContext context, Request request) throws Exception {
		// The availability check is repeated here because execution must not proceed once the
		// setting is off.
		if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
			throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
		}
		// Deduplicates the requested IDs; their order is not kept.
		var uniqueTestIds = new HashSet<>(request.testIds());

		AgentReview agentReview;
		List<AgentReviewTest> testsToProcess;
		List<FailUpdateTestIds> failedTestIds;
		// The read transaction covers only the permission check, loading the review and fetching
		// tests; it closes before the long-running quick runs start.
		try (var ignored = transactionService.beginRead()) {
			agentReviewService.checkAgentReviewWritePermission(context.authCtx(), context.projectKey());
			agentReview = agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());

			// The reactive stream of matching tests is collected into a list and blocked on until
			// complete.
			testsToProcess = agentReviewService.streamTests(
				context.projectKey(),
				request.agentReviewId(),
				List.copyOf(uniqueTestIds)
			).collectList().block();

			// Missing IDs are the requested ones minus those found. Example: requesting {t1, t2,
			// t3} and finding t1 and t3 records t2 as failed with a not-found message. The list is
			// mutable because processing failures are appended to it later.
			var missingTestIds = new HashSet<>(uniqueTestIds);
			missingTestIds.removeAll(testsToProcess.stream().map(test -> test.id).collect(Collectors.toSet()));
			failedTestIds = new ArrayList<>(missingTestIds.stream()
				.map(testId -> new FailUpdateTestIds(
					testId,
					"Test ID '%s' was not found in agent review '%s'.".formatted(testId, request.agentReviewId())
				))
				.toList());
		}

		// The call fails only when no requested test exists; partial matches go ahead and report
		// the missing IDs.
		if (testsToProcess.isEmpty()) {
			throw new CobuildToolValidationException(
				"None of the requested test IDs were found in agent review '%s'.".formatted(request.agentReviewId())
			);
		}

		var referenceAnswerOnly = request.referenceAnswerOnly();
		var existingValuesDecision = ExistingValuesDecision.KEEP_EXISTING;
		// Applies the same rule as processTest to decide whether the overwrite question is needed,
		// so the question is asked at most once per call.
		var testsWithExistingValuesCount = (int) testsToProcess.stream()
			.filter(test ->
				StringUtils.isNotBlank(test.referenceAnswer)
				|| (!referenceAnswerOnly && StringUtils.isNotBlank(test.expectations))
			)
			.count();
		if (testsWithExistingValuesCount > 0) {
			existingValuesDecision = askForOverwriteConfirmation(context, referenceAnswerOnly);
			if (existingValuesDecision == ExistingValuesDecision.CANCEL) {
				// Cancelling stops the call before any test runs, so nothing has been changed.
				throw new CobuildPermissionDeniedException("The user chose not to continue. No changes were performed.");
			}
		}
		// When no test holds existing values, the KEEP_EXISTING default changes nothing, because
		// no test meets the skip rule.
		var overwriteExisting = existingValuesDecision == ExistingValuesDecision.OVERWRITE;

		var updatedTests = new ArrayList<AgentReviewTest>();
		var skippedTestIds = new ArrayList<String>();
		// The pool holds one thread per test, up to 10. testsToProcess is non-empty here, so 3
		// tests give 3 threads and 25 tests give 10.
		var executor = Executors.newFixedThreadPool(Math.min(testsToProcess.size(), 10));
		try {
			// One asynchronous task is submitted per test. All tasks share the same context,
			// request and overwrite flag.
			var futures = testsToProcess.stream()
				.map(agentReviewTest -> DKUCompletableFuture.callAsync(
					() -> processTest(context, request, agentReviewTest, overwriteExisting),
					executor
				))
				.toList();

			// Waits for every task. Because processTest catches its own exceptions, each future
			// yields a result that is sorted by status.
			for (var result : DKUCompletableFuture.collectResponses(futures)) {
				switch (result.status()) {
					case UPDATED -> updatedTests.add(result.updatedTest());
					case SKIPPED -> skippedTestIds.add(result.testId());
					case FAILED -> failedTestIds.add(result.failedUpdateTestId());
				}
			}
		} finally {
			// shutdownNow in finally releases the pool's threads even if collecting the results
			// throws.
			executor.shutdownNow();
		}

		// The returned link shows the review's name and targets its project-qualified ID, so it
		// can differ from the link built for the lifecycle message.
		return new Result(
			failedTestIds.isEmpty(),
			request.agentReviewId(),
			CobuildMarkdown.markdownLink(
				agentReview.name,
				"AGENT_REVIEW:%s.%s".formatted(context.projectKey(), agentReview.id)
			),
			updatedTests.size(),
			failedTestIds.size(),
			updatedTests,
			failedTestIds,
			skippedTestIds
		);
	}
}
