/*
 * Fires a manual run of one scenario in the current project and, if asked, waits for that run to
 * start or finish. execute first loads the scenario and checks privileges inside a read
 * transaction. It then fires the run through the trigger service and registers an abort hook keyed
 * by the scenario, trigger and run IDs. Without waiting it closes the hook and returns only the
 * IDs. With waiting it keeps the hook open while it polls for the run record, blocking first on
 * the scenario thread when completion was requested. META describes the tool and builds handler
 * instances, and the lifecycle and analytics methods format the request and result for display and
 * tracking.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildRunScenarioTool extends CobuildTool<CobuildRunScenarioTool.Request, CobuildRunScenarioTool.Result> {
	public static final String TOOL_NAME = "run_scenario";

	/**
	 * Overall polling budget of 120 000 ms (two minutes) for finding the run record; both waiting
	 * paths use it.
	 */
	private static final long MAX_WAIT_FOR_START_MS = 120_000;
	/**
	 * Length of the first sleep between polls, and also the amount each later sleep grows by.
	 */
	private static final long INITIAL_WAIT_MS = 200;
	/**
	 * Upper bound on any single sleep between polls, so late polls happen at least every 5000 ms.
	 */
	private static final long MAX_WAIT_MS = 5000;

	/**
	 * A null waitForStart or waitForCompletion is treated as false, and waitForCompletion true
	 * forces waiting for start as well.
	 */
	public record Request(
			@JsonSchemaDoc("ID of the scenario to run.") @NotBlank String scenarioId,
			@JsonSchemaDoc("Optional scenario trigger parameters to pass to the run.") @Nullable JsonObject params,
			@JsonSchemaDoc("Optional. If true, wait until the scenario run starts and return the run ID.") @Nullable Boolean waitForStart,
			@JsonSchemaDoc("Optional. If true, wait until the scenario run completes and return outcome and timing.") @Nullable Boolean waitForCompletion
	) {
		@Override
		@NotBlank
		public String scenarioId() {
			return scenarioId;
		}
	}

	/**
	 * scenarioRunId, outcome, startedOn and endedOn stay null when the caller did not wait; when
	 * it did wait, outcome is null without a current outcome and endedOn is null while the run's
	 * end is not positive.
	 */
	public record Result(String scenarioId, String triggerId, String triggerRunId, @Nullable String scenarioRunId,
						 @Nullable String outcome, @Nullable Long startedOn, @Nullable Long endedOn) {}

	public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

		@Override
		public String toolName() {
			return TOOL_NAME;
		}

		@Override
		public String description() {
			return "Trigger a manual run of a scenario in the current project. Optionally wait for run start or completion.";
		}

		@Override
		public Class<Request> requestClass() {
			return Request.class;
		}

		// execute checks both privileges again against the caller's auth context, and it also
		// requires WRITE_CONF when the scenario has no run-as user.
		@Override
		public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
			return List.of(
					Privileges.ProjectLevelPrivilegeType.READ_CONF,
					Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS);
		}

		@Override
		public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
			return List.of(profile -> profile.mayReadProjectContent);
		}

		// The permission group does not depend on the request, so a null request yields the same
		// definition.
		@Override
		public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
			return CobuildPermissionGroups.definitionForGroup(
					"edit_project");
		}

		@Override
		public CobuildTool<Request, Result> buildHandler() {
			return new CobuildRunScenarioTool();
		}
	};

	@Autowired
	private ScenariosService scenariosService;
	@Autowired
	private ScenariosTriggerService scenariosTriggerService;
	@Autowired
	private FutureService futureService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private IPermissionsService permissionsService;
	@Autowired
	private CobuildAbortHooks abortHooks;

	/**
	 * The start text names the requested scenario, while the completion text names the scenario
	 * from the result and picks one of two templates depending on whether an outcome is present.
	 */
	@Override
	public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
		return createDescriptionLifecycle(
				translate(context, "COBUILD.ACTIVITY.RUN_SCENARIO.STARTED",
						"**Running** scenario [%s](SCENARIO:%s.%s)".formatted(request.scenarioId(), context.projectKey(), request.scenarioId()),
						"scenario", request.scenarioId(),
						"projectKey", context.projectKey()
				),
				result -> {
					if (result.outcome() == null) {
						return translate(context, "COBUILD.ACTIVITY.RUN_SCENARIO.COMPLETED",
								"**Ran** scenario [%s](SCENARIO:%s.%s)".formatted(result.scenarioId(), context.projectKey(), result.scenarioId()),
								"scenario", result.scenarioId(),
								"projectKey", context.projectKey()
						);
					}
					return translate(context, "COBUILD.ACTIVITY.RUN_SCENARIO_WITH_OUTCOME.COMPLETED",
							"**Ran** scenario [%s](SCENARIO:%s.%s) (outcome: %s)".formatted(result.scenarioId(), context.projectKey(), result.scenarioId(), result.outcome()),
							"scenario", result.scenarioId(),
							"outcome", result.outcome(),
							"projectKey", context.projectKey()
					);
				}
		);
	}

	@Override
	public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
		JsonObject params = new JsonObject();
		params.addProperty("scenarioh", CobuildToolUtils.dkuHashCode(request.scenarioId()));
		return new CobuildWt1Event("cobuild-scenario-run", params);
	}

	@Override
	public Result execute(ToolExecutionContext context, Request request) throws Exception {
		Scenario scenario;
		// The read transaction covers only the lookup and the privilege checks, and it is closed
		// before the run is fired.
		try (Transaction ignored = transactionService.beginRead()) {
			scenario = scenariosService.getMandatoryUnsafe(context.projectKey(), request.scenarioId());
			permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
			permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS);
			// Example: a scenario whose run-as user is blank or null needs WRITE_CONF on top of
			// READ_CONF and RUN_SCENARIOS, while one with a run-as user set needs only the two.
			if (StringUtils.isBlank(scenario.getRunAsUser())) {
				permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			}
		}

		// Absent params become an empty JSON object, so the trigger service always receives an
		// object.
		JsonObject params = request.params() != null ? request.params() : new JsonObject();
		TriggerFire triggerFire = scenariosTriggerService.manualRun(
				context.authCtx(),
				scenario,
				"Cobuild manual run",
				params
		);

		// The hook is registered with the scenario, trigger and run IDs as soon as the run is
		// fired. In the waiting path, the try-with-resources below closes it when waiting ends,
		// including on an exception; without waiting, it is closed before returning.
		FutureAborter.AutoCloseableAbortHook abortHook = abortHooks.pushScenarioRunHook(
				context,
				scenario.getId(),
				triggerFire.getTrigger().getId(),
				triggerFire.getRunId()
		);

		// wait for completion implies waiting for run start
		boolean waitForCompletion = Boolean.TRUE.equals(request.waitForCompletion());
		// Example: waitForStart null and waitForCompletion true give waitForStart true;
		// waitForStart true and waitForCompletion null give waitForStart true but
		// waitForCompletion false.
		boolean waitForStart = waitForCompletion || Boolean.TRUE.equals(request.waitForStart());

		// On this path the hook is closed at once and the result carries only the scenario,
		// trigger and run IDs.
		if (!waitForStart) {
			abortHook.close();
			return new Result(
					scenario.getId(),
					triggerFire.getTrigger().getId(),
					triggerFire.getRunId(),
					null,
					null,
					null,
					null
			);
		}

		ScenariosService.ScenarioRunDetails details;
		// Reusing the existing hook variable as the resource closes it on every exit from the
		// block, including the validation exception thrown just below.
		try (FutureAborter.AutoCloseableAbortHook hook = abortHook) {
			if (waitForCompletion) {
				// The thread ID is taken from the scenario's last run, and a blank value ends the
				// call with a validation error.
				String threadId = scenariosTriggerService.getLastScenarioThreadId(scenario);
				if (StringUtils.isBlank(threadId)) {
					throw new CobuildToolValidationException("Could not retrieve a thread ID for run %s of scenario %s".formatted(
							triggerFire.getRunId(),
							scenario.getId()
					));
				}

				// Wait for the scenario to finish, then fetch its run details
				futureService.waitForFinalResponse(threadId);
				// After the thread has given its final response, the run record is looked up with
				// the same polling and two-minute budget used by the start-only path.
				details = waitForScenarioRun(triggerFire, MAX_WAIT_FOR_START_MS);
			} else {
				details = waitForScenarioRun(triggerFire, MAX_WAIT_FOR_START_MS);
			}
		}

		// waitForScenarioRun only returns details whose scenarioRun is non-null, so it is safe to
		// dereference here.
		ScenarioRun scenarioRun = details.scenarioRun;
		String outcome = scenarioRun.getCurrentOutcome() == null ? null : scenarioRun.getCurrentOutcome().name();
		// Example: an end of 0 becomes null in the result, while an end of 1700 stays 1700.
		Long endedOn = scenarioRun.getEnd() > 0 ? scenarioRun.getEnd() : null;
		return new Result(
				scenario.getId(),
				triggerFire.getTrigger().getId(),
				triggerFire.getRunId(),
				scenarioRun.getRunId(),
				outcome,
				scenarioRun.getStart(),
				endedOn
		);
	}

	/**
	 * Polls for the run started by this trigger fire, with a linear backoff. Example: sleeps of
	 * 200, 400, 600, 800 and 1000 ms add up to 3000 ms after five unsuccessful polls, and from the
	 * 25th sleep onward each sleep is 5000 ms. The elapsed time is checked before each poll, so
	 * the total wait can exceed timeoutMs by up to one sleep plus one lookup. If the thread is
	 * interrupted during a sleep, Thread.sleep throws InterruptedException.
	 */
	private ScenariosService.ScenarioRunDetails waitForScenarioRun(TriggerFire triggerFire, long timeoutMs) throws Exception {
		long start = System.nanoTime();
		long timeoutNanos = timeoutMs * 1_000_000;
		long waitMs = INITIAL_WAIT_MS;

		while ((System.nanoTime() - start) < timeoutNanos) {
			// Stop waiting if the thread was interrupted
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("Interrupted while waiting for scenario run");
			}

			ScenariosService.ScenarioRunDetails details = scenariosService.getScenarioRunStartedByTriggerFire(
					triggerFire.projectKey,
					triggerFire.scenarioId,
					triggerFire.trigger.id,
					triggerFire.runId
			);
			if (details.scenarioRun != null) {
				return details;
			}

			Thread.sleep(waitMs);
			// Each sleep grows by INITIAL_WAIT_MS until it reaches MAX_WAIT_MS.
			waitMs = Math.min(waitMs + INITIAL_WAIT_MS, MAX_WAIT_MS);
		}

		// Running out of the budget is reported as a validation error that names the scenario ID.
		throw new CobuildToolValidationException("Timed out while waiting for scenario '%s' to start".formatted(triggerFire.scenarioId));
	}

}
