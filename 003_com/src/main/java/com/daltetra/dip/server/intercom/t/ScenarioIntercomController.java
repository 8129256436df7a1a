/*
 * Serves HTTP endpoints that let code running inside a scenario call back into the server,
 * identified by an API ticket whose payload is a trigger fire, a scenario run or a step run. Each
 * handler opens the ticket through the ticket auth service, recovers the run context from the
 * payload, and acts on it: it fires triggers, runs steps as futures, records report items, reads
 * or sets run variables, sends messages, or fetches builds and diagnostics. Most handlers use a
 * read transaction. Most also write a success or failure audit record around the work and rethrow
 * any exception after auditing it. Running a step goes through the inner future thread, which
 * links itself to the ticket for the length of the step.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.MessageLookupBuilder;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.APITicketService.Ticket;
import com.daltetra.dip.security.tickets.APITicketService.TicketUsage;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every endpoint here authenticates through the request's API ticket rather than a user session.
 * The ticket payload type decides which endpoints accept it: trigger endpoints need a TriggerFire,
 * step report items need a StepRun, and run-level endpoints take either a ScenarioRun or a
 * StepRun.
 */
@Controller
public class ScenarioIntercomController extends DIPInternalControllerBase {

    @Autowired
    TransactionService transactionService;

    @Autowired
    ScenariosService scenariosService;

    /**
     * Shared run context that getAllVariables sets only for the time it builds a variable lookup
     * and clears afterwards.
     */
    @Autowired
    ScenarioRunContext scenarioRunContext;

    @Autowired
    ScenarioRunsService scenarioRunsService;

    @Autowired
    ScenariosTriggerService scenariosTriggerService;

    @Autowired
    FutureService futureService;

    @Autowired
    APITicketService apiTicketService;

    @Autowired
    TicketAuthService authService;

    @Autowired
    IntegrationChannelsDAO integrationChannelsDAO;

    @Autowired
    GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    VariablesService variablesService;

    /**
     * Used for step report items, a step run's extra report items after it runs, and an object's
     * latest build.
     */
    @Autowired
    ReadWriteJobsInternalDB jobsDBService;

    @Autowired
    AuditTrailService auditTrailService;

    @Autowired
    ProjectsService projectsService;

    @AuditedCall(value={"msgType", "integration-channel-get", "id", "${id}"})
    @RequestMapping(value = "/api/tintercom/integration-channels/get")
    public void lookup(HttpServletRequest req, HttpServletResponse resp,
            String id
            ) throws Exception {
        // Both resources close in reverse order, so the ticket usage ends before the read
        // transaction.
        try (Transaction t = transactionService.beginRead();
             TicketUsage tu = authService.getAndUseMandTicket(req)) {
            IntegrationChannel channel = integrationChannelsDAO.getMandatory(id);
            // The channel is written with its configuration replaced by null, so the JSON response
            // carries the channel's other fields but not its configuration.
            channel = channel.withConfiguration(null);
            writeJSON(resp, channel);
        }
    }


