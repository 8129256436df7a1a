/*
 * Validates and runs tool calls sent from the frontend for a conversation, and turns every outcome
 * into a result payload instead of letting exceptions escape. execute checks the tool name,
 * availability and conversation mode in validateToolCall. executeTool then parses the parameters,
 * resolves which project the call acts on, checks availability again for that project, and asks
 * for user authorization when the tool's permission mode is ASK. It then runs a freshly built,
 * autowired handler. Lifecycle activities are published as started and ended around the run, a
 * usage event follows a success, and each outcome is also sent as a debug payload.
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
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.cobuild.skills.CobuildPlanBuildingSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildPlanExecutionSkill;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildTool.LifecycleActivities;
import com.daltetra.dip.server.cobuild.tools.CobuildTool.ToolExecutionContext;
import com.daltetra.dip.server.cobuild.tools.CobuildToolIO;
import com.daltetra.dip.server.cobuild.tools.CobuildToolRegistry;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils;
import com.daltetra.dip.server.notifications.backend.CobuildBackendWt1Event;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;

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
     * Privileges that make a tool inaccessible in plan mode if it requires any one of them; used
     * by isAccessibleInPlanMode.
     */
    private static final Set<ProjectLevelPrivilegeType> RESTRICTED_PLAN_MODE_CAPABILITIES = Set.of(
            ProjectLevelPrivilegeType.WRITE_DASHBOARDS,
            ProjectLevelPrivilegeType.WRITE_CONF,
            ProjectLevelPrivilegeType.EXECUTE_APP,
            ProjectLevelPrivilegeType.RUN_SCENARIOS
    );

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private CobuildPermissionsService cobuildPermissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private CobuildToolIO cobuildToolIO;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private CobuildToolActivityPublisher activityPublisher;
    @Autowired
    private CobuildToolPermissionService toolPermissionService;

    /**
     * Always returns a payload. Permission-denied, validation and security exceptions are logged
     * at info and become an error payload carrying the exception message with its causes. Any
     * other Throwable, Errors included, is logged at error with the full request body and handled
     * the same way. Every path sends the debug result before returning.
     */
    public CobuildFrontendToBackendPayload.ToolResultPayload execute(
            ToolExecutionContext executionContext,
            CobuildBackendToFrontendPayload.ToolCallPayload payload
    ) {
        var projectKey = executionContext.projectKey();
        var initiator = executionContext.authCtx().getIdentifier();

        var toolName = payload.tool;
        try {
            var tool = validateToolCall(executionContext, payload, toolName, projectKey, initiator);
            // executeTool catches its own permission-denied and validation exceptions and returns
            // an error payload for them. Only security exceptions and unexpected failures from it
            // reach the catches below.
            var ret = executeTool(tool, executionContext, payload);
            sendDebugToolResult(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), payload.tool, ret);
            return ret;
        } catch (CobuildPermissionDeniedException | CobuildToolValidationException | DKUSecurityException e) {
            logger.info("Cobuild tool execution returned a validation error projectKey=" + projectKey + " initiator=" + initiator + " requestId=" + payload.requestId + " tool=" + toolName, e);
            var errorPayload = CobuildFrontendToBackendPayload.ToolResultPayload.createError(payload, ExceptionUtils.getMessageWithCauses(e));
            sendDebugToolResult(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), toolName, errorPayload);
            return errorPayload;
        } catch (Throwable e) {
            logger.error("Cobuild tool execution failed projectKey=" + projectKey + " initiator=" + initiator + " requestId=" + payload.requestId + " tool=" + toolName + " parameters=" + payload.parameters + " fullBody=" + JSON.toJsonObject(payload), e);
            var errorPayload = CobuildFrontendToBackendPayload.ToolResultPayload.createError(payload, ExceptionUtils.getMessageWithCauses(e));
            sendDebugToolResult(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), toolName, errorPayload);
            return errorPayload;
        }
    }

    /**
     * The checks run in order: non-blank name, registry lookup, availability, then the plan and
     * build mode rules. A blank name makes Preconditions throw IllegalArgumentException, which
     * execute handles in its generic Throwable branch.
     */
    private CobuildTool.CobuildToolMeta<?, ?> validateToolCall(ToolExecutionContext executionContext, CobuildBackendToFrontendPayload.ToolCallPayload payload, String toolName, String projectKey, String initiator) throws DKUSecurityException {
        Preconditions.checkArgument(StringUtils.isNotBlank(toolName), "Missing tool name");

        logger.info("Executing Cobuild tool projectKey=" + projectKey + " initiator=" + initiator + " requestId=" + payload.requestId + " tool=" + toolName);
        CobuildDebugUtils.sendDebugPayload(projectKey, initiator, executionContext.conversationId(), executionContext.frontendId(), () -> "Tool call request tool=" + payload.tool + " parameters=" + payload.parameters);
        var tool = CobuildToolRegistry.getMeta(toolName);
        var isCoaskConversation = CobuildConversationScope.isCoaskProjectKey(projectKey);
        // Availability is skipped here for Coask project keys. executeTool checks it later against
        // the project key resolved from the request parameters.
        if (!isCoaskConversation && !isAvailable(tool, executionContext.authCtx(), executionContext.projectKey())) {
            throw new DKUSecurityException("Access denied: user does not have permission to use tool '%s' in project '%s'".formatted(toolName, executionContext.projectKey()));
        }

        if (executionContext.conversationMode() == CobuildConversationMode.PLAN && !isAccessibleInPlanMode(tool)) {
            throw new DKUSecurityException("Access denied: %s is restricted in plan mode. Build a complete plan, get the user to approve it and you will then be able to execute it in build mode.".formatted(toolName));
        }

        // The mode rules are symmetric. Plan mode rejects tools that fail isAccessibleInPlanMode,
        // and build mode rejects the tools hidden by the plan-building skill.
        if (executionContext.conversationMode() == CobuildConversationMode.BUILD && CobuildPlanBuildingSkill.HIDDEN_TOOLS.contains(toolName)) {
            throw new DKUSecurityException("Access denied: %s is restricted in build mode. It's only usable (and useful) during plan mode.".formatted(toolName));
        }
        return tool;
    }

    /**
     * isAvailable turns any failure into false, so a tool whose availability check throws is left
     * out of the list rather than failing the whole listing.
     */
    public List<CobuildTool.CobuildToolMeta<?, ?>> listToolsMeta(DSSAuthCtx authCtx, String projectKey) {
        return CobuildToolRegistry.getAllMeta().stream()
            .filter(tool -> isAvailable(tool, authCtx, projectKey))
            .toList();
    }

    /**
     * Builds a new autowired handler on each call and does no availability check; callers must
     * check availability themselves.
     */
    public CobuildTool<?, ?> getCobuildTool(String toolName) {
        var toolMeta = CobuildToolRegistry.getMeta(toolName);
        return buildTool(toolMeta);
    }

    /**
     * Returns true only if every gate passes, in this order: the catalog allows the tool in the
     * scope, the tool's own isAvailable check, its categories, its project privileges and the user
     * profile capabilities. Any exception logs a warning and yields false, so a failed evaluation
     * denies access.
     */
    private boolean isAvailable(CobuildTool.CobuildToolMeta<?, ?> tool, DSSAuthCtx authCtx, String projectKey) {
        try {
            var isCoaskConversation = CobuildConversationScope.isCoaskProjectKey(projectKey);
            var isComiraConversation = CobuildConversationScope.isMiraProjectKey(projectKey);

            if (!CobuildCatalogService.isToolAllowedInScope(tool, projectKey)) {
                return false;
            }

            if (!tool.isAvailable(authCtx)) {
                return false;
            }

            var toolCategories = tool.getCategories();
            // A tool with no categories passes. Otherwise every one of its categories must be
            // among those allowed for the user; a single missing category rejects the tool.
            if (!toolCategories.isEmpty()) {
                var enabledCategories = cobuildPermissionsService.getAllowedCobuildCategories(authCtx);
                if (!enabledCategories.containsAll(toolCategories)) {
                    return false;
                }
            }

            var requiredProjectPrivileges = tool.requiredProjectPrivileges();
            // Project privilege checks are skipped for Coask and Mira keys. Otherwise they run
            // inside a read transaction that try-with-resources closes, and the method returns
            // false at the first missing privilege.
            if (!requiredProjectPrivileges.isEmpty() && !isCoaskConversation && !isComiraConversation) {
                try (var ignored = transactionService.retrieveOrBeginRead()) {
                    for (var privilege : requiredProjectPrivileges) {
                        if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, privilege)) {
                            return false;
                        }
                    }
                }
            }

            // Configurable API keys skip the user profile capability checks. For other callers,
            // the license profile is looked up by name, with a fallback, and each capability
            // predicate must accept it.
            if (!authCtx.isConfigurableAPIKey()) {
                var profile = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile());
                for (var capability : tool.requiredUserProfileCapabilities()) {
                    if (!capability.test(profile)) {
                        return false;
                    }
                }
            }
            
            return true;
        } catch (Exception e) {
            logger.warn("Failed to evaluate Cobuild tool availability tool=" + tool.toolName() + " projectKey=" + projectKey + " authIdentifier=" + (authCtx != null ? authCtx.getIdentifier() : "null"), e);
            return false;
        }
    }

    /**
     * A tool is accessible in plan mode only if three things hold. It requires none of the
     * restricted privileges, its default permission mode, taken with a null request, is not ASK,
     * and it is not a plan-execution hidden tool. For example, a tool requiring WRITE_CONF plus
     * another privilege has a non-empty intersection and is rejected.
     */
    public static boolean isAccessibleInPlanMode(CobuildTool.CobuildToolMeta<?, ?> tool) {
        var requiresRestrictedCapability = !Sets.intersection(Set.copyOf(tool.requiredProjectPrivileges()), RESTRICTED_PLAN_MODE_CAPABILITIES).isEmpty();
        var requiresUserPermission = tool.getToolPermissionDefinition(null).toolMode() == CobuildToolPermissionDefaultMode.ASK;
        var isPlanExecutionTool = CobuildPlanExecutionSkill.HIDDEN_TOOLS.contains(tool.toolName());
        return !requiresRestrictedCapability && !requiresUserPermission && !isPlanExecutionTool;
    }

    /**
     * The scope check uses conversationScopeKey, not projectKey. Permission-denied and validation
     * exceptions are logged at warn and returned as an error payload; anything else propagates to
     * execute.
     */
    private <Req, Res> CobuildFrontendToBackendPayload.ToolResultPayload executeTool(CobuildTool.CobuildToolMeta<Req, Res> toolMeta, ToolExecutionContext context, CobuildBackendToFrontendPayload.ToolCallPayload payload) throws Exception {
        var userLogin = context.authCtx().getAssociatedDSSUser();
        try {
            if (!CobuildCatalogService.isToolAllowedInScope(toolMeta, context.conversationScopeKey())) {
                throw new CobuildToolValidationException("Tool '%s' is not available in this conversation.".formatted(toolMeta.toolName()));
            }

            // Only the parsed copy loses projectKey. resolveExecutionProjectKey reads the raw
            // payload parameters, so a project-scoped NoInput tool still gets its target project.
            var parameters = stripProjectKeyForNoInput(toolMeta, context, payload.parameters);
            var request = cobuildToolIO.parseAndValidate(parameters, toolMeta.requestClass());
            var executionProjectKey = resolveExecutionProjectKey(toolMeta, context, request, payload.parameters);
            var executionContext = withProjectKey(context, executionProjectKey);
            // This second availability check runs against the resolved project. It is the only
            // availability check for Coask conversations, because validateToolCall skipped it.
            if (!isAvailable(toolMeta, context.authCtx(), executionProjectKey)) {
                throw new DKUSecurityException("Access denied: user does not have permission to use tool '%s' in project '%s'".formatted(toolMeta.toolName(), executionProjectKey));
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Executing tool %s:%n%s".formatted(toolMeta.toolName(), JSON.prettyLog(payload)));
            }

            var toolName = toolMeta.toolName();
            var tool = buildTool(toolMeta);
            // Lifecycle activities are computed before authorization so that their started
            // description, or null when there are none, can be shown in the permission request.
            var activitiesOpt = getLifecycleActivities(toolName, tool, executionContext, request, payload.requestId);

            var activityDescription = activitiesOpt.map(LifecycleActivities::activityStartedDescription).orElse(null);
            // The permission definition is taken from the parsed request, so whether the call
            // needs the user's approval can depend on its arguments. authorize gets the original
            // context but the resolved project key.
            var permissionDefinition = toolMeta.getToolPermissionDefinition(request);
            if (permissionDefinition.toolMode() == CobuildToolPermissionDefaultMode.ASK) {
                toolPermissionService.authorize(context, executionProjectKey, toolName, activityDescription, permissionDefinition);
            }

            // Each started activity gets a matching ended activity. runTool publishes a fallback
            // ended activity if the tool throws, and publishToolActivityEnded handles the success
            // path.
            publishToolActivityStarted(executionContext, activitiesOpt, payload.requestId);
            var result = runTool(tool, executionContext, request, payload.requestId, activitiesOpt);
            publishToolActivityEnded(executionContext, activitiesOpt, payload.requestId, toolName, result);

            var resultPayload = cobuildToolIO.success(payload, result);
            // Updated objects are derived from the result after the tool has run, using the
            // context for the resolved project.
            resultPayload.updatedObjects = tool.getUpdatedObjects(executionContext, result);

            // Logs the conversation's project key, which for Coask conversations differs from the
            // project the tool acted on.
            logger.info("Cobuild tool execution completed projectKey=" + context.projectKey() + " initiator=" + context.authCtx().getIdentifier() + " requestId=" + payload.requestId + " tool=" + toolMeta.toolName());
            if (logger.isTraceEnabled()) {
                logger.trace("Returning tool %s result payload:%n%s".formatted(toolMeta.toolName(), JSON.prettyLog(resultPayload)));
            }

            // Failures while building or publishing the usage event are only logged, so they never
            // replace a successful result.
            sendWt1Event(context, executionContext, tool, request, result, userLogin);

            return resultPayload;
        } catch (CobuildPermissionDeniedException | CobuildToolValidationException e) {
            logger.warn("Invalid Cobuild tool call attempt", e);
            return CobuildFrontendToBackendPayload.ToolResultPayload.createError(payload, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Non-Coask conversations always act on their own project key. In Coask conversations, a
     * non-consumer tool is rejected, and a consumer tool that is not project-scoped keeps the
     * conversation key. A project-scoped tool must name a projectKey in the raw parameters, which
     * is trimmed: "  SALES " resolves to "SALES", while "   " trims to null and raises a
     * validation error.
     */
    static <Req, Res> String resolveExecutionProjectKey(CobuildTool.CobuildToolMeta<Req, Res> toolMeta, ToolExecutionContext context, Req request, JsonElement rawParameters) throws CobuildToolValidationException {
        if (!CobuildConversationScope.isCoaskProjectKey(context.projectKey())) {
            return context.projectKey();
        }

        if (!CobuildCatalogService.isConsumerTool(toolMeta)) {
            throw new CobuildToolValidationException("Tool '%s' is not available in instance conversations.".formatted(toolMeta.toolName()));
        }

        if (!toolMeta.isProjectScopedTool()) {
            return context.projectKey();
        }

        var projectKey = getRawProjectKey(rawParameters);
        if (projectKey == null) {
            throw new CobuildToolValidationException("Tool '%s' requires an explicit request projectKey in instance conversations.".formatted(toolMeta.toolName()));
        }
        return projectKey;
    }

    /**
     * Strips projectKey only when all four conditions hold: Coask key, NoInput request class,
     * project-scoped tool, and object parameters. The removal is made on a deep copy, so the
     * caller's parameters keep the key for resolveExecutionProjectKey. Any other input is returned
     * as the same instance.
     */
    static JsonElement stripProjectKeyForNoInput(CobuildTool.CobuildToolMeta<?, ?> toolMeta, ToolExecutionContext context, JsonElement parameters) {
        if (CobuildConversationScope.isCoaskProjectKey(context.projectKey())
                && toolMeta.requestClass() == NoInput.class
                && toolMeta.isProjectScopedTool()
                && parameters != null
                && parameters.isJsonObject()) {
            var sanitized = parameters.getAsJsonObject().deepCopy();
            sanitized.remove("projectKey");
            return sanitized;
        }
        return parameters;
    }

    /**
     * Returns null for null or non-object parameters, a missing key, a non-primitive value, or a
     * blank string. A numeric primitive yields its text form.
     */
    private static @Nullable String getRawProjectKey(JsonElement rawParameters) {
        if (rawParameters == null || !rawParameters.isJsonObject()) {
            return null;
        }
        var projectKey = rawParameters.getAsJsonObject().get("projectKey");
        if (projectKey == null || !projectKey.isJsonPrimitive()) {
            return null;
        }
        return StringUtils.trimToNull(projectKey.getAsString());
    }

    /**
     * Returns the same instance when the key is unchanged. Otherwise it copies every field and
     * replaces only projectKey.
     */
    private static ToolExecutionContext withProjectKey(ToolExecutionContext context, String projectKey) {
        if (projectKey.equals(context.projectKey())) {
            return context;
        }
        return new ToolExecutionContext(
                context.authCtx(),
                context.language(),
                projectKey,
                context.conversationScopeKey(),
                context.conversationId(),
                context.runId(),
                context.requestId(),
                context.frontendId(),
                context.conversationMode()
        );
    }

    /**
     * The event is built from the execution context, but it is published with the conversation
     * context's project key, run and conversation ids. Any exception is logged and swallowed.
     */
    private <Req, Res> void sendWt1Event(ToolExecutionContext context, ToolExecutionContext executionContext, CobuildTool<Req, Res> tool, Req request, Res result, String userLogin) {
        try {
            var wt1Event = tool.getWt1Event(executionContext, request, result);
            if (wt1Event != null) {
                pubSubService.publish(createBackendWt1Event(context, userLogin, wt1Event));
            }
        } catch (Exception e) {
            logger.warn("Failed to record Cobuild wt1 event", e);
        }
    }

    /**
     * The timestamp is taken in UTC ISO format when the event is created, not when the tool
     * started.
     */
    private static CobuildBackendWt1Event createBackendWt1Event(ToolExecutionContext context, String userLogin,
            CobuildWt1Event wt1Event) {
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

    /**
     * If computing the activities throws, the tool runs as if it had none, so no started or ended
     * activity is published for it.
     */
    private <Req, Res> Optional<LifecycleActivities<Res>> getLifecycleActivities(String toolName, CobuildTool<Req, Res> tool, ToolExecutionContext context, Req request, String requestId) {
        try {
            return tool.getLifecycleActivities(context, request);
        } catch (Exception e) {
            logger.warn("Failed to compute Cobuild tool lifecycle activities projectKey=" + context.projectKey() + " requestId=" + requestId + " tool=" + toolName, e);
            return Optional.empty();
        }
    }

    /**
     * The message is built in a supplier, so serialization only happens if the debug payload is
     * produced. A null serialization is reported as size 0.
     */
    private static void sendDebugToolResult(String projectKey, String initiator, String conversationId, @Nullable String frontendId, String toolName, CobuildFrontendToBackendPayload.ToolResultPayload resultPayload) {
        CobuildDebugUtils.sendDebugPayload(projectKey, initiator, conversationId, frontendId, () -> {
            var result = JSON.json(resultPayload);
            var resultSize = result == null ? 0 : result.length();
            return "Tool call complete tool=" + toolName + " resSize=" + resultSize + " result=" + result;
        });
    }

    /**
     * Each call builds a new handler, and Spring autowiring fills its injected fields before use.
     */
    private static <Req, Res> CobuildTool<Req, Res> buildTool(CobuildTool.CobuildToolMeta<Req, Res> toolMeta) {
        var tool = toolMeta.buildHandler();
        SpringUtils.getInstance().autowire(tool);
        return tool;
    }

    /**
     * The same exception is rethrown after the fallback ended activity, so executeTool's and
     * execute's handlers still see the original failure.
     */
    private <Req, Res> Res runTool(CobuildTool<Req, Res> tool, ToolExecutionContext context, Req request, String requestId, Optional<LifecycleActivities<Res>> activities) throws Exception {
        try {
            return tool.execute(context, request);
        } catch (Exception e) {
            publishToolActivityEndedFallback(context, activities, requestId);
            throw e;
        }
    }

    private <Res> void publishToolActivityStarted(ToolExecutionContext context, Optional<LifecycleActivities<Res>> lifecycleActivities, String requestId) {
        lifecycleActivities.ifPresent(activities -> activityPublisher.publish(new ActivityStarted(
                requestId,
                activities.activityStartedDescription()
        ), context));
    }

    /**
     * If the completion builder returns an empty Optional, a plain ActivityEnded without payload
     * is published. If building or publishing throws, the fallback ended activity carrying the
     * started description is published instead.
     */
    private <Res> void publishToolActivityEnded(ToolExecutionContext context, Optional<LifecycleActivities<Res>> lifecycleActivities, String requestId, String toolName, Res result) {
        lifecycleActivities.ifPresent(activities -> {
            try {
                activityPublisher.publish(activities
                        .buildActivityCompletedPayload()
                        .apply(result)
                        .map(buildPayload -> (Activity) new ActivityEnded(requestId, buildPayload))
                        .orElse(new ActivityEnded(requestId)), context);
            } catch (Exception e) {
                logger.warn("Failed to build Cobuild tool ended activity projectKey=" + context.projectKey() + " requestId=" + requestId + " tool=" + toolName, e);
                publishToolActivityEndedFallback(context, lifecycleActivities, requestId);
            }
        });
    }

    /**
     * The ended activity reuses the started description as its payload, so the frontend still gets
     * a closing description when no result-based payload exists.
     */
    private <Res> void publishToolActivityEndedFallback(ToolExecutionContext context, Optional<LifecycleActivities<Res>> lifecycleActivities, String requestId) {
        lifecycleActivities.ifPresent(activities -> activityPublisher.publish(new ActivityEnded(
                requestId,
                new DescriptionPayload(activities.activityStartedDescription())
        ), context));
    }

    private static CobuildBackendWt1Event.AIServer getAIServerValue() {
        // Reports BYO when the general settings enable the local AI server, and DKU_OPERATED
        // otherwise.
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().localAIServerSettings.useLocalServer ? CobuildBackendWt1Event.AIServer.BYO : CobuildBackendWt1Event.AIServer.DKU_OPERATED;
    }

}
