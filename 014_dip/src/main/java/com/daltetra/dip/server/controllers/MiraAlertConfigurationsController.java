/*
 * Serves the REST endpoints under /api/mira for reading, creating, updating, replacing and
 * deleting alert configurations. Each configuration can sit at one of four levels: global
 * settings, a scope, an infrastructure, or one agent inside an infrastructure. Every handler first
 * calls the agent-management gate and resolves the calling user inside a transaction. It then
 * picks the owning service from the path variables, checking agentId first, then infraName, then
 * scopeId, and falling back to the global settings. Writes run in a UI write transaction and
 * commit with a message naming the configuration. Scope changes also register a reconciliation
 * that runs after commit.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.MiraAgentScopesService;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.MiraRiskAlertAssociationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.alerting.MiraAlertReporterService;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.mira.alerting.MiraEstateAlertConfigurationsService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/mira")
public class MiraAlertConfigurationsController extends DIPInternalControllerBase {
    /**
     * Resolves the calling user from the servlet request; every handler does this inside an open
     * transaction before touching any service.
     */
    @Autowired private UIAuthService authService;
    /**
     * Read handlers open beginRead transactions; create, update, replace and delete open
     * beginWriteForUI(req) and must call commit themselves before the try-with-resources block
     * closes the transaction.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private MiraInfrasService infrasService;
    @Autowired private MiraAgentsService agentsService;
    @Autowired private MiraAgentScopesService scopesService;
    @Autowired private AlertConfigurationService configurationService;
    @Autowired private MiraAlertReporterService reporterService;
    /**
     * Used only through tx.onPostCommit callbacks, so reconciliation runs only once a write has
     * committed.
     */
    @Autowired private AlertConfigurationReconciliationService reconciliationService;
    /**
     * Backs the paged estate-wide listings and evaluation pages, which run after the read
     * transaction that resolved the user has closed.
     */
    @Autowired private MiraEstateAlertConfigurationsService estateConfigurationsService;
    /**
     * Fills associatedMitigations for scope-level configurations and lists visible mitigations;
     * the infra, agent and global services are not given this step here.
     */
    @Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;

    /**
     * Lists one page of configurations across the estate, optionally narrowed by scope,
     * infrastructure or agent, with paging options sent as a JSON string in the request parameter.
     */
    @AuditedCall({"msgType", "agent-management-estate-alert-configurations-list"})
    @RequestMapping(value = "/alerts/estate/configurations", method = RequestMethod.GET)
    @ResponseBody
    public MiraEstateAlertConfigurationsService.Page listEstateConfigurations(
            HttpServletRequest req,
            @RequestParam(required = false) String scopeId,
            @RequestParam(required = false) String infraName,
            @RequestParam(required = false) String agentId,
            @RequestParam String request) throws Exception {
        // Runs before any transaction is opened, so callers outside agent management are turned
        // away without a database read.
        AgentManagementUtils.failIfNotAgentManagement();
        // An agent id only means something within an infrastructure, e.g. agentId=a1 with no
        // infraName is rejected here, while infraName=east with agentId=a1 passes.
        checkArgument(agentId == null || infraName != null, "An agent filter requires an infrastructure");
        final AuthCtx authCtx;
        // authCtx is captured inside the read transaction and then used after it closes, for the
        // estate listing below.
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // When a scope is given, these calls are skipped; otherwise their return value is
            // dropped, so they run only for what they check or throw for this user and
            // infrastructure or agent.
            if (scopeId == null && infraName != null) {
                if (agentId == null) {
                    infrasService.listAlertConfigurations(authCtx, infraName);
                } else {
                    agentsService.listAlertConfigurations(authCtx, infraName, agentId);
                }
            }
        }
        // Paging options are parsed after the transaction has closed, so malformed JSON fails only
        // after the user has been resolved.
        final MiraEstateAlertConfigurationsService.PageRequest pageRequest =
                JSON.parse(request, MiraEstateAlertConfigurationsService.PageRequest.class);
        // The scope filter takes precedence. With scopeId the infra and agent filters are passed
        // along with it; without it but with infraName the infra-level overload is used; with
        // neither, the whole estate is listed.
        return scopeId != null ? estateConfigurationsService.list(authCtx, scopeId, infraName, agentId, pageRequest) :
                infraName != null ? estateConfigurationsService.list(authCtx, infraName, agentId, pageRequest) :
                        estateConfigurationsService.list(authCtx, pageRequest);
    }

    /**
     * Returns one page of evaluations for a single configuration, identified by its origin level,
     * its id and optionally the scope it belongs to, further filtered by scope, infrastructure,
     * agent and a free-text query.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-evaluations-list", "configurationId", "${configurationId}"})
    @RequestMapping(value = "/alerts/estate/configurations/evaluations", method = RequestMethod.GET)
    @ResponseBody
    public MiraEstateAlertConfigurationsService.EvaluationPage listEvaluations(
            HttpServletRequest req,
            @RequestParam AlertConfigurationOriginType origin,
            @RequestParam String configurationId,
            @RequestParam(required = false) String configurationScopeId,
            @RequestParam(required = false) String scopeId,
            @RequestParam(required = false) String infraName,
            @RequestParam(required = false) String agentId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "") String query) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The same agent-needs-infrastructure rule as the estate listing applies; page defaults to
        // 0 and query to an empty string when omitted.
        checkArgument(agentId == null || infraName != null, "An agent filter requires an infrastructure");
        final AuthCtx authCtx;
        // The read transaction covers only the user lookup; listEvaluations runs after it has
        // closed.
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return estateConfigurationsService.listEvaluations(authCtx, origin, configurationId, configurationScopeId, scopeId, infraName, agentId, page, query);
    }

    /**
     * Same paged listing as the estate endpoint, but infraName comes from the path and agentId is
     * present only on the agent-level route.
     */
    @AuditedCall({"msgType", "agent-management-scoped-alert-configurations-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/infras/{infraName}/alert-configurations/inventory", "/infras/{infraName}/agents/{agentId}/alert-configurations/inventory"}, method = RequestMethod.GET)
    @ResponseBody
    public MiraEstateAlertConfigurationsService.Page listScopedConfigurations(HttpServletRequest req,
                                                                             @PathVariable String infraName,
                                                                             @PathVariable(required = false) String agentId,
                                                                             @RequestParam String request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        final AuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The fetched lists are discarded; the calls are made for their effects, with agentId
            // deciding between the infra and agent service exactly as in the listing that follows.
            if (agentId == null) {
                infrasService.listAlertConfigurations(authCtx, infraName);
            } else {
                agentsService.listAlertConfigurations(authCtx, infraName, agentId);
            }
        }
        return estateConfigurationsService.list(authCtx, infraName, agentId,
                JSON.parse(request, MiraEstateAlertConfigurationsService.PageRequest.class));
    }

    /**
     * Lists the metrics a configuration can be built on, resolved at the most specific level
     * present in the path.
     */
    @RequestMapping(value = {
            "/alert-configurations/metrics",
            "/scopes/{scopeId}/alert-configurations/metrics",
            "/infras/{infraName}/alert-configurations/metrics",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/metrics"}, method = RequestMethod.GET)
    @ResponseBody
    public List<AlertConfigurationService.ConfigurableMetric> listMetrics(HttpServletRequest req,
                                                                          @PathVariable(required = false) String infraName,
                                                                          @PathVariable(required = false) String agentId,
                                                                          @PathVariable(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction tx = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            // Only the agent route supplies agentId, and it always comes with infraName, so the
            // agent check must come before the infra check.
            if (agentId != null) {
                return agentsService.listAlertConfigurationMetrics(authCtx, infraName, agentId);
            }
            if (infraName != null) {
                return infrasService.listAlertConfigurationMetrics(authCtx, infraName);
            }
            if (scopeId != null) {
                // The scope's return value is unused; after this call the scope level lists
                // metrics from the global settings with both filters passed as null, and authCtx
                // is not consulted on this path.
                scopesService.getUnsafe(scopeId);
                return configurationService.listMetrics(settingsService.getSettingsUnsafe_AutoTXN(), null, null);
            }
            return settingsService.listAlertConfigurationMetrics(authCtx);
        }
    }

    /**
     * Lists every configuration owned by the level named in the path, with the same agent, infra,
     * scope, global precedence as the other handlers.
     */
    @AuditedCall({"msgType", "agent-management-alert-configurations-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = {
            "/alert-configurations",
            "/scopes/{scopeId}/alert-configurations",
            "/infras/{infraName}/alert-configurations",
            "/infras/{infraName}/agents/{agentId}/alert-configurations"}, method = RequestMethod.GET)
    @ResponseBody
    public List<AlertConfiguration> list(HttpServletRequest req,
                                         @PathVariable(required = false) String infraName,
                                         @PathVariable(required = false) String agentId,
                                         @PathVariable(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction tx = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            if (agentId != null) {
                return agentsService.listAlertConfigurations(authCtx, infraName, agentId);
            }
            if (infraName != null) {
                return infrasService.listAlertConfigurations(authCtx, infraName);
            }
            if (scopeId != null) {
                // Each configuration returned by the scope service has its associatedMitigations
                // field overwritten with the mitigations this user may read before it is added to
                // the result.
                final List<AlertConfiguration> configurations = new ArrayList<>();
                for (AlertConfiguration configuration : scopesService.listAlertConfigurations(scopeId)) {
                    configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
                    configurations.add(configuration);
                }
                return configurations;
            }
            // No path variable was given, so this is the plain /alert-configurations route and the
            // global settings own the list.
            return settingsService.listAlertConfigurations(authCtx);
        }
    }

    /**
     * Fetches one configuration by id from the level named in the path.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-get", "configurationId", "${configurationId}"})
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}",
            "/scopes/{scopeId}/alert-configurations/{configurationId}",
            "/infras/{infraName}/alert-configurations/{configurationId}",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}"}, method = RequestMethod.GET)
    @ResponseBody
    public AlertConfiguration get(HttpServletRequest req,
                                  @PathVariable(required = false) String infraName,
                                  @PathVariable(required = false) String agentId,
                                  @PathVariable(required = false) String scopeId,
                                  @PathVariable String configurationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction tx = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            if (agentId != null) {
                return agentsService.getAlertConfiguration(authCtx, infraName, agentId,
                        configurationId);
            }
            if (infraName != null) {
                return infrasService.getAlertConfiguration(authCtx, infraName, configurationId);
            }
            if (scopeId != null) {
                final AlertConfiguration configuration = scopesService.getAlertConfiguration(scopeId, configurationId);
                // As in the scope listing, only the scope branch adds the mitigations readable by
                // this user to the returned configuration.
                configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
                return configuration;
            }
            return settingsService.getAlertConfiguration(authCtx, configurationId);
        }
    }

    /**
     * Loads the configuration from the level named in the path, then returns the mitigations
     * linked to it that this user can see.
     */
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}/mitigations",
            "/scopes/{scopeId}/alert-configurations/{configurationId}/mitigations",
            "/infras/{infraName}/alert-configurations/{configurationId}/mitigations",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}/mitigations"}, method = RequestMethod.GET)
    @ResponseBody
    public List<MiraRiskAlertAssociationService.VisibleMitigation> listMitigations(HttpServletRequest req,
                                                                                    @PathVariable(required = false) String infraName,
                                                                                    @PathVariable(required = false) String agentId,
                                                                                    @PathVariable(required = false) String scopeId,
                                                                                    @PathVariable String configurationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction tx = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            final AlertConfiguration configuration;
            if (agentId != null) {
                configuration = agentsService.getAlertConfiguration(authCtx, infraName, agentId, configurationId);
            } else if (infraName != null) {
                configuration = infrasService.getAlertConfiguration(authCtx, infraName, configurationId);
            } else if (scopeId != null) {
                // The scope branch runs no scope permission check and does not load
                // associatedMitigations, since listVisible is given the configuration as loaded.
                configuration = scopesService.getAlertConfiguration(scopeId, configurationId);
            } else {
                configuration = settingsService.getAlertConfiguration(authCtx, configurationId);
            }
            return riskAlertAssociationService.listVisible(authCtx, configuration);
        }
    }

    /**
     * Creates a configuration at the level named in the path from JSON in the configuration
     * request parameter and returns what the owning service stored.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-create", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = {
            "/alert-configurations",
            "/scopes/{scopeId}/alert-configurations",
            "/infras/{infraName}/alert-configurations",
            "/infras/{infraName}/agents/{agentId}/alert-configurations"}, method = RequestMethod.POST)
    @ResponseBody
    public AlertConfiguration create(HttpServletRequest req,
                                     @PathVariable(required = false) String infraName,
                                     @PathVariable(required = false) String agentId,
                                     @PathVariable(required = false) String scopeId,
                                     @RequestParam String configuration) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Parsing happens before the write transaction opens, so malformed JSON fails without
        // starting a write.
        final AlertConfiguration parsed = JSON.parse(configuration, AlertConfiguration.class);
        try (RWTransaction tx = transactionService.beginWriteForUI(req)) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            // The draft is validated for this user before any level is chosen, so an invalid draft
            // is rejected the same way at every level.
            reporterService.validateDraft(authCtx, parsed);
            final AlertConfiguration created;
            if (agentId != null) {
                created = agentsService.createAlertConfiguration(authCtx, infraName, agentId, parsed, tx);
            } else if (infraName != null) {
                created = infrasService.createAlertConfiguration(authCtx, infraName, parsed, tx);
            } else if (scopeId != null) {
                // The scope service is not handed the transaction, so this handler checks
                // scope-management permission itself before saving; null as the configuration id
                // asks for a new one.
                checkScopeWrite(authCtx, scopeId);
                created = scopesService.saveAlertConfiguration(authCtx, scopeId, null, parsed, false);
                // Only the scope branch schedules reconciliation here, and only after the commit
                // succeeds.
                tx.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
            } else {
                created = settingsService.createAlertConfiguration(authCtx, parsed, tx);
            }
            // The commit message reads created.id, so every branch has to return the stored
            // configuration.
            tx.commit("Create Agent Management alert configuration " + created.id);
            return created;
        }
    }

    /**
     * Updates a configuration, but only if it still matches the client's initialConfiguration
     * snapshot, which guards against overwriting someone else's edit.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-update", "configurationId", "${configurationId}"})
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}",
            "/scopes/{scopeId}/alert-configurations/{configurationId}",
            "/infras/{infraName}/alert-configurations/{configurationId}",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}"}, method = RequestMethod.PUT)
    @ResponseBody
    public AlertConfiguration update(HttpServletRequest req,
                                     @PathVariable(required = false) String infraName,
                                     @PathVariable(required = false) String agentId,
                                     @PathVariable(required = false) String scopeId,
                                     @PathVariable String configurationId,
                                     @RequestParam String configuration,
                                     @RequestParam String initialConfiguration) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        final AlertConfiguration parsed = JSON.parse(configuration, AlertConfiguration.class);
        final AlertConfiguration initial = JSON.parse(initialConfiguration, AlertConfiguration.class);
        // Without the snapshot the stale-edit check below would have nothing to compare, so a
        // missing or JSON-null initialConfiguration is rejected before any transaction opens.
        checkArgument(initial != null, "The initial alert configuration is required");
        try (RWTransaction tx = transactionService.beginWriteForUI(req)) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            final AlertConfiguration existing;
            // Write permission is checked for the level before the current configuration is read,
            // so a user without write access gets a permission error rather than a data read.
            if (agentId != null) {
                agentsService.checkAlertConfigurationWrite(authCtx, infraName, agentId);
                existing = agentsService.getAlertConfiguration(authCtx, infraName, agentId,
                        configurationId);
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
            // Both sides are turned into stable JSON and hashed with SHA-256, so field order does
            // not matter. For example, if another user changed a threshold after this client
            // loaded the configuration, the two hashes differ and the update is refused.
            checkArgument(DigestUtils.sha256Hex(JSON.stableJsonForHash(existing))
                            .equals(DigestUtils.sha256Hex(JSON.stableJsonForHash(initial))),
                    "This configuration has changed or no longer exists.");
            // Validation sees both the stored configuration and the proposed one, so it can judge
            // the change and not just the new state.
            reporterService.validateUpdate(authCtx, existing, parsed);
            final AlertConfiguration updated;
            if (agentId != null) {
                updated = agentsService.updateAlertConfiguration(authCtx, infraName, agentId,
                        configurationId, parsed, tx);
            } else if (infraName != null) {
                updated = infrasService.updateAlertConfiguration(authCtx, infraName, configurationId, parsed, tx);
            } else if (scopeId != null) {
                // Saving with the existing id and false overwrites the scope-level configuration
                // in place; the mitigations are then reloaded so the response matches the other
                // read paths.
                updated = scopesService.saveAlertConfiguration(authCtx, scopeId, configurationId, parsed, false);
                updated.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, updated);
                // As in create, only scope changes schedule reconciliation from this handler.
                tx.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
            } else {
                updated = settingsService.updateAlertConfiguration(authCtx, configurationId, parsed, tx);
            }
            tx.commit("Update Agent Management alert configuration " + configurationId);
            return updated;
        }
    }

    /**
     * Replaces a configuration with a new one that may live at a different level. When source and
     * target are the same level it replaces in place; otherwise it creates at the target and
     * deletes the source. The same stale-edit hash check as update applies.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-replace", "configurationId", "${configurationId}"})
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}/replace",
            "/scopes/{scopeId}/alert-configurations/{configurationId}/replace",
            "/infras/{infraName}/alert-configurations/{configurationId}/replace",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}/replace"}, method = RequestMethod.POST)
    @ResponseBody
    public AlertConfiguration replace(HttpServletRequest req,
                                      @PathVariable(required = false) String infraName,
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
        // && binds tighter than ||, so this reads: either the target is not a scope or a non-blank
        // target scope id was sent.
        checkArgument(targetOrigin != AlertConfigurationOriginType.SCOPE || targetScopeId != null && !targetScopeId.isBlank(),
                "A target scope is required");
        // INFRA and AGENT targets both need a target infrastructure, because an agent is addressed
        // within one; e.g. targetOrigin=AGENT with only targetAgentId fails here.
        checkArgument((targetOrigin != AlertConfigurationOriginType.INFRA && targetOrigin != AlertConfigurationOriginType.AGENT) || targetInfraName != null && !targetInfraName.isBlank(),
                "A target infrastructure is required");
        checkArgument(targetOrigin != AlertConfigurationOriginType.AGENT || targetAgentId != null && !targetAgentId.isBlank(),
                "A target agent is required");
        // Both JSON bodies are parsed and the target rules checked before any transaction opens.
        final AlertConfiguration parsed = JSON.parse(configuration, AlertConfiguration.class);
        final AlertConfiguration initial = JSON.parse(initialConfiguration, AlertConfiguration.class);
        checkArgument(initial != null, "The initial alert configuration is required");
        try (RWTransaction tx = transactionService.beginWriteForUI(req)) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            // Unlike update, the replacement is validated as a fresh draft, with no comparison
            // against the configuration it replaces.
            reporterService.validateDraft(authCtx, parsed);
            final AlertConfiguration existing;
            // Permission on the source level is checked before it is read, mirroring update.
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
            // Same SHA-256 comparison of stable JSON as in update, so a replace based on a stale
            // view is refused before anything is written.
            checkArgument(DigestUtils.sha256Hex(JSON.stableJsonForHash(existing))
                            .equals(DigestUtils.sha256Hex(JSON.stableJsonForHash(initial))),
                    "This configuration has changed or no longer exists.");
            // The user also needs write permission at the target level. When source and target are
            // the same this repeats the source check, which is harmless.
            switch (targetOrigin) {
                case GLOBAL -> settingsService.checkAlertConfigurationWrite(authCtx);
                case INFRA -> infrasService.checkAlertConfigurationWrite(authCtx, targetInfraName);
                case SCOPE -> checkScopeWrite(authCtx, targetScopeId);
                case AGENT -> agentsService.checkAlertConfigurationWrite(authCtx, targetInfraName, targetAgentId);
            }
            // Decides whether the replacement stays at the source level. For example, source
            // /infras/east/alert-configurations/c1 with target INFRA and targetInfraName=east is
            // the same target; with targetInfraName=west it is not. GLOBAL is the same only on the
            // route with no infra or scope. The switch expressions must cover every origin
            // constant, so adding one breaks compilation here until it is handled.
            final boolean sameTarget = switch (targetOrigin) {
                case GLOBAL -> infraName == null && scopeId == null;
                case INFRA -> agentId == null && Objects.equals(infraName, targetInfraName);
                case SCOPE -> Objects.equals(scopeId, targetScopeId);
                case AGENT -> Objects.equals(infraName, targetInfraName) && Objects.equals(agentId, targetAgentId);
            };
            final AlertConfiguration created;
            if (sameTarget) {
                created = switch (targetOrigin) {
                    case GLOBAL -> settingsService.replaceAlertConfiguration(authCtx,
                            configurationId, parsed, tx);
                    case INFRA -> infrasService.replaceAlertConfiguration(authCtx, infraName,
                            configurationId, parsed, tx);
                    // true asks the scope service to save over configurationId as a replacement,
                    // unlike the false passed by update.
                    case SCOPE -> scopesService.saveAlertConfiguration(authCtx, scopeId, configurationId, parsed, true);
                    case AGENT -> agentsService.replaceAlertConfiguration(authCtx, infraName, agentId,
                            configurationId, parsed, tx);
                };
            } else {
                // Moving to another level: the new configuration is created at the target first,
                // and the source is deleted afterwards with the same agent, infra, scope, global
                // precedence used to load it.
                created = switch (targetOrigin) {
                    case GLOBAL -> settingsService.createAlertConfiguration(authCtx, parsed, tx);
                    case INFRA -> infrasService.createAlertConfiguration(authCtx, targetInfraName, parsed, tx);
                    case SCOPE -> scopesService.saveAlertConfiguration(authCtx, targetScopeId, null, parsed, false);
                    case AGENT -> agentsService.createAlertConfiguration(authCtx, targetInfraName,
                            targetAgentId, parsed, tx);
                };
                if (agentId != null) {
                    agentsService.deleteAlertConfiguration(authCtx, infraName, agentId, configurationId, tx);
                } else if (infraName != null) {
                    infrasService.deleteAlertConfiguration(authCtx, infraName, configurationId, tx);
                } else if (scopeId != null) {
                    // The scope delete, like the scope save, is not given the transaction.
                    scopesService.deleteAlertConfiguration(authCtx, scopeId, configurationId);
                } else {
                    settingsService.deleteAlertConfiguration(authCtx, configurationId, tx);
                }
            }
            // Whatever the levels involved, a replace reconciles and then asks for re-evaluation
            // once the commit has succeeded, so alerts reflect the replacement and not only the
            // stored data.
            tx.onPostCommit(() -> {
                reconciliationService.reconcileCurrentConfiguration();
                reconciliationService.requestEvaluationAfterConfigurationReplacement();
            });
            // The message names both the old id and the id of the configuration that took its
            // place, which differ when it moved levels.
            tx.commit("Replace Agent Management alert configuration " + configurationId + " with " + created.id);
            return created;
        }
    }

    /**
     * Deletes a configuration from the level named in the path; returns nothing on success.
     */
    @AuditedCall({"msgType", "agent-management-alert-configuration-delete", "configurationId", "${configurationId}"})
    @RequestMapping(value = {
            "/alert-configurations/{configurationId}",
            "/scopes/{scopeId}/alert-configurations/{configurationId}",
            "/infras/{infraName}/alert-configurations/{configurationId}",
            "/infras/{infraName}/agents/{agentId}/alert-configurations/{configurationId}"}, method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req,
                       @PathVariable(required = false) String infraName,
                       @PathVariable(required = false) String agentId,
                       @PathVariable(required = false) String scopeId,
                       @PathVariable String configurationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (RWTransaction tx = transactionService.beginWriteForUI(req)) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            if (agentId != null) {
                agentsService.deleteAlertConfiguration(authCtx, infraName, agentId, configurationId, tx);
            } else if (infraName != null) {
                infrasService.deleteAlertConfiguration(authCtx, infraName, configurationId, tx);
            } else if (scopeId != null) {
                // The scope level checks permission and schedules reconciliation in this handler,
                // because the scope service is not given the transaction; the other levels receive
                // tx.
                checkScopeWrite(authCtx, scopeId);
                scopesService.deleteAlertConfiguration(authCtx, scopeId, configurationId);
                tx.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
            } else {
                settingsService.deleteAlertConfiguration(authCtx, configurationId, tx);
            }
            tx.commit("Delete Agent Management alert configuration " + configurationId);
        }
    }

    /**
     * Guards every scope-level write. The user must hold the agent-management scope permission;
     * the scope id is then looked up, with its result unused.
     */
    private void checkScopeWrite(AuthCtx authCtx, String scopeId) throws Exception {
        // The cast assumes the authenticated context is a DSSAuthCtx; any other AuthCtx type
        // throws ClassCastException here.
        if (!((DSSAuthCtx) authCtx).getPermissions().mayManageAgentManagementScopes()) {
            throw new UnauthorizedException(
                    "You may not manage Agent Management agent scopes",
                    "agent-management-scope-manage-denied");
        }
        scopesService.getUnsafe(scopeId);
    }

    /**
     * Lists the configurations that apply to one agent, as worked out by the agent service,
     * resolving the user inline within the read transaction.
     */
    @AuditedCall({"msgType", "agent-management-agent-applicable-alert-configurations-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/infras/{infraName}/agents/{agentId}/applicable-alert-configurations",
            method = RequestMethod.GET)
    @ResponseBody
    public List<MiraAlertsService.ApplicableAlertConfiguration> listApplicable(HttpServletRequest request,
                                                                               @PathVariable String infraName,
                                                                               @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction tx = transactionService.beginRead()) {
            return agentsService.listApplicableAlertConfigurations(authService.getMandatoryUser(request), infraName, agentId);
        }
    }
}
