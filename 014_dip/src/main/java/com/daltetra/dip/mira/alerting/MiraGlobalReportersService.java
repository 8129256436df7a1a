/*
 * Finds every alert configuration that names a given global reporter, in the global settings, in
 * scopes, in infrastructures and in their agents, and removes that reporter. getUsages only lists
 * these uses. prepareDeletion scans in deletion mode, which also loads the owning objects that
 * need saving, and strips the reporter ID from them in memory. delete then saves those objects in
 * a write transaction supplied by the caller, commits, and runs reconciliation after the commit.
 * Scanning opens its own read transactions, one for the global settings and scopes and one for
 * each infrastructure directory.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraAgentScopesDAO;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraGlobalReportersService {
    @Autowired private TransactionService transactionService;
    @Autowired private MiraGlobalAlertingSettingsDAO settingsDAO;
    @Autowired private MiraAgentScopesDAO scopesDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private AlertConfigurationReconciliationService reconciliationService;

    /**
     * onlyReporter is true when this reporter is the configuration's single reporter, counting
     * both global reporter IDs and the configuration's own reporters.
     */
    @UIModel
    public record Usage(
        String configurationId,
        String name,
        AlertConfigurationOriginType origin,
        String owner,
        boolean onlyReporter
    ) {}
    /**
     * deletion is non-null only when scan ran in deletion mode.
     */
    private record ScanResult(List<Usage> usages, @Nullable Deletion deletion) {}

    public List<Usage> getUsages(String reporterId) throws IOException {
        return scan(reporterId, false).usages;
    }

    private ScanResult scan(String reporterId, boolean forDeletion) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        MiraGlobalAlertingSettings settings = null;
        List<MiraAgentScope> scopes = null;
        var infras = new ArrayList<AbstractMiraInfra>();
        var agents = new ArrayList<KnownAgent>();
        var usages = new ArrayList<Usage>();
        List<RelFile> infraDirectories;
        try (Transaction t = transactionService.beginRead()) {
            var globalSettings = settingsDAO.getUnsafe();
            // An unknown reporter ID stops the scan with NotFoundException before anything is
            // collected.
            if (!globalSettings.alertReporters.containsKey(reporterId)) {
                throw new NotFoundException("Unknown global reporter: " + reporterId);
            }
            collectUsages(reporterId, globalSettings.alertConfigurations, AlertConfigurationOriginType.GLOBAL, "Global", usages);
            var scopesChanged = false;
            for (var scope : scopesDAO.listUnsafe()) {
                // The non-short-circuit |= makes every scope get scanned, while still recording
                // whether any scope uses the reporter.
                scopesChanged |= collectUsages(reporterId, scope.alertConfigurations, AlertConfigurationOriginType.SCOPE, scope.name, usages);
            }
            // Deletion mode loads the settings with get, and loads the scopes with list only if
            // some scope uses the reporter. These are the copies that prepareDeletion edits.
            if (forDeletion) {
                settings = settingsDAO.get();
                if (scopesChanged) scopes = scopesDAO.list();
            }
            // A missing infrastructure directory gives an empty list rather than an error.
            infraDirectories = t.isDirectory(MiraFilesAndDirectories.INFRA_CONFIGURATIONS_DIRECTORY) ? t.listFiles(MiraFilesAndDirectories.INFRA_CONFIGURATIONS_DIRECTORY) : List.of();
        }

        for (var infrasDirEntry : infraDirectories) {
            // One read transaction per infrastructure directory
            try (Transaction t = transactionService.beginRead()) {
                if (!t.isDirectory(infrasDirEntry)) continue;

                var infraName = infrasDirEntry.getLeafName();
                var infra = t.readObjectUnsafe(MiraFilesAndDirectories.getInfraConfigurationFile(infraName), AbstractMiraInfra.class);
                // The owner name falls back to the directory name when the display name is blank.
                // In deletion mode only infrastructures that use the reporter are loaded.
                if (collectUsages(reporterId, infra.alertConfigurations, AlertConfigurationOriginType.INFRA, StringUtils.defaultIfBlank(infra.displayName, infraName), usages)) {
                    if (forDeletion) infras.add(infrasDAO.getMandatory(infraName));
                }

                var agentsDir = MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infraName);
                if (!t.isDirectory(agentsDir)) continue;
                for (var agentsDirEntry : t.listFiles(agentsDir)) {
                    if (!t.isDirectory(agentsDirEntry)) continue;

                    var agentId = agentsDirEntry.getLeafName();
                    var agent = t.readObjectUnsafe(MiraFilesAndDirectories.getAgentConfigurationFile(infraName, agentId), KnownAgent.class);
                    // For example, infrastructure "prod" and agent "a1" with a blank display name
                    // give the owner "prod / a1".
                    if (collectUsages(reporterId, agent.alertConfigurations, AlertConfigurationOriginType.AGENT, infraName + " / " + StringUtils.defaultIfBlank(agent.displayName, agentId), usages)) {
                        if (forDeletion) agents.add(agentsDAO.getMandatory(infraName, agentId));
                    }
                }
            }
        }
        // Settings are always loaded in deletion mode, so requireNonNull holds there. The usages
        // are returned as an immutable copy.
        return new ScanResult(List.copyOf(usages), forDeletion ? new Deletion(Objects.requireNonNull(settings), scopes, infras, agents) : null);
    }

    /**
     * Adds one Usage for each configuration naming the reporter and returns whether any did. For
     * example, global IDs ["r1"] and no own reporters give 1 + 0 == 1, so onlyReporter is true;
     * ["r1","r2"] gives false.
     */
    private static boolean collectUsages(
        String reporterId,
        List<AlertConfiguration> configurations,
        AlertConfigurationOriginType origin,
        String ownerName,
        List<Usage> usages
    ) {
        var found = false;
        for (var configuration : configurations) {
            if (!configuration.globalReporterIds.contains(reporterId)) continue;
            usages.add(new Usage(
                configuration.id,
                configuration.name,
                origin,
                ownerName,
                configuration.globalReporterIds.size() + configuration.reporters.size() == 1
            ));
            found = true;
        }
        return found;
    }

    /**
     * scopes is null when no scope referenced the reporter, and delete then leaves the scopes
     * unsaved.
     */
    public record Deletion(
        MiraGlobalAlertingSettings settings,
        @Nullable List<MiraAgentScope> scopes,
        List<AbstractMiraInfra> infrastructures,
        List<KnownAgent> agents
    ) {}

    /**
     * Changes only the in-memory objects from the scan; nothing is stored until delete. The
     * reporter is removed from the settings' reporter map and from every configuration of each
     * loaded object.
     */
    public Deletion prepareDeletion(String reporterId) throws IOException {
        var deletion = Objects.requireNonNull(scan(reporterId, true).deletion);
        deletion.settings.alertReporters.remove(reporterId);
        removeReferences(deletion.settings.alertConfigurations, reporterId);
        if (deletion.scopes != null) {
            for (var scope : deletion.scopes) {
                removeReferences(scope.alertConfigurations, reporterId);
            }
        }
        for (var infra : deletion.infrastructures) {
            removeReferences(infra.alertConfigurations, reporterId);
        }
        for (var agent : deletion.agents) {
            removeReferences(agent.alertConfigurations, reporterId);
        }
        return deletion;
    }

    /**
     * Configurations that do not name the reporter are left unchanged.
     */
    private static void removeReferences(List<AlertConfiguration> configurations, String reporterId) {
        for (var configuration : configurations) {
            configuration.globalReporterIds.remove(reporterId);
        }
    }

    /**
     * Expects the Deletion from prepareDeletion. It saves infrastructures, agents, scopes if
     * present, and settings, then registers reconciliation to run once the commit succeeds, and
     * commits.
     */
    public void delete(RWTransaction transaction, Deletion deletion, String reporterId) throws IOException {
        for (var infra : deletion.infrastructures) {
            infrasDAO.save(infra);
        }
        for (var agent : deletion.agents) {
            agentsDAO.save(agent);
        }
        if (deletion.scopes != null) scopesDAO.save(deletion.scopes);
        settingsDAO.save(deletion.settings);
        transaction.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
        transaction.commit("Delete Agent Management reporter " + reporterId);
    }
}
