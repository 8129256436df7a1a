/*
 * Exposes create, read, update and delete of alert configurations at three scopes on one set of
 * URLs, plus a read-only list of the configurations that apply to one agent. The path variables
 * that are present choose the scope: an agentId routes to the agents service, otherwise a
 * platformName routes to the infrastructure service, and otherwise the global settings service
 * handles it. Every handler first calls failIfNotAgentManagement. Reads then run inside a read
 * transaction, and writes run inside a write transaction that takes its user from the request and
 * ends with a commit message. Updates also reject stale edits by comparing hashes of the stored
 * copy and the client's starting copy.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.alerting.MiraAlertReporterService;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMiraAlertConfigurationsController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraSettingsService settingsService;

    @Autowired
    private MiraInfrasService infrasService;

    @Autowired
    private MiraAgentsService agentsService;

    @Autowired
    private MiraAlertReporterService reporterService;

    /**
     * The third path carries both variables, the second only platformName and the first neither,
     * so the null checks below map each URL to exactly one scope. agentId is tested first because
     * it only appears alongside platformName.
     */
    @AuditedCall({
            "msgType", "agent-management-alert-configurations-list",
            "platformName", "${platformName}",
            "agentId", "${agentId}"
    })
    @RequestMapping(value = {
            "/publicapi/agent-management/alert-configurations",
            "/publicapi/agent-management/platforms/{platformName}/alert-configurations",
            "/publicapi/agent-management/platforms/{platformName}/agents/{agentId}/alert-configurations"
    }, method = RequestMethod.GET)
    @ResponseBody
    public List<AlertConfiguration> list(
            HttpServletRequest req,
            @PathVariable(required = false) String platformName,
            @PathVariable(required = false) String agentId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The transaction stays open until the chosen service returns, so the whole list is built
        // within it.
        try (Transaction legacyTransaction = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (agentId != null) {
                return agentsService.listAlertConfigurations(authCtx, platformName, agentId);
            }
            if (platformName != null) {
                return infrasService.listAlertConfigurations(authCtx, platformName);
            }
            return settingsService.listAlertConfigurations(authCtx);
        }
    }

    /**
     * Uses the same three-scope routing as list, with configurationId bound on every path.
     */
    @AuditedCall({
            "msgType", "agent-management-alert-configuration-get",
            "platformName", "${platformName}",
            "agentId", "${agentId}",
            "configurationId", "${configurationId}"
    })
    @RequestMapping(value = {
            "/publicapi/agent-management/alert-configurations/{configurationId}",
            "/publicapi/agent-management/platforms/{platformName}/alert-configurations/{configurationId}",
            "/publicapi/agent-management/platforms/{platformName}/agents/{agentId}/alert-configurations/{configurationId}"
    }, method = RequestMethod.GET)
    @ResponseBody
    public AlertConfiguration get(
            HttpServletRequest req,
            @PathVariable(required = false) String platformName,
            @PathVariable(required = false) String agentId,
            @PathVariable String configurationId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (agentId != null) {
                return agentsService.getAlertConfiguration(authCtx, platformName, agentId, configurationId);
            }
            if (platformName != null) {
                return infrasService.getAlertConfiguration(authCtx, platformName, configurationId);
            }
            return settingsService.getAlertConfiguration(authCtx, configurationId);
        }
    }

    /**
     * The body is validated as a draft by the reporter service before any scoped service writes
     * it. The commit message reads the id from the returned object, so the scoped service has to
     * return the created configuration.
     */
    @AuditedCall({
            "msgType", "agent-management-alert-configuration-create",
            "platformName", "${platformName}",
            "agentId", "${agentId}"
    })
    @RequestMapping(value = {
            "/publicapi/agent-management/alert-configurations",
            "/publicapi/agent-management/platforms/{platformName}/alert-configurations",
            "/publicapi/agent-management/platforms/{platformName}/agents/{agentId}/alert-configurations"
    }, method = RequestMethod.POST)
    @ResponseBody
    public AlertConfiguration create(
            HttpServletRequest req,
            @PathVariable(required = false) String platformName,
            @PathVariable(required = false) String agentId,
            @RequestBody AlertConfiguration configuration
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (RWTransaction transaction = transactionService.beginWriteForAPI(req)) {
            // Unlike the read endpoints, the auth context here comes from the write transaction
            // rather than from the auth service.
            AuthCtx authCtx = transaction.getUser();
            reporterService.validateDraft(authCtx, configuration);
            AlertConfiguration created;
            if (agentId != null) {
                created = agentsService.createAlertConfiguration(authCtx, platformName, agentId, configuration, transaction);
            } else if (platformName != null) {
                created = infrasService.createAlertConfiguration(authCtx, platformName, configuration, transaction);
            } else {
                created = settingsService.createAlertConfiguration(authCtx, configuration, transaction);
            }
            // The commit runs only after the scoped create returns. An exception earlier leaves
            // the try block without reaching commit.
            transaction.commit("Create Agent Management alert configuration " + created.id);
            return created;
        }
    }

    /**
     * The body carries both the edited configuration and the copy the client started from. The
     * write is rejected if the stored configuration no longer matches that starting copy.
     */
    @AuditedCall({
            "msgType", "agent-management-alert-configuration-update",
            "platformName", "${platformName}",
            "agentId", "${agentId}",
            "configurationId", "${configurationId}"
    })
    @RequestMapping(value = {
            "/publicapi/agent-management/alert-configurations/{configurationId}",
            "/publicapi/agent-management/platforms/{platformName}/alert-configurations/{configurationId}",
            "/publicapi/agent-management/platforms/{platformName}/agents/{agentId}/alert-configurations/{configurationId}"
    }, method = RequestMethod.PUT)
    @ResponseBody
    public AlertConfiguration update(
            HttpServletRequest req,
            @PathVariable(required = false) String platformName,
            @PathVariable(required = false) String agentId,
            @PathVariable String configurationId,
            @RequestBody AlertConfigurationService.ConfigurationUpdate update
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Both copies are required before any transaction opens, so a missing body or field fails
        // at once with IllegalArgumentException.
        Preconditions.checkArgument(update != null && update.configuration() != null && update.initialConfiguration() != null,
                "The initial and edited alert configurations are required");
        AlertConfiguration configuration = update.configuration();
        try (RWTransaction transaction = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = transaction.getUser();
            AlertConfiguration existing;
            // Write permission for the scope is checked before the existing configuration is read,
            // so a caller without write access fails here rather than at the hash comparison.
            if (agentId != null) {
                agentsService.checkAlertConfigurationWrite(authCtx, platformName, agentId);
                existing = agentsService.getAlertConfiguration(authCtx, platformName, agentId, configurationId);
            } else if (platformName != null) {
                infrasService.checkAlertConfigurationWrite(authCtx, platformName);
                existing = infrasService.getAlertConfiguration(authCtx, platformName, configurationId);
            } else {
                settingsService.checkAlertConfigurationWrite(authCtx);
                existing = settingsService.getAlertConfiguration(authCtx, configurationId);
            }
            // Both objects are serialized with stableJsonForHash and hashed with SHA-256, and
            // equal hex strings mean the stored configuration still matches what the client
            // loaded. If it changed in between, the hashes differ and IllegalArgumentException is
            // thrown before validation or any write.
            Preconditions.checkArgument(
                    DigestUtils.sha256Hex(JSON.stableJsonForHash(existing))
                            .equals(DigestUtils.sha256Hex(JSON.stableJsonForHash(update.initialConfiguration()))),
                    "This configuration has changed or no longer exists."
            );
            // Validation receives both the stored and the edited version, and it runs only after
            // the staleness check has passed.
            reporterService.validateUpdate(authCtx, existing, configuration);
            AlertConfiguration updated;
            if (agentId != null) {
                updated = agentsService.updateAlertConfiguration(authCtx, platformName, agentId, configurationId, configuration, transaction);
            } else if (platformName != null) {
                updated = infrasService.updateAlertConfiguration(authCtx, platformName, configurationId, configuration, transaction);
            } else {
                updated = settingsService.updateAlertConfiguration(authCtx, configurationId, configuration, transaction);
            }
            // The commit message uses the id from the path, not from the returned object.
            transaction.commit("Update Agent Management alert configuration " + configurationId);
            return updated;
        }
    }

    /**
     * Nothing is returned to the caller, and the commit runs only if the scoped delete does not
     * throw.
     */
    @AuditedCall({
            "msgType", "agent-management-alert-configuration-delete",
            "platformName", "${platformName}",
            "agentId", "${agentId}",
            "configurationId", "${configurationId}"
    })
    @RequestMapping(value = {
            "/publicapi/agent-management/alert-configurations/{configurationId}",
            "/publicapi/agent-management/platforms/{platformName}/alert-configurations/{configurationId}",
            "/publicapi/agent-management/platforms/{platformName}/agents/{agentId}/alert-configurations/{configurationId}"
    }, method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(
            HttpServletRequest req,
            @PathVariable(required = false) String platformName,
            @PathVariable(required = false) String agentId,
            @PathVariable String configurationId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (RWTransaction transaction = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = transaction.getUser();
            if (agentId != null) {
                agentsService.deleteAlertConfiguration(authCtx, platformName, agentId, configurationId, transaction);
            } else if (platformName != null) {
                infrasService.deleteAlertConfiguration(authCtx, platformName, configurationId, transaction);
            } else {
                settingsService.deleteAlertConfiguration(authCtx, configurationId, transaction);
            }
            transaction.commit("Delete Agent Management alert configuration " + configurationId);
        }
    }

    /**
     * Only an agent-level path exists here, so both path variables are required and the agents
     * service alone answers. The auth context is looked up inside the read transaction.
     */
    @AuditedCall({
            "msgType", "agent-management-agent-applicable-alert-configurations-list",
            "platformName", "${platformName}",
            "agentId", "${agentId}"
    })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformName}/agents/{agentId}/applicable-alert-configurations", method = RequestMethod.GET)
    @ResponseBody
    public List<MiraAlertsService.ApplicableAlertConfiguration> listApplicable(
            HttpServletRequest req,
            @PathVariable String platformName,
            @PathVariable String agentId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            return agentsService.listApplicableAlertConfigurations(authService.getTicketOrKey(req), platformName, agentId);
        }
    }
}
