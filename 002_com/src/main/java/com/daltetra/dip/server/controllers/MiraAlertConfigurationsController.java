/*
 * Serves HTTP endpoints under /api/mira that read, create, update, replace and delete alert
 * configurations at four levels: global settings, an agent scope, an infrastructure, or one agent
 * of an infrastructure. Most handlers pick the level the same way: an agentId path segment selects
 * the agents service, otherwise infraName selects the infrastructure service, otherwise scopeId
 * selects the scopes service guarded by checkScopeWrite, and otherwise the settings service is
 * used. Each handler first calls failIfNotAgentManagement, then resolves the user inside a read or
 * UI write transaction. Write handlers commit with a descriptive message, and scope-level or
 * replacement writes queue reconciliation to run after the commit. Update and replace compare a
 * SHA-256 digest of the stored configuration with the client's starting copy, so an edit based on
 * stale data is refused.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.MiraAgentScopeMatcher;
import com.daltetra.dip.mira.MiraAgentScopesService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraRiskAlertAssociationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationResolutionService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.alerting.MiraAlertReporterService;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.mira.alerting.MiraEstateAlertConfigurationsService;
import com.daltetra.dip.mira.alerting.MiraOwnerMailService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Scoped CRUD API for Agent Management alert configurations.
 */
@Controller
@RequestMapping("/api/mira")
public class MiraAlertConfigurationsController extends DIPInternalControllerBase {

    /**
     * One agent shown in the ownerless-agents report, with its infrastructure given by both name
     * and display name; displayName falls back to the agent id when the agent's own display name
     * is blank.
     */
    @UIModel
    public record OwnerlessAgent(String id, String displayName, String infrastructureName, String infrastructureDisplayName) {}
    /**
     * Report returned by getOwnerlessAgents. The two counts cover every matching agent whose owner
     * could not be resolved, whatever the caller may read, while the two lists hold only agents
     * the caller may read. missingEmailCount and visibleAgentsMissingEmail cover the
     * NO_OWNER_EMAIL reason; totalCount and visibleAgents cover every other non-null reason.
     */
    @UIModel
    public record OwnerlessAgents(int totalCount, List<OwnerlessAgent> visibleAgents, int missingEmailCount, List<OwnerlessAgent> visibleAgentsMissingEmail) {}

    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private MiraInfrasService infrasService;
    @Autowired private MiraAgentsService agentsService;
    @Autowired private MiraAgentScopesService scopesService;
    @Autowired private AlertConfigurationService configurationService;
    @Autowired private MiraAlertReporterService reporterService;
    @Autowired private AlertConfigurationReconciliationService reconciliationService;
    @Autowired private MiraEstateAlertConfigurationsService estateConfigurationsService;
    @Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;
    /**
     * The DAOs are used by getOwnerlessAgents to enumerate infrastructures and agents; what the
     * caller may see is filtered afterwards through miraPermissionsService.
     */
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private AlertConfigurationResolutionService resolutionService;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraOwnerMailService ownerMailService;