    @AuditInline
    @RequestMapping(value = "/api/tintercom/scenarios/fire-trigger")
    public void fireTrigger(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required=false) String triggerState,
            @RequestParam(required=false) String triggerFireParams
            ) throws Exception {
        // Declared outside the try so the catch can put the trigger's ids on the failure record
        // once the payload has been read.
        TriggerFire triggerFire = null;
        try {
            try (Transaction t = transactionService.beginRead();
                 TicketUsage tu = authService.getAndUseMandTicket(req)) {


                Ticket ticket = tu.getTicket();
                // A ticket issued for a scenario run or step run is refused here; only
                // trigger-fire tickets may fire a trigger.
                if (!(ticket.getPayload() instanceof TriggerFire)) {
                    throw new IllegalArgumentException("The API ticket used is not associated with a scenario trigger");
                }

                // Assigned before the optional overrides, so if parsing triggerFireParams throws,
                // triggerFire is already non-null and the failure record still carries projectKey,
                // scenarioId and triggerId.
                triggerFire = (TriggerFire) ticket.getPayload();
                // Each override is applied only when its parameter is present, and each replaces
                // triggerFire with the result of its with call. For example, a call with only
                // triggerState set keeps the ticket's params and changes just the state.
                if (triggerState != null) {
                    triggerFire = triggerFire.withTriggerState(triggerState);
                }
                if (triggerFireParams != null) {
                    triggerFire = triggerFire.withParams(JSON.parse(triggerFireParams, JsonObject.class));
                }
                // Set on the final object after both overrides, so the flag survives whichever
                // with calls replaced triggerFire.
                triggerFire.executedFromExternal = true;

                auditTrailService.generic("scenario-fire-trigger")
                    .with("projectKey", triggerFire.getProjectKey())
                    .with("scenarioId", triggerFire.getScenarioId())
                    .with("triggerId", triggerFire.getTrigger().getId())
                    .emit();
            }

        } catch (Exception e) {
            if (triggerFire != null) {
                auditTrailService.failure("scenario-fire-trigger", e)
                    .with("projectKey", triggerFire.getProjectKey())
                    .with("scenarioId", triggerFire.getScenarioId())
                    .with("triggerId", triggerFire.getTrigger().getId())
                    .emit();
            } else {
                auditTrailService.failure("scenario-fire-trigger", e).emit();
            }
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/tintercom/scenarios/run-step")
    public void runStep(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String stepData
    ) throws Exception {
        // Parsed before the try, so a malformed stepData throws straight to the caller without a
        // failure audit record. It also means step is never null in the catch below.
        Step step = JSON.parse(stepData, Step.class);
        ScenarioRun scenarioRun = null;
        try {
            try (Transaction t = transactionService.beginRead()) {

                // A blank id or name is filled from the step type's registry meta. The id is
                // derived before the ticket is read, so the audit records below always have an id
                // to log.
                if (StringUtils.isBlank(step.getId())) {
                    step = step.withId(StepRegistry.getMeta(step).buildId(step));
                }

                if (StringUtils.isBlank(step.getName())) {
                    step = step.withName(StepRegistry.getMeta(step).buildName(step));
                }

                try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
                    Ticket ticket = ticketUsage.getTicket();
                    scenarioRun = getScenarioRunFromTicket(ticket);
                    // The step runs as the scenario run's run-as user and in that run's context.
                    // The ticket is handed to the future thread so the thread can link its
                    // execution to the ticket.
                    RunStepFutureThread ft = new RunStepFutureThread(scenarioRun.getScenario(), scenarioRun, step, scenarioRun.getRunAsUser(), ticket);
                    // The future response is written as it comes back from the future service,
                    // wrapping the StepRun the thread produces.
                    FutureResponse<StepRun> fr = futureService.runFuture(ft, 0, new TypeToken<FutureResponse<StepRun>>(){});
                    writeJSON(resp, fr);
                }

                // Emitted only after the response has been written. If the audit call itself
                // throws, the catch records a failure even though the client already received a
                // result.
                auditTrailService.generic("scenario-run-step")
                        .with("projectKey", scenarioRun.getScenario().getProjectKey())
                        .with("scenarioId", scenarioRun.getScenario().getId())
                        .with("scenarioRunId", scenarioRun.getRunId())
                        .with("stepId", step.getId())
                        .emit();
            }
        } catch (Exception e) {
            if (scenarioRun != null) {
                auditTrailService.failure("scenario-run-step", e)
                        .with("projectKey", scenarioRun.getScenario().getProjectKey())
                        .with("scenarioId", scenarioRun.getScenario().getId())
                        .with("scenarioRunId", scenarioRun.getRunId())
                        .with("stepId", step.getId())
                        .emit();
            } else {
                auditTrailService.failure("scenario-run-step", e).emit();
            }
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/tintercom/scenarios/add-step-report-item")
    public void addStepReportItem(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam(required=false) String objectRef,
                                  @RequestParam(required=false) String partition,
                                  @RequestParam("reportItem") String reportItemData
    ) throws Exception {
        StepRun stepRun = null;
        // Parsed outside the try, like runStep's step, so its parse errors are not audited.
        ReportItem reportItem = JSON.parse(reportItemData, ReportItem.class);
        try{
            try (Transaction t = transactionService.beginRead()) {
                try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
                    Ticket ticket = ticketUsage.getTicket();
                    // Only a step-run ticket is accepted, because the item must attach to a
                    // specific step of a specific run.
                    stepRun = getStepRunFromTicket(ticket);

                    String contextProjectKey = stepRun.getScenarioRun().getScenario().getProjectKey();

                    // A non-blank objectRef is resolved against the scenario's project, so a bare
                    // reference targets an object in that project. A blank or missing objectRef
                    // gives a location in the scenario's project with an empty object id.
                    AnyLoc loc = StringUtils.isNotBlank(objectRef) ?
                            AnyLoc.resolveSmart(contextProjectKey, objectRef) :
                            new AnyLoc(contextProjectKey, "");

                    // The third argument is null. The run and step run from the ticket are passed
                    // so the item is tied to this step's execution.
                    jobsDBService.tryRegisterFlowObjectEvent(loc, partition, null, stepRun.getScenarioRun(), stepRun, reportItem);
                }
                auditTrailService.generic("scenario-add-step-report-item")
                        .with("projectKey", stepRun.getScenarioRun().getScenario().getProjectKey())
                        .with("scenarioId", stepRun.getScenarioRun().getScenario().getId())
                        .with("scenarioRunId", stepRun.getScenarioRun().getRunId())
                        .with("stepId", stepRun.getStep().getId())
                        .with("itemType", reportItem.getType().name())
                        .emit();
            }
        } catch (Exception e) {
            if (stepRun != null) {
                auditTrailService.failure("scenario-add-step-report-item", e)
                        .with("projectKey", stepRun.getScenarioRun().getScenario().getProjectKey())
                        .with("scenarioId", stepRun.getScenarioRun().getScenario().getId())
                        .with("scenarioRunId", stepRun.getScenarioRun().getRunId())
                        .with("stepId", stepRun.getStep().getId())
                        .emit();
            } else {
                auditTrailService.failure("scenario-add-step-report-item", e).emit();
            }
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/tintercom/scenarios/set-variables")
    public void addVariable(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String variables
    ) throws Exception {
        ScenarioRun scenarioRun = null;
        try (Transaction t = transactionService.beginRead()) {
            try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
                Ticket ticket = ticketUsage.getTicket();
                scenarioRun = getScenarioRunFromTicket(ticket);
                // variables must be a JSON object. Each top-level member is added to the run's
                // variables under its own key, and Gson's JsonObject replaces a member that
                // already has that name. For example, {"a":1,"b":"x"} sets a and b and leaves
                // other keys as they were. An empty object changes nothing.
                JsonObject variablesObj = JSON.parse(variables, JsonObject.class);
                for (Entry<String, JsonElement> elt : variablesObj.entrySet()) {
                    scenarioRun.getVariables().add(elt.getKey(), elt.getValue());
                }
            }
            auditTrailService.generic("scenario-variables-set")
                    .with("projectKey", scenarioRun.getScenario().getProjectKey())
                    .with("scenarioId", scenarioRun.getScenario().getId())
                    .with("scenarioRunId", scenarioRun.getRunId())
                    .emit();
        } catch (Exception e) {
            if (scenarioRun != null) {
                auditTrailService.failure("scenario-variables-set", e)
                        .with("projectKey", scenarioRun.getScenario().getProjectKey())
                        .with("scenarioId", scenarioRun.getScenario().getId())
                        .with("scenarioRunId", scenarioRun.getRunId())
                        .emit();
            } else {
                auditTrailService.failure("scenario-variables-set", e).emit();
            }
            throw e;
        }
        // Written only after the transaction has closed and the success audit has been emitted.
        // The response is the whole scenario run, including the variables just merged.
        writeJSON(resp, scenarioRun);
    }

    @AuditInline
    @RequestMapping(value = "/api/tintercom/scenarios/get-all-variables")
    public void getAllVariables(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ScenarioRun scenarioRun = null;
        Object variables = null;
        try (Transaction t = transactionService.beginRead()) {
            try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
                Ticket ticket = ticketUsage.getTicket();
                scenarioRun = getScenarioRunFromTicket(ticket);
                // The lookup builder reads the run from the shared context, so the context must be
                // set before building. It is cleared in the finally block, so a failed build does
                // not leave this run in the context.
                scenarioRunContext.setScenarioRun(scenarioRun);
                try {
                    MessageLookupBuilder lookupBuilder = new MessageLookupBuilder();
                    VariableLookup lookup = lookupBuilder.buildForVariablesStep(scenarioRun);
                    // The typed form is kept as the response, so values are not all strings.
                    variables = lookup.getAllVariablesTyped();
                } finally {
                    scenarioRunContext.clearScenarioRun();
                }
            }
            auditTrailService.generic("scenario-variables-get")
                    .with("projectKey", scenarioRun.getScenario().getProjectKey())
                    .with("scenarioId", scenarioRun.getScenario().getId())
                    .with("scenarioRunId", scenarioRun.getRunId())
                    .emit();
        } catch (Exception e) {
            if (scenarioRun != null) {
                auditTrailService.failure("scenario-variables-get", e)
                        .with("projectKey", scenarioRun.getScenario().getProjectKey())
                        .with("scenarioId", scenarioRun.getScenario().getId())
                        .with("scenarioRunId", scenarioRun.getRunId())
                        .emit();
            } else {
                auditTrailService.failure("scenario-variables-get", e).emit();
            }
            throw e;
        }
        writeJSON(resp, variables);
    }

    /**
     * Pairs a step's name with the output its run produced. A list of these is written as the JSON
     * response of getStepResults.
     */
    public static class StepRunResult {
        String stepName;
        Object result;
        StepRunResult(String stepName, Object result) {
            this.stepName = stepName;
            this.result = result;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/tintercom/scenarios/get-step-outputs")
    public void getStepResults(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ScenarioRun scenarioRun = null;
        List<StepRunResult> stepRunResults = null;
        try (Transaction t = transactionService.beginRead()) {
            try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
                Ticket ticket = ticketUsage.getTicket();
                scenarioRun = getScenarioRunFromTicket(ticket);
                // Outputs are keyed by step run id. A step appears only if it has a non-blank name
                // and an output under its run id. For example, with three step runs where one is
                // unnamed and another stored no output, the list holds one entry.
                stepRunResults = Lists.newArrayList();
                Map<String, Object> stepRunOutputs = scenarioRun.getStepRunOutputs();
                // The list follows the order in which the scenarios service returns the run's step
                // runs.
                for (StepRun stepRun : scenariosService.getStepRunsOfRun(scenarioRun)) {
                    if (!StringUtils.isBlank(stepRun.getStep().getName()) && stepRunOutputs.containsKey(stepRun.getRunId())) {
                        stepRunResults.add(new StepRunResult(stepRun.getStep().getName(), stepRunOutputs.get(stepRun.getRunId())));
                    }
                }
            }
            auditTrailService.generic("scenario-step-outputs-get")
                    .with("projectKey", scenarioRun.getScenario().getProjectKey())
                    .with("scenarioId", scenarioRun.getScenario().getId())
                    .with("scenarioRunId", scenarioRun.getRunId())
                    .emit();
        } catch (Exception e) {
            if (scenarioRun != null) {
                auditTrailService.failure("scenario-step-outputs-get", e)
                        .with("projectKey", scenarioRun.getScenario().getProjectKey())
                        .with("scenarioId", scenarioRun.getScenario().getId())
                        .with("scenarioRunId", scenarioRun.getRunId())
                        .emit();
            } else {
                auditTrailService.failure("scenario-step-outputs-get", e).emit();
            }
            throw e;
        }
        writeJSON(resp, stepRunResults);
    }

    /**
     * Mandatory form: throws when the ticket is tied to neither a scenario run nor a step run.
     */
    private ScenarioRun getScenarioRunFromTicket(Ticket ticket) {
        return getScenarioRunFromTicket(ticket, true);
    }

    /**
     * A StepRun payload yields its parent scenario run, so step-level tickets work on run-level
     * endpoints. With mandatory false, an unrelated payload gives null instead of an exception,
     * which is how sendMessage lets a ticket without a run through.
     */
    private ScenarioRun getScenarioRunFromTicket(Ticket ticket, boolean mandatory) {
        ScenarioRun scenarioRun = null;
        if (ticket.getPayload() instanceof ScenarioRun) {
            scenarioRun = (ScenarioRun) ticket.getPayload();
        } else if (ticket.getPayload() instanceof StepRun) {
            scenarioRun = ((StepRun) ticket.getPayload()).getScenarioRun();
        } else if (mandatory){
            throw new IllegalArgumentException("The API ticket used is not associated with a scenario run");
        }
        return scenarioRun;
    }

    /**
     * Unlike the scenario-run lookup, this accepts no fallback: a ScenarioRun payload is refused.
     */
    private StepRun getStepRunFromTicket(Ticket ticket) {
        if (ticket.getPayload() instanceof StepRun) {
            StepRun stepRun = (StepRun) ticket.getPayload();
            return stepRun;
        } else {
            throw new IllegalArgumentException("The API ticket used is not associated with a step run");
        }
    }

    /**
     * The future is described as targeting the scenario object, narrowed to the step's name as a
     * part. For example, a step of type "sql" in scenario "Daily" gets the display name "Run step
     * sql in scenario Daily".
     */
    public static FuturePayload buildFuturePayload(Scenario scenario, Step step, ScenarioRun scenarioRun) {
        FuturePayload fp = new FuturePayload();
        fp.action = "run_step";
        fp.targets.add(DSSFuturePayloadUtils.forTaggableObject(scenario).withPart(step.getName()));
        fp.displayName = "Run step " + step.getType() + " in scenario " + scenario.getName();
        return fp;
    }

    /**
     * Runs one step of an existing scenario run as a future, under the auth context passed to the
     * constructor. The StepRun it produces is exposed through getResult once execute finishes.
     */
    private class RunStepFutureThread extends FutureThread<StepRun> {
        private final Scenario scenario;
        private final ScenarioRun scenarioRun;
        private final Step step;
        private final Ticket ticket;

        /**
         * Null until execute returns from the step run, so getResult gives null before then or if
         * the step throws.
         */
        private StepRun stepRun;
        private final FuturePayload futurePayload;

        RunStepFutureThread(Scenario scenario, ScenarioRun scenarioRun, Step step, DSSAuthCtx user, Ticket ticket) {
            super(user);
            this.scenario = scenario;
            this.scenarioRun = scenarioRun;
            this.step = step;
            this.ticket = ticket;
            // Built once here so that each getPayload call returns the same payload object.
            futurePayload = buildFuturePayload(scenario, step, scenarioRun);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            // Always reports zero.
            return 0;
        }

        @Override
        public StepRun getResult() {
            return stepRun;
        }

        @Override public void execute() throws Exception {
            // The ticket is linked to this future only for the step's duration. The deregistration
            // sits in finally, so it happens even when the step throws.
            if (ticket != null) {
                logger.info("Linking the execution of a step to an API ticket");
                apiTicketService.registerFutureUsingTicket(ticket, this);
            }
            try{
                stepRun = scenariosService.runStep(scenario, scenarioRun, step);
            }finally{
                if (ticket != null) {
                    logger.info("Unlinking the execution of a step from an API ticket");
                    apiTicketService.deregisterFutureUsingTicket(ticket, this);
                }
            }

            // Reached only if runStep returned normally. It then adds report items recorded
            // separately, such as those from add-step-report-item, to the returned step run.
            jobsDBService.fetchStepRunAdditionalReportItems(stepRun);
        }

    }

    @AuditInline
    @RequestMapping(value = "/api/tintercom/scenarios/send-message")
    public void sendMessage(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("variables") String variablesJson,
            @RequestParam("messaging") String messagingJson,
            @RequestParam(required = false) String projectKey) throws Exception {
        ScenarioRun scenarioRun = null;
        IntegrationHook messaging = null;
        try{
            try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
                Ticket ticket = ticketUsage.getTicket();
                // A run is optional here: a ticket without a run is accepted as long as a project
                // key can be found.
                scenarioRun = getScenarioRunFromTicket(ticket, false);
                // An explicit projectKey parameter takes precedence over the run's project.
                // Without either, the call fails.
                if (projectKey == null && scenarioRun != null) {
                    projectKey = scenarioRun.scenario.projectKey;
                }
                if (projectKey == null) {
                    throw ErrorContext.iae("contextual project key required");
                }
                JsonObject messagingElt = JSON.parse(messagingJson, JsonObject.class);
                // The integration type is taken from messaging.type when present. Otherwise it is
                // inferred from the channel named by configuration.channelId. For example,
                // {"configuration":{"channelId":"c1"}} gets the integration type associated with
                // channel c1's channel type, and is then parsed as a hook.
                if (messagingElt.has("type") && !messagingElt.get("type").isJsonNull()) {
                    messaging = JSON.parse(messagingJson, IntegrationHook.class);
                } else if (messagingElt.has("configuration") && !messagingElt.get("configuration").isJsonNull()) {
                    JsonObject configurationElt = messagingElt.get("configuration").getAsJsonObject();
                    if (configurationElt.has("channelId") && !configurationElt.get("channelId").isJsonNull()) {
                        String channelId = configurationElt.get("channelId").getAsString();
                        // A read transaction is opened only around the channel lookup, since most
                        // of this handler runs outside any transaction.
                        try (Transaction t = transactionService.beginRead()) {
                            IntegrationChannel channel = integrationChannelsDAO.getMandatory(channelId);
                            messagingElt.addProperty("type", IntegrationChannelsRegistry.getMeta(channel.getType()).getAssociatedIntegrationType());
                        }
                        messaging = JSON.parse(messagingElt, IntegrationHook.class);
                    } else {
                        throw new IllegalArgumentException("No channelId on the messaging, cannot infer type");
                    }
                } else {
                    throw new IllegalArgumentException("No configuration on the messaging, cannot infer type");
                }
                // Variables must be a flat JSON object of string values, because they are parsed
                // into a Map<String, String>.
                Map<String, String> variables = JSON.parse(variablesJson, new TypeToken<Map<String, String>>(){});

                MessageLookupBuilder lookupBuilder = new MessageLookupBuilder();
                VariableLookup lookup;
                // With a run, the lookup is built from the run's scenario and state. Without one,
                // the caller's auth context must hold READ_CONF on the project, and only project
                // variables form the context.
                if (scenarioRun != null) {
                    lookup = lookupBuilder.build(projectKey, null, scenarioRun.scenario, scenarioRun);
                } else {
                    lookup = new VariableLookup();
                    try (Transaction t = transactionService.beginRead()) {
                        projectsService.checkPerm(ticketUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                        lookup.setVariablesContext(variablesService.getForProject(projectKey));
                    }
                }
                // The request's variables are added after the lookup's base context is set.
                lookup.addVariables(variables);

                logger.info("Send message with configuration " + JSON.prettyLog(messaging));
                logger.info("Send message with variables " + lookup.dump());
                // The permission check context is built with true, and the ticket's auth context
                // is the identity used for sending.
                IntegrationEventHandler sender = IntegrationHooksRegistry.buildSender(
                        ticketUsage.getAuthCtx(),
                        messaging,
                        new IntegrationMeta.PermissionCheckContext(true));
                // A bare report event carries just the lookup and project key, so the sender gets
                // no scenario outcome beyond what the variables supply.
                ScenarioReportEvent sre = new ScenarioReportEvent();
                sre.lookup = lookup;
                sre.projectKey = projectKey;
                InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                sender.handleEvent(sre, messages);
                logger.info("Done sending message");
                // The messages collected by the sender are returned, so the caller can see
                // warnings or errors from sending.
                writeJSON(resp, messages);

                if (scenarioRun != null) {
                    auditTrailService.generic("scenario-send-message")
                            .with("projectKey", scenarioRun.getScenario().getProjectKey())
                            .with("scenarioId", scenarioRun.getScenario().getId())
                            .with("scenarioRunId", scenarioRun.getRunId())
                            .with("integrationType", messaging.type)
                            .emit();
                } else {
                    auditTrailService.generic("scenario-send-message")
                            .with("projectKey", projectKey)
                            .with("integrationType", messaging.type)
                            .emit();
                }
            }
        } catch (Exception e) {
            // The detailed failure record needs both the run and the parsed hook. A failure
            // without a run, or before the hook is parsed, is logged without ids.
            if (scenarioRun != null && messaging != null) {
                auditTrailService.failure("scenario-send-message", e)
                        .with("projectKey", scenarioRun.getScenario().getProjectKey())
                        .with("scenarioId", scenarioRun.getScenario().getId())
                        .with("scenarioRunId", scenarioRun.getRunId())
                        .with("integrationType", messaging.type)
                        .emit();
            } else {
                auditTrailService.failure("scenario-send-message", e).emit();
            }
            throw e;
        }
    }

    @AuditedCall(value={"msgType", "scenario-object-get-last-build", "projectKey", "${projectKey}", "objectId", "${objectId}"})
    @RequestMapping(value = "/api/tintercom/scenarios/get-object-last-build")
    public void getLastBuild(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(required = false) String projectKey,
                             @RequestParam String objectId
    ) throws Exception {
        try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
            Ticket ticket = ticketUsage.getTicket();
            // Uses the mandatory lookup, so a ticket without a scenario run or step run throws
            // here before the project key is checked.
            ScenarioRun scenarioRun = getScenarioRunFromTicket(ticket);
            if (projectKey == null && scenarioRun != null) {
                projectKey = scenarioRun.scenario.projectKey;
            }
            if (projectKey == null) {
                throw ErrorContext.iae("contextual project key required");
            }

            // The object is looked up in the resolved project by objectId alone, with the middle
            // reference field left null.
            TaggableObjectsService.TaggableObjectRef did = new TaggableObjectsService.TaggableObjectRef(projectKey, null, objectId);
            writeJSON(resp, jobsDBService.getLatestBuildForObject(did));
        }
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/api/tintercom/scenarios/download-run-diagnosis")
    public void downloadLogDiagnosis(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey,
                                     @RequestParam String scenarioId,
                                     @RequestParam(required=false) String runId) throws Exception {
        AuthCtx authCtx;
        ScenariosService.ScenarioRunDetails scenarioRunDetails;
        // The ticket usage and the transaction are both closed before the diagnostic is sent.
        // Everything needed later, the auth context and run details, is copied out first.
        try (final TicketUsage ticketUsage = authService.getAndUseMandTicket(req);
             Transaction t = transactionService.beginRead()) {
            authCtx = ticketUsage.getAuthCtx();
            // The project permission is checked first, then the instance-wide log visibility rule,
            // so both must pass.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            if (!canAccessLogs(authCtx)) {
                throw new UnauthorizedException("Access denied", "Logs visibility is restricted. Contact your administrator if you need to access these logs");
            }

            // Without a runId, the service is asked for one last run. The loop leaves runId at the
            // id of the final element returned. An empty result leaves runId blank, and the call
            // then fails.
            if (StringUtils.isBlank(runId)) {
                List<ScenarioRun> lastRuns = scenariosService.getLastRuns(projectKey, scenarioId, 1, true);
                for (ScenarioRun run : lastRuns) {
                    runId = run.getRunId();
                }
                if (StringUtils.isBlank(runId)) {
                    throw new Exception("Unable to find last run id");
                }
            }

            scenarioRunDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, true);
        }
        // Runs outside the transaction and writes the diagnostic directly to the response, using
        // the auth context saved above.
        scenariosService.sendScenarioDiagnostic(authCtx, resp, scenarioRunDetails);
    }

    /**
     * Logs are visible to everyone unless the application hides them. When hidden, only admins
     * pass.
     */
    private static boolean canAccessLogs(AuthCtx authCtx) {
        return !ApplicationConfigurator.hideLogs() || authCtx.isAdmin();
    }

    /**
     * Shared by sendMessage and by the step future thread.
     */
    private static Logger logger = Logger.getLogger("dip.controllers.scenarios");

}
