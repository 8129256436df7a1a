/*
 * Runs a tool call requested by the Cobuild AI for a project and turns every outcome, success or
 * failure, into a ToolResultPayload that is returned to the AI. execute first calls
 * validateToolCall, which resolves the tool meta from CobuildToolRegistry and rejects it when
 * isAvailable fails or the conversation mode forbids it. executeTool then parses the request, asks
 * the user for permission when the tool's definition is in ASK mode, runs the handler and builds
 * the result. Around the run, started and ended lifecycle activities are pushed to the frontend as
 * stream events through PubSubService, and a tool-specific wt1 event may be published afterwards.
 * listToolsMeta applies the same isAvailable filter that execution uses, so the tools listed are
 * those passing the availability part of validation.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.cobuild.models.activity.Activity;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.ActivityStarted;
import com.daltetra.dip.server.cobuild.models.activity.DescriptionPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.AssistantActivityPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ToolCallPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload.ToolResultPayload;
import com.daltetra.dip.server.cobuild.skills.CobuildPlanBuildingSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildPlanExecutionSkill;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildTool.CobuildToolMeta;
import com.daltetra.dip.server.cobuild.tools.CobuildTool.LifecycleActivities;
import com.daltetra.dip.server.cobuild.tools.CobuildTool.ToolExecutionContext;
import com.daltetra.dip.server.cobuild.tools.CobuildToolIO;
import com.daltetra.dip.server.cobuild.tools.CobuildToolRegistry;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils;
import com.daltetra.dip.server.notifications.backend.CobuildBackendWt1Event;
import com.daltetra.dip.server.notifications.backend.CobuildBackendWt1Event.AIServer;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildToolExecutionService {

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.execution");

    /**
     * Project-level capabilities whose tools are not accessible in plan mode and must be run in build mode.
     */
    private static final Set<ProjectLevelPrivilegeType> RESTRICTED_PLAN_MODE_CAPABILITIES = Set.of(ProjectLevelPrivilegeType.WRITE_DASHBOARDS,
                                                                                                   ProjectLevelPrivilegeType.WRITE_CONF,
                                                                                                   ProjectLevelPrivilegeType.EXECUTE_APP,
                                                                                                   ProjectLevelPrivilegeType.RUN_SCENARIOS);

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Supplies the Cobuild permission categories allowed for an auth context; a tool is available
     * only if all of its categories are among them.
     */
    @Autowired
    private CobuildPermissionsService cobuildPermissionsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Parses and validates raw tool parameters into the tool's request class, and wraps handler
     * results into success payloads.
     */
    @Autowired
    private CobuildToolIO cobuildToolIO;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Consulted before running a tool whose permission definition for the parsed request is in ASK
     * mode.
     */
    @Autowired
    private CobuildToolPermissionService toolPermissionService;

    /**
     * Executes a tool with the given request parameters. On failure, returns an error payload that will be sent back to the AI.
     */
    public ToolResultPayload execute(final ToolExecutionContext executionContext,
                                     final ToolCallPayload payload) {

        final String projectKey = executionContext.projectKey();
        final String initiator = executionContext.authCtx().getIdentifier();
        final String toolName = payload.tool;

        try {
            /* Validate stuff first */
            final CobuildToolMeta<?, ?> tool = validateToolCall(executionContext, payload, toolName, projectKey, initiator);

            var ret = executeTool(tool, executionContext, payload);
            sendDebugToolResult(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), payload.tool, ret);
            return ret;
        } catch (final CobuildPermissionDeniedException | CobuildToolValidationException | DKUSecurityException e) {
            logger.info("Cobuild tool execution returned a validation error projectKey=" + projectKey
                        + " initiator=" + initiator + " requestId=" + payload.requestId + " tool=" + toolName
                        + " reason=" + e.getMessage());
            var errorPayload = ToolResultPayload.createError(payload, e.getMessage());
            sendDebugToolResult(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), toolName, errorPayload);
            return errorPayload;
        } catch (final Throwable e) {
            logger.error("Cobuild tool execution failed projectKey=" + projectKey
                                 + " initiator=" + initiator + " requestId=" + payload.requestId + " tool=" + toolName
                                 + " parameters=" + payload.parameters
                                 + " fullBody=" + JSON.toJsonObject(payload), e);

            var errorPayload = ToolResultPayload.createError(payload, ExceptionUtils.getMessageWithCauses(e));
            sendDebugToolResult(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), toolName, errorPayload);
            return errorPayload;
        }
    }

    /**
     * Checks run in a fixed order: non-blank name, availability for this user and project, then
     * the mode restrictions. The first failing check throws and the later ones are not evaluated;
     * on success the resolved meta is handed to executeTool.
     */
    private CobuildToolMeta<?, ?> validateToolCall(ToolExecutionContext executionContext,
                                                   ToolCallPayload payload,
                                                   String toolName,
                                                   String projectKey,
                                                   String initiator) throws DKUSecurityException {
        Preconditions.checkArgument(StringUtils.isNotBlank(toolName), "Missing tool name");

        logger.info("Executing Cobuild tool projectKey=" + projectKey
                            + " initiator=" + initiator + " requestId=" + payload.requestId + " tool=" + toolName);
        // The debug text is passed as a supplier, so building the string is left to
        // CobuildDebugUtils.
        CobuildDebugUtils.sendDebugPayload(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), () -> "Tool call request tool=" + payload.tool + " parameters=" + payload.parameters);

        /* Verify privileges */
        final CobuildToolMeta<?, ?> tool = CobuildToolRegistry.getMeta(toolName);
        // isAvailable answers false rather than throwing, whether a check failed or its evaluation
        // threw; this turns that answer into a DKUSecurityException naming the tool and project.
        if (!isAvailable(tool, executionContext.authCtx(), executionContext.projectKey())) {
            throw new DKUSecurityException("Access denied: user does not have permission to use tool '%s' in project '%s'".formatted(toolName, executionContext.projectKey()));
        }

        /* Verify availability in plan mode */
        if (executionContext.conversationMode() == CobuildConversationMode.PLAN && !isAccessibleInPlanMode(tool)) {
            throw new DKUSecurityException("Access denied: %s is restricted in plan mode. Build a complete plan, get the user to approve it and you will then be able to execute it in build mode.".formatted(toolName));
        }

        /* Verify availability in build mode */
        if (executionContext.conversationMode() == CobuildConversationMode.BUILD && CobuildPlanBuildingSkill.HIDDEN_TOOLS.contains(toolName)) {
            throw new DKUSecurityException("Access denied: %s is restricted in build mode. It's only usable (and useful) during plan mode.".formatted(toolName));
        }
        return tool;
    }

    /**
     * Filters the registry's tools by isAvailable for this user and project; the plan and build
     * mode restrictions from validateToolCall are not applied here.
     */
    public List<CobuildToolMeta<?, ?>> listToolsMeta(final DSSAuthCtx authCtx, final String projectKey) {
        return CobuildToolRegistry.getAllMeta().stream()
                .filter(tool -> isAvailable(tool, authCtx, projectKey))
                .toList();
    }

    /**
     * Builds an autowired handler for the named tool without any availability or mode checks.
     */
    public CobuildTool<?, ?> getCobuildTool(final String toolName) {
        CobuildToolMeta<?, ?> toolMeta = CobuildToolRegistry.getMeta(toolName);
        return buildTool(toolMeta);
    }

    /**
     * Availability requires four checks to pass in order, and the first one that fails returns
     * false. Any exception while evaluating them is logged and treated as unavailable, so a broken
     * check hides the tool instead of failing the listing or the call.
     */
    private boolean isAvailable(final CobuildToolMeta<?, ?> tool, final DSSAuthCtx authCtx, final String projectKey) {
        try {
            if (!tool.isAvailable(authCtx)) {
                // That's a soft check, false means "coded to be unavailable" but no exception.
                return false;
            }

            // Does the agent have the required Cobuild permission?
            Set<CobuildPermissionCategory> toolCategories = tool.getCategories();
            // A tool with no categories skips this check; otherwise every category must be
            // enabled, e.g. categories {A, B} with only A enabled makes the tool unavailable.
            if (!toolCategories.isEmpty()) {
                Set<CobuildPermissionCategory> enabledCategories = cobuildPermissionsService.getAllowedCobuildCategories(authCtx);
                if (!enabledCategories.containsAll(toolCategories)) {
                    return false;
                }
            }

            // Does the user have the required project-level privileges? Checked within a read transaction.
            List<ProjectLevelPrivilegeType> requiredProjectPrivileges = tool.requiredProjectPrivileges();
            if (!requiredProjectPrivileges.isEmpty()) {
                // The privilege lookups run inside a read transaction from TransactionService, and
                // try-with-resources closes it even on the early return.
                try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                    for (ProjectLevelPrivilegeType p : requiredProjectPrivileges) {
                        if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, p)) {
                            return false;
                        }
                    }
                }
            }

            // Is the profile sufficient to access the tool?
            if (!authCtx.isConfigurableAPIKey()) {
                LimitsStatusComputer.LicensedProfile profile = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile());
                for (java.util.function.Predicate<LimitsStatusComputer.LicensedProfile> p : tool.requiredUserProfileCapabilities()) {
                    if (!p.test(profile)) {
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            logger.warn("Failed to evaluate Cobuild tool availability tool=" + tool.toolName()
                                + " projectKey=" + projectKey
                                + " authIdentifier=" + (authCtx != null ? authCtx.getIdentifier() : "null"),
                        e);
            return false;
        }
    }

    /**
     * A tool is accessible in plan mode only if none of three conditions holds. For example, a
     * tool whose required privileges include WRITE_CONF intersects the restricted set and is
     * refused even if its permission mode is ALLOW. The permission definition is evaluated with a
     * null request because no parsed request exists at this point.
     */
    public static boolean isAccessibleInPlanMode(final CobuildToolMeta<?, ?> tool) {
        // Tools requiring restricted capabilities need build mode to run
        boolean requiresRestrictedCapability = !Sets.intersection(Set.copyOf(tool.requiredProjectPrivileges()), RESTRICTED_PLAN_MODE_CAPABILITIES).isEmpty();
        // Tools asking for user permission are not available in plan mode
        boolean requiresUserPermission = tool.getToolPermissionDefinition(null).toolMode() == CobuildToolPermissionDefaultMode.ASK;
        // Plan execution tool: prevent executing the plan when in plan mode.
        boolean isPlanExecutionTool = CobuildPlanExecutionSkill.HIDDEN_TOOLS.contains(tool.toolName());
        return !(requiresRestrictedCapability || requiresUserPermission || isPlanExecutionTool);
    }

    /**
     * Steps run in a fixed order: parse parameters, build the handler, compute lifecycle
     * activities, ask permission if needed, publish started, run, publish ended, build the success
     * payload, then send the wt1 event. If authorize throws, no started activity is published.
     * Permission and validation exceptions from any step are caught here and returned as error
     * payloads, while other exceptions propagate to execute.
     */
    private <Req, Res> ToolResultPayload executeTool(final CobuildToolMeta<Req, Res> toolMeta, final ToolExecutionContext context, final ToolCallPayload payload) throws Exception {
        final String userLogin = context.authCtx().getAssociatedDSSUser();
        try {
            // Parsing comes first, so parameters that fail it stop the call before the handler is
            // built or the user is asked.
            Req request = cobuildToolIO.parseAndValidate(payload.parameters, toolMeta.requestClass());
            if (logger.isTraceEnabled()) {
                logger.trace("Executing tool %s:%n%s".formatted(toolMeta.toolName(), JSON.prettyLog(payload)));
            }

            String toolName = toolMeta.toolName();
            CobuildTool<Req, Res> tool = buildTool(toolMeta);
            // Lifecycle activities are optional; if computing them throws, the helper returns
            // empty and the tool still runs, without started or ended activities.
            Optional<LifecycleActivities<Res>> activitiesOpt = getLifecycleActivities(toolName, tool, context, request, payload.requestId);
            // The started description also serves as context for the permission prompt, and is
            // null when there are no activities.
            String activityDescription = activitiesOpt.map(LifecycleActivities::activityStartedDescription).orElse(null);

            // Request user permission when needed
            CobuildToolPermissionDefinition permissionDefinition = toolMeta.getToolPermissionDefinition(request);
            if (permissionDefinition.toolMode() == CobuildToolPermissionDefaultMode.ASK) {
                toolPermissionService.authorize(context, toolName, activityDescription, permissionDefinition);
            }
            publishToolActivityStarted(context, activitiesOpt, payload.requestId);

            // If the handler throws, runTool publishes a fallback ended activity before
            // rethrowing, so a started activity is also closed on that path.
            Res result = runTool(tool, context, request, payload.requestId, activitiesOpt);
            publishToolActivityEnded(context, activitiesOpt, payload.requestId, toolName, result);

            ToolResultPayload resultPayload = cobuildToolIO.success(payload, result);

            // Attach any object to refresh
            resultPayload.updatedObjects = tool.getUpdatedObjects(context, result);

            logger.info("Cobuild tool execution completed projectKey=" + context.projectKey()
                                + " initiator=" + context.authCtx().getIdentifier() + " requestId=" + payload.requestId
                                + " tool=" + toolMeta.toolName());
            if (logger.isTraceEnabled()) {
                logger.trace("Returning tool %s result payload:%n%s".formatted(toolMeta.toolName(), JSON.prettyLog(resultPayload)));
            }

            // Sent last, and sendWt1Event catches its own exceptions, so a wt1 failure does not
            // change the returned result.
            sendWt1Event(context, tool, request, result, userLogin);

            return resultPayload;
        } catch (CobuildPermissionDeniedException | CobuildToolValidationException e) {
            logger.warn("Invalid Cobuild tool call attempt", e);
            return ToolResultPayload.createError(payload, e.getMessage());
        }
    }

    /**
     * The tool decides whether an event exists. A null event publishes nothing, and any exception
     * from building or publishing it is only logged.
     */
    private <Req, Res> void sendWt1Event(final ToolExecutionContext context, final CobuildTool<Req, Res> tool, final Req request, final Res result, final String userLogin) {
        try {
            CobuildWt1Event wt1Event = tool.getWt1Event(context, request, result);
            if (wt1Event != null) {
                pubSubService.publish(createBackendWt1Event(context, userLogin, wt1Event));
            }
        } catch (Exception e) {
            logger.warn("Failed to record Cobuild wt1 event", e);
        }
    }

    /**
     * Adds the user login, project, conversation, run, AI server kind and the current UTC time in
     * ISO format to the tool's event type and params.
     */
    private static CobuildBackendWt1Event createBackendWt1Event(final ToolExecutionContext context, final String userLogin, final CobuildWt1Event wt1Event) {
        return new CobuildBackendWt1Event(
                wt1Event.type,
                wt1Event.params,
                userLogin,
                context.projectKey(),
                context.conversationId(),
                context.runId(),
                getAIServerValue(),
                DKUDateUtils.isoFormatUTCNow());
    }

    private <Req, Res> Optional<LifecycleActivities<Res>> getLifecycleActivities(final String toolName,
                                                                                 final CobuildTool<Req, Res> tool,
                                                                                 final ToolExecutionContext context,
                                                                                 final Req request,
                                                                                 final String requestId) {
        try {
            return tool.getLifecycleActivities(context, request);
        } catch (Exception e) {
            logger.warn("Failed to compute Cobuild tool lifecycle activities projectKey=" + context.projectKey()
                                + " requestId=" + requestId + " tool=" + toolName,
                        e);
            return Optional.empty();
        }
    }

    /**
     * The JSON is built inside the supplier; a null serialization reports size 0 and the result as
     * "null".
     */
    private static void sendDebugToolResult(String projectKey, String initiator, String conversationId, @Nullable String frontendId, String toolName, ToolResultPayload resultPayload) {
        CobuildDebugUtils.sendDebugPayload(projectKey, initiator, conversationId, frontendId, () -> {
            String result = JSON.json(resultPayload);
            int resultSize = result == null ? 0 : result.length();
            return "Tool call complete tool=" + toolName + " resSize=" + resultSize + " result=" + result;
        });
    }

    /**
     * The handler obtained from the meta is autowired through Spring, so its injected fields are
     * set before getLifecycleActivities or execute is called on it.
     */
    private static <Req, Res> CobuildTool<Req, Res> buildTool(final CobuildToolMeta<Req, Res> toolMeta) {
        CobuildTool<Req, Res> tool = toolMeta.buildHandler();
        SpringUtils.getInstance().autowire(tool);
        return tool;
    }

    /**
     * On handler failure, publishes the fallback ended activity and rethrows the original
     * exception unchanged so execute reports it.
     */
    private <Req, Res> Res runTool(CobuildTool<Req, Res> tool,
                                   ToolExecutionContext context,
                                   Req request,
                                   String requestId,
                                   Optional<LifecycleActivities<Res>> activities) throws Exception {
        try {
            return tool.execute(context, request);
        } catch (Exception e) {
            publishToolActivityEndedFallback(context, activities, requestId);
            throw e;
        }
    }

    private <Res> void publishToolActivityStarted(ToolExecutionContext context, Optional<LifecycleActivities<Res>> lifecycleActivities, String requestId) {
        lifecycleActivities.ifPresent(activities -> publishToolActivity(new ActivityStarted(requestId, activities.activityStartedDescription()), context));
    }

    /**
     * The tool's completion builder maps the result to an optional payload, and an empty one
     * yields a bare ActivityEnded. If building throws, the fallback ended activity repeats the
     * started description, so the frontend still sees the activity close.
     */
    private <Res> void publishToolActivityEnded(ToolExecutionContext context, Optional<LifecycleActivities<Res>> lifecycleActivities, String requestId, String toolName, Res result) {
        lifecycleActivities.ifPresent(activities -> {
            try {
                publishToolActivity(activities.buildActivityCompletedPayload().apply(result)
                                            .map(buildPayload -> new ActivityEnded(requestId, buildPayload))
                                            .orElse(new ActivityEnded(requestId)),
                                    context);
            } catch (Exception e) {
                logger.warn("Failed to build Cobuild tool ended activity projectKey=" + context.projectKey()
                                    + " requestId=" + requestId + " tool=" + toolName,
                            e);
                publishToolActivityEndedFallback(context, lifecycleActivities, requestId);
            }
        });
    }

    /**
     * Ended activity carrying the started description as its payload; used when the handler fails
     * or the completion payload cannot be built.
     */
    private <Res> void publishToolActivityEndedFallback(ToolExecutionContext context, Optional<LifecycleActivities<Res>> lifecycleActivities, String requestId) {
        lifecycleActivities.ifPresent(activities -> publishToolActivity(
                new ActivityEnded(requestId, new DescriptionPayload(activities.activityStartedDescription())),
                context));
    }

    /**
     * Stream updates are addressed to a DSS user, so a context with no associated user, or a null
     * activity, publishes nothing. The payload carries the run id and the context's frontend id.
     */
    private void publishToolActivity(Activity activity, ToolExecutionContext context) {
        String userLogin = context.authCtx().getAssociatedDSSUser();
        if (userLogin == null || activity == null) {
            return;
        }

        AssistantActivityPayload payload = new AssistantActivityPayload(context.runId(), activity);
        payload.frontendId = context.frontendId();
        pubSubService.publish(
                new CobuildStreamUpdateEvent(
                        context.projectKey(),
                        userLogin,
                        context.conversationId(),
                        payload));
    }

    /**
     * BYO when the general settings enable the local AI server, otherwise DKU_OPERATED.
     */
    private static CobuildBackendWt1Event.AIServer getAIServerValue() {
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().localAIServerSettings.useLocalServer ? AIServer.BYO : AIServer.DKU_OPERATED;
    }

}