    /**
     * Counts agents whose owner cannot be reached by mail and lists the ones the caller may read.
     * The walk is limited to the level in the path and, when subjectId is set, to agents that a
     * configuration for that subject would apply to. The caller needs alert-configuration write
     * permission at the narrowest level present.
     */
    @RequestMapping(value = { "/alert-configurations/ownerless-agents",
            "/scopes/{scopeId}/alert-configurations/ownerless-agents",
            "/infras/{infraName}/alert-configurations/ownerless-agents",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/ownerless-agents" }, method = RequestMethod.GET)
    @ResponseBody
    public OwnerlessAgents getOwnerlessAgents(HttpServletRequest req, @PathVariable(required = false) String infraName,
                                              @PathVariable(required = false) String agentId,
                                              @PathVariable(required = false) String scopeId,
                                              @RequestParam(required = false) String subjectId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var __ = transactionService.beginRead()) {
            var actor = authService.getMandatoryUser(req);
            // An agent path always carries infraName too, so agentId is tested first; the
            // narrowest level present decides which write check runs.
            if (agentId != null) agentsService.checkAlertConfigurationWrite(actor, infraName, agentId);
            else if (infraName != null) infrasService.checkAlertConfigurationWrite(actor, infraName);
            else if (scopeId != null) checkScopeWrite(actor, scopeId);
            else settingsService.checkAlertConfigurationWrite(actor);
            // Settings are read once and shared by every findApplicableConfigurationsForRule call
            // in the loop below.
            var settings = settingsService.getSettingsUnsafe_AutoTXN();
            // The matcher is compiled only on the scope route; null means agents are not filtered
            // by scope.
            var scopeMatcher = scopeId == null ? null : scopesService.compileMatcher(scopeId);
            // Origin follows the same precedence as the permission check and is passed with the
            // probe to findApplicableConfigurationsForRule below.
            AlertConfigurationOriginType origin = agentId != null ? AlertConfigurationOriginType.AGENT
                    : infraName != null ? AlertConfigurationOriginType.INFRA
                    : scopeId != null ? AlertConfigurationOriginType.SCOPE
                    : AlertConfigurationOriginType.GLOBAL;
            // The probe is a bare configuration that carries only the requested subjectId. It is
            // the rule for which applicable configurations are looked up on each agent.
            var probe = new AlertConfiguration();
            probe.subjectId = subjectId;
            // missing counts NO_OWNER_EMAIL results and unreachable counts every other failure
            // reason. visibleUnreachable receives readable NO_OWNER_EMAIL agents and visible
            // receives readable agents with other reasons, which is how they map onto the record
            // at the return.
            int missing = 0, unreachable = 0;
            var visible = new ArrayList<OwnerlessAgent>();
            var visibleUnreachable = new ArrayList<OwnerlessAgent>();
            var resolutions = new HashMap<UserOrGroupRef, MiraOwnerMailService.Resolution>();
            // With infraName set, only that infrastructure is walked, fetched with
            // getMandatoryUnsafe. With agentId also set, only that one agent within it is walked.
            for (var infra : infraName == null ? infrasDAO.listUnsafe() : List.of(infrasDAO.getMandatoryUnsafe(infraName))) {
                for (var agent : agentId == null ? agentsDAO.listForInfraUnsafe(infra.name) : List.of(agentsDAO.getMandatoryUnsafe(infra.name, agentId))) {
                    if (scopeMatcher != null && !scopeMatcher.test(new MiraAgentScopeMatcher.AgentContext(infra, agent))) continue;
                    // A null or blank subjectId disables this filter. Otherwise an agent is
                    // skipped when no configuration at the requested origin applies to the probe
                    // for it.
                    if (!StringUtils.isBlank(subjectId) && resolutionService.findApplicableConfigurationsForRule(settings, infra, agent, probe, origin, scopeId).isEmpty()) continue;
                    // Owners repeat across agents, so their resolution is cached for this request.
                    var resolution = resolutions.get(agent.agentOwner);
                    // resolveOwner runs once per distinct owner reference; for example, 50 agents
                    // sharing two owners cause two resolutions.
                    if (resolution == null) {
                        resolution = ownerMailService.resolveOwner(agent.agentOwner, null);
                        resolutions.put(agent.agentOwner, resolution);
                    }
                    // A null reason means the owner resolved, so the agent is neither counted nor
                    // listed.
                    if (resolution.reason() != null) {
                        boolean missingAddress = resolution.reason() == MiraOwnerMailService.Reason.NO_OWNER_EMAIL;
                        if (missingAddress) missing++;
                        else unreachable++;
                        // Counting happens before this read check, so counts include agents the
                        // caller cannot read. For example, with three agents lacking an owner
                        // email and only one readable, missingEmailCount is 3 and
                        // visibleAgentsMissingEmail holds one entry.
                        if (miraPermissionsService.getAgentPermissions(actor, infra, agent).read) {
                            (missingAddress ? visibleUnreachable : visible).add(new OwnerlessAgent(
                                    agent.id, StringUtils.defaultIfBlank(agent.displayName, agent.id),
                                    infra.name, infra.getDisplayName()));
                        }
                    }
                }
            }
            // Argument order maps unreachable to totalCount and missing to missingEmailCount,
            // following the record's component order.
            return new OwnerlessAgents(unreachable, visible, missing, visibleUnreachable);
        }
    }

    /**
     * Lists estate-wide alert configurations one page at a time, where request is a JSON
     * PageRequest. Filters narrow from scope to infrastructure to agent. An agent filter without
     * an infrastructure is refused before any transaction starts.
     */
    @AuditedCall({"msgType", "agent-management-estate-alert-configurations-list"})
    @RequestMapping(value = "/alerts/estate/configurations", method = RequestMethod.GET)
    @ResponseBody
    public MiraEstateAlertConfigurationsService.Page listEstateConfigurations(
            HttpServletRequest req, @RequestParam(required = false) String scopeId,
            @RequestParam(required = false) String infraName,
            @RequestParam(required = false) String agentId,
            @RequestParam String request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        checkArgument(agentId == null || infraName != null,
                "An agent filter requires an infrastructure");
        AuthCtx authCtx;
        try (var __ = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Without a scope, an infra or agent filter is checked by calling the matching
            // listAlertConfigurations and discarding the list, so only whether that call throws
            // matters here; with a scope filter no such call is made.
            if (scopeId == null && infraName != null) {
                if (agentId == null) infrasService.listAlertConfigurations(authCtx, infraName);
                else agentsService.listAlertConfigurations(authCtx, infraName, agentId);
            }
        }
        // Parsing and the paged query run after the read transaction has closed, using the auth
        // context captured inside it.
        var pageRequest = JSON.parse(request, MiraEstateAlertConfigurationsService.PageRequest.class);
        // Unlike the other handlers, scopeId takes precedence here: with scopeId and infraName
        // both set, the scoped overload receives all three filters.
        return scopeId != null ? estateConfigurationsService.list(authCtx, scopeId, infraName, agentId, pageRequest)
            : infraName != null ? estateConfigurationsService.list(authCtx, infraName, agentId, pageRequest)
            : estateConfigurationsService.list(authCtx, pageRequest);
    }

    /**
     * Pages through evaluations of one configuration, identified by origin, configurationId and
     * optionally configurationScopeId. Optional scope, infra and agent filters and a free-text
     * query narrow the results; page defaults to 0 and query to empty.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-evaluations-list", "configurationId", "${configurationId}"})
    @RequestMapping(value = "/alerts/estate/configurations/evaluations", method = RequestMethod.GET)
    @ResponseBody
    public MiraEstateAlertConfigurationsService.EvaluationPage listEvaluations(
            HttpServletRequest req, @RequestParam AlertConfigurationOriginType origin,
            @RequestParam String configurationId,
            @RequestParam(required = false) String configurationScopeId,
            @RequestParam(required = false) String scopeId,
            @RequestParam(required = false) String infraName,
            @RequestParam(required = false) String agentId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "") String query) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        checkArgument(agentId == null || infraName != null,
                "An agent filter requires an infrastructure");
        AuthCtx authCtx;
        // Only the user lookup runs inside this read transaction; the filters are forwarded
        // unchanged to the estate service afterwards.
        try (var __ = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return estateConfigurationsService.listEvaluations(authCtx, origin, configurationId,
                configurationScopeId, scopeId, infraName, agentId, page, query);
    }

    /**
     * Same page format as listEstateConfigurations, but bound to the infrastructure, or the agent,
     * named in the path.
     */
    @AuditedCall({"msgType", "agent-management-scoped-alert-configurations-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/infras/{infraName}/alert-configurations/inventory",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/inventory"}, method = RequestMethod.GET)
    @ResponseBody
    public MiraEstateAlertConfigurationsService.Page listScopedConfigurations(
            HttpServletRequest req, @PathVariable String infraName,
            @PathVariable(required = false) String agentId, @RequestParam String request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (var __ = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The returned list is discarded, so this call matters only for whether it throws
            // before the page is built.
            if (agentId == null) infrasService.listAlertConfigurations(authCtx, infraName);
            else agentsService.listAlertConfigurations(authCtx, infraName, agentId);
        }
        return estateConfigurationsService.list(authCtx, infraName, agentId,
                JSON.parse(request, MiraEstateAlertConfigurationsService.PageRequest.class));
    }

    /**
     * Returns the metrics that can be configured at the level named by the path, using the shared
     * agent, infra, scope, global precedence.
     */
    @RequestMapping(value = {
            "/alert-configurations/metrics",
            "/scopes/{scopeId}/alert-configurations/metrics",
            "/infras/{infraName}/alert-configurations/metrics",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/metrics",
    }, method = RequestMethod.GET)
    @ResponseBody
    public List<AlertConfigurationService.ConfigurableMetric> listMetrics(HttpServletRequest req,
                                                @PathVariable(required = false) String infraName,
                                                @PathVariable(required = false) String agentId,
                                                @PathVariable(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var __ = transactionService.beginRead()) {
            var authCtx = authService.getMandatoryUser(req);
            if (agentId != null) return agentsService.listAlertConfigurationMetrics(authCtx, infraName, agentId);
            if (infraName != null) return infrasService.listAlertConfigurationMetrics(authCtx, infraName);
            if (scopeId != null) {
                // The scope lookup's result is discarded, so it matters only for whether it throws
                // for the given id.
                scopesService.getUnsafe(scopeId);
                // A scope has no single infrastructure or agent, so metrics come from the global
                // settings with null infra and agent.
                return configurationService.listMetrics(
                        settingsService.getSettingsUnsafe_AutoTXN(), null, null);
            }
            return settingsService.listAlertConfigurationMetrics(authCtx);
        }
    }

    /**
     * Lists the alert configurations of the level named by the path, using the shared agent,
     * infra, scope, global precedence.
     */
    @AuditedCall({"msgType", "agent-management-alert-configurations-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = {
            "/alert-configurations",
            "/scopes/{scopeId}/alert-configurations",
            "/infras/{infraName}/alert-configurations",
            "/infras/{infraName}/agents/{agentId}/alert-configurations",
    }, method = RequestMethod.GET)
    @ResponseBody
    public List<AlertConfiguration> list(HttpServletRequest req,
                                         @PathVariable(required = false) String infraName,
                                         @PathVariable(required = false) String agentId,
                                         @PathVariable(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var __ = transactionService.beginRead()) {
            var authCtx = authService.getMandatoryUser(req);
            if (agentId != null) return agentsService.listAlertConfigurations(authCtx, infraName, agentId);
            if (infraName != null) return infrasService.listAlertConfigurations(authCtx, infraName);
            if (scopeId != null) {
                checkScopeWrite(authCtx, scopeId);
                List<AlertConfiguration> configurations = new ArrayList<>();
                // Each scope configuration has associatedMitigations set to the mitigations this
                // caller can read before it is returned.
                for (var configuration : scopesService.listAlertConfigurations(scopeId)) {
                    configuration.associatedMitigations = riskAlertAssociationService
                            .loadReadableAssociatedMitigations(authCtx, configuration);
                    configurations.add(configuration);
                }
                return configurations;
            }
            return settingsService.listAlertConfigurations(authCtx);
        }
    }

    /**
     * Fetches one configuration by id at the level in the path. On the scope route, the
     * scope-management check runs first and associatedMitigations is filled in as in list.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-get", "configurationId", "${configurationId}"})
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}",
            "/scopes/{scopeId}/alert-configurations/{configurationId}",
            "/infras/{infraName}/alert-configurations/{configurationId}",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}",
    }, method = RequestMethod.GET)
    @ResponseBody
    public AlertConfiguration get(HttpServletRequest req,
                                  @PathVariable(required = false) String infraName,
                                  @PathVariable(required = false) String agentId,
                                  @PathVariable(required = false) String scopeId,
                                  @PathVariable String configurationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var __ = transactionService.beginRead()) {
            var authCtx = authService.getMandatoryUser(req);
            if (agentId != null) return agentsService.getAlertConfiguration(authCtx, infraName, agentId, configurationId);
            if (infraName != null) return infrasService.getAlertConfiguration(authCtx, infraName, configurationId);
            if (scopeId != null) {
                checkScopeWrite(authCtx, scopeId);
                var configuration = scopesService.getAlertConfiguration(scopeId, configurationId);
                configuration.associatedMitigations = riskAlertAssociationService
                        .loadReadableAssociatedMitigations(authCtx, configuration);
                return configuration;
            }
            return settingsService.getAlertConfiguration(authCtx, configurationId);
        }
    }

    /**
     * Loads one configuration at the path's level and returns the associated mitigations that
     * listVisible lets the caller see.
     */
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}/mitigations",
            "/scopes/{scopeId}/alert-configurations/{configurationId}/mitigations",
            "/infras/{infraName}/alert-configurations/{configurationId}/mitigations",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}/mitigations"
    }, method = RequestMethod.GET)
    @ResponseBody
    public List<MiraRiskAlertAssociationService.VisibleMitigation> listMitigations(
            HttpServletRequest req, @PathVariable(required = false) String infraName,
            @PathVariable(required = false) String agentId,
            @PathVariable(required = false) String scopeId,
            @PathVariable String configurationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var __ = transactionService.beginRead()) {
            var authCtx = authService.getMandatoryUser(req);
            // The scope check runs only when scope is the effective level, matching the precedence
            // used to choose the lookup below.
            if (agentId == null && infraName == null && scopeId != null) checkScopeWrite(authCtx, scopeId);
            var configuration = agentId != null
                    ? agentsService.getAlertConfiguration(authCtx, infraName, agentId, configurationId)
                    : infraName != null
                    ? infrasService.getAlertConfiguration(authCtx, infraName, configurationId)
                    : scopeId != null
                    ? scopesService.getAlertConfiguration(scopeId, configurationId)
                    : settingsService.getAlertConfiguration(authCtx, configurationId);
            return riskAlertAssociationService.listVisible(authCtx, configuration);
        }
    }

    @AuditedCall({"msgType", "agent-management-alert-configuration-create", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = {
            "/alert-configurations",
            "/scopes/{scopeId}/alert-configurations",
            "/infras/{infraName}/alert-configurations",
            "/infras/{infraName}/agents/{agentId}/alert-configurations",
    }, method = RequestMethod.POST)
    @ResponseBody
    public AlertConfiguration create(HttpServletRequest req,
                                     @PathVariable(required = false) String infraName,
                                     @PathVariable(required = false) String agentId,
                                     @PathVariable(required = false) String scopeId,
                                     @RequestParam String configuration) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The payload is parsed before the write transaction opens. validateDraft then checks it
        // for this caller before any level-specific create.
        var payload = (AlertConfiguration) JSON.parse(configuration, AlertConfiguration.class);
        try (var transaction = transactionService.beginWriteForUI(req)) {
            var authCtx = authService.getMandatoryUser(req);
            reporterService.validateDraft(authCtx, payload);
            AlertConfiguration created;
            if (agentId != null) {
                created = agentsService.createAlertConfiguration(authCtx, infraName, agentId, payload, transaction);
            } else if (infraName != null) {
                created = infrasService.createAlertConfiguration(authCtx, infraName, payload, transaction);
            } else if (scopeId != null) {
                checkScopeWrite(authCtx, scopeId);
                // Passing null as the configuration id with false as the last flag is the create
                // form of saveAlertConfiguration here; update passes the existing id, and an
                // in-place replace passes true.
                created = scopesService.saveAlertConfiguration(
                        authCtx, scopeId, null, payload, false);
                // Only the scope route queues reconciliation after commit; the other routes hand
                // the transaction to their service instead.
                transaction.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
            } else {
                created = settingsService.createAlertConfiguration(authCtx, payload, transaction);
            }
            // The commit message uses the id of the configuration returned by the service call
            // above.
            transaction.commit("Create Agent Management alert configuration " + created.id);
            return created;
        }
    }

    /**
     * Updates a configuration in place, refusing the edit when the stored version no longer
     * matches initialConfiguration.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-update", "configurationId", "${configurationId}"})
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}",
            "/scopes/{scopeId}/alert-configurations/{configurationId}",
            "/infras/{infraName}/alert-configurations/{configurationId}",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}",
    }, method = RequestMethod.PUT)
    @ResponseBody
    public AlertConfiguration update(HttpServletRequest req,
                                     @PathVariable(required = false) String infraName,
                                     @PathVariable(required = false) String agentId,
                                     @PathVariable(required = false) String scopeId,
                                     @PathVariable String configurationId,
                                     @RequestParam String configuration,
                                     @RequestParam String initialConfiguration) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var payload = (AlertConfiguration) JSON.parse(configuration, AlertConfiguration.class);
        // The configuration the user started editing from, compared against the stored one below.
        var initial = (AlertConfiguration) JSON.parse(initialConfiguration, AlertConfiguration.class);
        // Without an initial copy, the stale-edit check below would have nothing to compare, so
        // the request is refused.
        checkArgument(initial != null, "The initial alert configuration is required");
        try (var transaction = transactionService.beginWriteForUI(req)) {
            var authCtx = authService.getMandatoryUser(req);
            AlertConfiguration existing;
            // Check write permission before reading the existing configuration.
            if (agentId != null) {
                agentsService.checkAlertConfigurationWrite(authCtx, infraName, agentId);
                existing = agentsService.getAlertConfiguration(authCtx, infraName, agentId, configurationId);
            } else if (infraName != null) {
                infrasService.checkAlertConfigurationWrite(authCtx, infraName);
                existing = infrasService.getAlertConfiguration(authCtx, infraName, configurationId);
            } else if (scopeId != null) {
                checkScopeWrite(authCtx, scopeId);
                existing = scopesService.getAlertConfiguration(scopeId, configurationId);
            } else {
                settingsService.checkAlertConfigurationWrite(authCtx);
                existing = settingsService.getAlertConfiguration(authCtx, configurationId);
            }
            // Reject the update if the stored configuration differs from the user's starting point.
            var currentHash = DigestUtils.sha256Hex(JSON.stableJsonForHash(existing));
            var observedHash = DigestUtils.sha256Hex(JSON.stableJsonForHash(initial));
            checkArgument(currentHash.equals(observedHash),
                    "This configuration has changed or no longer exists.");
            // validateUpdate receives both the stored and the new version, unlike create's
            // validateDraft, which sees only the draft.
            reporterService.validateUpdate(authCtx, existing, payload);
            AlertConfiguration updated;
            if (agentId != null) {
                updated = agentsService.updateAlertConfiguration(authCtx, infraName, agentId, configurationId, payload, transaction);
            } else if (infraName != null) {
                updated = infrasService.updateAlertConfiguration(authCtx, infraName, configurationId, payload, transaction);
            } else if (scopeId != null) {
                // Scope updates reuse saveAlertConfiguration with the existing id and false, then
                // refill associatedMitigations for this caller, as get does.
                updated = scopesService.saveAlertConfiguration(authCtx, scopeId, configurationId, payload, false);
                updated.associatedMitigations = riskAlertAssociationService
                        .loadReadableAssociatedMitigations(authCtx, updated);
                transaction.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
            } else {
                updated = settingsService.updateAlertConfiguration(authCtx, configurationId, payload, transaction);
            }
            transaction.commit("Update Agent Management alert configuration " + configurationId);
            return updated;
        }
    }

    /**
     * Replaces a configuration, possibly moving it to another level. The path names the source,
     * while targetOrigin together with targetInfraName, targetAgentId and targetScopeId names
     * where the resulting configuration lives.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-replace", "configurationId", "${configurationId}"})
    @RequestMapping(value = {"/alert-configurations/{configurationId}/replace",
            "/scopes/{scopeId}/alert-configurations/{configurationId}/replace",
            "/infras/{infraName}/alert-configurations/{configurationId}/replace",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}/replace"}, method = RequestMethod.POST)
    @ResponseBody
    public AlertConfiguration replace(
            HttpServletRequest req, @PathVariable(required = false) String infraName,
            @PathVariable(required = false) String agentId,
            @PathVariable(required = false) String scopeId,
            @PathVariable String configurationId,
            @RequestParam AlertConfigurationOriginType targetOrigin,
            @RequestParam(required = false) String targetInfraName,
            @RequestParam(required = false) String targetAgentId,
            @RequestParam(required = false) String targetScopeId,
            @RequestParam String configuration,
            @RequestParam String initialConfiguration) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Each target origin needs its own identifiers, and blank counts as missing: SCOPE needs
        // targetScopeId, INFRA needs targetInfraName, AGENT needs both targetInfraName and
        // targetAgentId, and GLOBAL needs none.
        checkArgument(targetOrigin != AlertConfigurationOriginType.SCOPE
                || targetScopeId != null && !targetScopeId.isBlank(), "A target scope is required");
        checkArgument(targetOrigin != AlertConfigurationOriginType.INFRA
                        && targetOrigin != AlertConfigurationOriginType.AGENT
                        || targetInfraName != null && !targetInfraName.isBlank(),
                "A target infrastructure is required");
        checkArgument(targetOrigin != AlertConfigurationOriginType.AGENT
                || targetAgentId != null && !targetAgentId.isBlank(), "A target agent is required");
        var payload = (AlertConfiguration) JSON.parse(configuration, AlertConfiguration.class);
        var initial = (AlertConfiguration) JSON.parse(initialConfiguration, AlertConfiguration.class);
        checkArgument(initial != null, "The initial alert configuration is required");
        try (var transaction = transactionService.beginWriteForUI(req)) {
            var authCtx = authService.getMandatoryUser(req);
            // The draft is validated before any permission check or read of the source.
            reporterService.validateDraft(authCtx, payload);
            AlertConfiguration existing;
            // Check write permission on the source before comparing it, and on the
            // target before any destructive write.
            if (agentId != null) {
                agentsService.checkAlertConfigurationWrite(authCtx, infraName, agentId);
                existing = agentsService.getAlertConfiguration(authCtx, infraName, agentId, configurationId);
            } else if (infraName != null) {
                infrasService.checkAlertConfigurationWrite(authCtx, infraName);
                existing = infrasService.getAlertConfiguration(authCtx, infraName, configurationId);
            } else if (scopeId != null) {
                checkScopeWrite(authCtx, scopeId);
                existing = scopesService.getAlertConfiguration(scopeId, configurationId);
            } else {
                settingsService.checkAlertConfigurationWrite(authCtx);
                existing = settingsService.getAlertConfiguration(authCtx, configurationId);
            }
            var currentHash = DigestUtils.sha256Hex(JSON.stableJsonForHash(existing));
            var observedHash = DigestUtils.sha256Hex(JSON.stableJsonForHash(initial));
            checkArgument(currentHash.equals(observedHash),
                    "This configuration has changed or no longer exists.");
            // Target write permission is checked after the stale check, even when the target is
            // the same level as the source.
            switch (targetOrigin) {
                case GLOBAL -> settingsService.checkAlertConfigurationWrite(authCtx);
                case INFRA -> infrasService.checkAlertConfigurationWrite(authCtx, targetInfraName);
                case SCOPE -> checkScopeWrite(authCtx, targetScopeId);
                case AGENT -> agentsService.checkAlertConfigurationWrite(authCtx, targetInfraName, targetAgentId);
            }
            // sameTarget is true when the target names the source level. For example, source
            // /infras/a/alert-configurations/c1 with targetOrigin AGENT, targetInfraName a and
            // targetAgentId x gives false because the source agentId is null, so a new agent
            // configuration is created on x and c1 is deleted from infra a.
            boolean sameTarget = switch (targetOrigin) {
                case GLOBAL -> infraName == null && scopeId == null;
                case INFRA -> agentId == null && Objects.equals(infraName, targetInfraName);
                case SCOPE -> Objects.equals(scopeId, targetScopeId);
                case AGENT -> Objects.equals(infraName, targetInfraName)
                        && Objects.equals(agentId, targetAgentId);
            };
            AlertConfiguration created;
            if (sameTarget) {
                // For an in-place replace, the scope level uses saveAlertConfiguration with the
                // existing id and true as its last flag, and the other levels call their
                // replaceAlertConfiguration methods.
                created = switch (targetOrigin) {
                    case GLOBAL -> settingsService.replaceAlertConfiguration(
                            authCtx, configurationId, payload, transaction);
                    case INFRA -> infrasService.replaceAlertConfiguration(
                            authCtx, infraName, configurationId, payload, transaction);
                    case SCOPE -> scopesService.saveAlertConfiguration(
                            authCtx, scopeId, configurationId, payload, true);
                    case AGENT -> agentsService.replaceAlertConfiguration(
                            authCtx, infraName, agentId, configurationId, payload, transaction);
                };
            } else {
                // The configuration is created at the target first, and then the source is deleted
                // at the level named by the path.
                created = switch (targetOrigin) {
                    case GLOBAL -> settingsService.createAlertConfiguration(authCtx, payload, transaction);
                    case INFRA -> infrasService.createAlertConfiguration(
                            authCtx, targetInfraName, payload, transaction);
                    case SCOPE -> scopesService.saveAlertConfiguration(
                            authCtx, targetScopeId, null, payload, false);
                    case AGENT -> agentsService.createAlertConfiguration(
                            authCtx, targetInfraName, targetAgentId, payload, transaction);
                };
                if (agentId != null) {
                    agentsService.deleteAlertConfiguration(authCtx, infraName, agentId, configurationId, transaction);
                } else if (infraName != null) {
                    infrasService.deleteAlertConfiguration(authCtx, infraName, configurationId, transaction);
                } else if (scopeId != null) {
                    scopesService.deleteAlertConfiguration(authCtx, scopeId, configurationId);
                } else {
                    settingsService.deleteAlertConfiguration(authCtx, configurationId, transaction);
                }
            }
            // Reconcile and request a new evaluation once the replacement is committed.
            transaction.onPostCommit(() -> {
                reconciliationService.reconcileCurrentConfiguration();
                reconciliationService.requestEvaluationAfterConfigurationReplacement();
            });
            transaction.commit("Replace Agent Management alert configuration "
                    + configurationId + " with " + created.id);
            return created;
        }
    }

    /**
     * Deletes a configuration at the path's level; only the scope route adds the scope-management
     * check and a post-commit reconciliation here.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-delete", "configurationId", "${configurationId}"})
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}",
            "/scopes/{scopeId}/alert-configurations/{configurationId}",
            "/infras/{infraName}/alert-configurations/{configurationId}",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}",
    }, method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req,
                       @PathVariable(required = false) String infraName,
                       @PathVariable(required = false) String agentId,
                       @PathVariable(required = false) String scopeId,
                       @PathVariable String configurationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var transaction = transactionService.beginWriteForUI(req)) {
            var authCtx = authService.getMandatoryUser(req);
            if (agentId != null) agentsService.deleteAlertConfiguration(authCtx, infraName, agentId, configurationId, transaction);
            else if (infraName != null) infrasService.deleteAlertConfiguration(authCtx, infraName, configurationId, transaction);
            else if (scopeId != null) {
                checkScopeWrite(authCtx, scopeId);
                scopesService.deleteAlertConfiguration(authCtx, scopeId, configurationId);
                transaction.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
            } else settingsService.deleteAlertConfiguration(authCtx, configurationId, transaction);
            transaction.commit("Delete Agent Management alert configuration " + configurationId);
        }
    }

    /**
     * Used by most scope routes. The permission checked is the caller's general right to manage
     * scopes, not one tied to scopeId, and authCtx must be a DSSAuthCtx or the cast throws
     * ClassCastException. The scope lookup's result is discarded, so it matters only for whether
     * it throws.
     */
    private void checkScopeWrite(AuthCtx authCtx, String scopeId) throws Exception {
        if (!((DSSAuthCtx) authCtx).getPermissions().mayManageAgentManagementScopes()) {
            throw new UnauthorizedException("You may not manage Agent Management agent scopes", "agent-management-scope-manage-denied");
        }
        scopesService.getUnsafe(scopeId);
    }

    /**
     * Lists the configurations that apply to one agent, as computed by the agents service, inside
     * a read transaction.
     */
    @AuditedCall({"msgType", "agent-management-agent-applicable-alert-configurations-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/infras/{infraName}/agents/{agentId}/applicable-alert-configurations",
            method = RequestMethod.GET)
    @ResponseBody
    public List<MiraAlertsService.ApplicableAlertConfiguration> listApplicable(
            HttpServletRequest req, @PathVariable String infraName,
            @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var __ = transactionService.beginRead()) {
            return agentsService.listApplicableAlertConfigurations(
                    authService.getMandatoryUser(req), infraName, agentId);
        }
    }
}
