/*
 * Keeps one auto-configured Event Server audit target in the general settings in line with the
 * event server node named in the nodes directory. It runs once at startup and again on every
 * nodes-directory-updated event. When the directory is enabled and names a node, it looks up that
 * node's external URL. It adds a flagged target if none exists, or corrects the URL if it differs,
 * inside a write transaction. It then reconfigures the audit trail service from freshly read
 * settings.
 */
package com.daltetra.dip.directory;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodesDirectoryAuditConfigurationService {
    @Autowired private NodesDirectoryService nodesDirectoryService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private GeneralSettingsService gsService;
    @Autowired private PubSubService pubSubService;

    private void updateAuditConfigurationFromNodesDirectory() throws Exception {
        NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        // If the directory is disabled or names no event server node, no settings change and the
        // audit trail is not reconfigured; an existing auto-configured target stays as it is.
        if(nd.enabled && StringUtils.isNotBlank(nd.eventServerNodeId)) {
            logger.info("Nodes directory manages event server, making sure that event server target is present");
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            Optional<NodesDirectory.NodeRef> ref = nd.getById(nd.eventServerNodeId);
            // If the node id is not in the directory, the URL is null, and a target with a null
            // URL is then added or set.
            String eventServerUrl = ref.isPresent() ? ref.get().externalUrl : null;
            // This lookup on settings read outside the write transaction only picks the branch;
            // each branch re-reads inside its own transaction before saving.
            EventServerTargetSettings found = retrieveAutoConfiguredSetting(gs);
            if (found == null) {
                logger.info("Event Server target not present yet, adding "+eventServerUrl);
                try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                    EventServerTargetSettings ests = new EventServerTargetSettings();
                    ests.autoconfigureFromNodesDirectory = true;
                    ests.url = eventServerUrl;

                    // Settings are re-read inside the write transaction so the saved object is the
                    // transactional copy, not the one read before it.
                    gs = gsService.read();
                    gs.auditTrailSettings.targets.add(ests);
                    gsService.save(gs);

                    rwt.commit("Added managed Event Server audit target");
                }
            } else if (!Objects.equals(eventServerUrl, found.url)) {
                logger.info("Event Server target present, updating url to " + eventServerUrl);
                try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                    gs = gsService.read();
                    // Looked up again because the earlier match came from the copy read outside
                    // this transaction; if it is gone now, the settings are saved without a URL
                    // change.
                    found = retrieveAutoConfiguredSetting(gs);
                    if (found != null) {
                        found.url = eventServerUrl;
                    }

                    logger.info("Saving general settings");
                    gsService.save(gs);
                    rwt.commit("Update Event Server audit target");
                }
            }
            // Read again after any commit so reconfigure sees the saved targets; this also runs
            // when nothing needed changing.
            gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            auditTrailService.reconfigure(gs.auditTrailSettings);
        }
    }

    /**
     * Matches only Event Server targets carrying the auto-configure flag, so manually added Event
     * Server targets and other target types are never touched; findAny returns one match and null
     * means none.
     */
    private EventServerTargetSettings retrieveAutoConfiguredSetting(GeneralSettingsDAO.GeneralSettings gs) {
        Optional<AuditTrailTargetSettings> found = gs.auditTrailSettings.targets.stream().filter(t -> {
            if (t instanceof EventServerTargetSettings && ((EventServerTargetSettings) t).autoconfigureFromNodesDirectory) {
                return true;
            }
            return false;
        }).findAny();
        return found.isPresent() ? (EventServerTargetSettings) found.get() : null;
    }

    @PostConstruct
    public void startup() throws Exception {
        // Each update event triggers a full re-sync from the directory rather than applying a
        // delta.
        pubSubService.subscribe(NodesDirectoryService.NodesDirectoryUpdated.NAME, new DSSEventListener<DSSEvent>() {
            @Override
            public void on(DSSEvent evt) throws Exception {
                updateAuditConfigurationFromNodesDirectory();
            }
        });

        // Initial sync, so settings match a directory already stored before any update event; an
        // exception here propagates out of startup.
        updateAuditConfigurationFromNodesDirectory();
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.nodesdirectory");
}
