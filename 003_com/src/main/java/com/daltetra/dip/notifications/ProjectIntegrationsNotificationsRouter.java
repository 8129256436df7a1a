/*
 * Forwards project-scoped events to the integration hooks configured on each project. A cache maps
 * each project key to its integration list. It is built at startup, rebuilt when general settings
 * or a project change, and loses an entry when a project is deleted. Listeners look up the event's
 * project, enrich events that support it, then build a sender for each active integration and
 * start handling the event. Each hook's failure is logged on its own, so one failing hook does not
 * stop the others. Interest events are forwarded only for stars and watches.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectIntegration;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.InterestChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectIntegrationsNotificationsRouter implements NotificationsRouter {
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private EnrichmentService enrichmentService;

    /**
     * Writers replace the whole map under this object's lock, and readers use it without locking.
     * volatile makes each reader see the latest map, so the map must never be changed in place.
     */
    private volatile Map<String, List<ProjectIntegration>> integrationsCache = new HashMap<>();
    private static Logger logger = Logger.getLogger("dku.notifications.external");

    /**
     * synchronized keeps two rebuilds from interleaving and orders them against the copy-on-write
     * delete, which takes the same lock.
     */
    private synchronized void readSettings() {
        // A new map is filled and then swapped in whole, so lookups never see a half-built map. If
        // listing fails, the previous cache is kept.
        Map<String, List<ProjectIntegration>> cache = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            for (SerializedProject project : projectsService.listAllUnsafe()) {
                cache.put(project.projectKey, project.settings.integrations.integrations);
            }
        } catch (IOException e) {
            logger.error("Failed to list projects", e);
            return;
        }
        this.integrationsCache = cache;
    }

    /**
     * A project with no cache entry yields an empty list, never null, so callers can loop without
     * a check.
     */
    private List<ProjectIntegration> getReporters(String projectKey) {
        List<ProjectIntegration> ret = integrationsCache.get(projectKey);
        if (ret != null) {
            return ret;
        }
        return Collections.emptyList();
    }

    private IntegrationEventHandler buildIntegrationEventHandler(IntegrationHook hook) throws IOException, DKUSecurityException {
        // A new sender is built for every event and hook, with no authenticated context.
        IntegrationMeta.PermissionCheckContext permissionCheckContext = new IntegrationMeta.PermissionCheckContext(false);
        return IntegrationHooksRegistry.buildSender(DSSAuthCtx.newNone(), hook, permissionCheckContext);
    }

    @Override
    @PostConstruct
    public void init() {
        logger.debug("Init project integrations router");
        // The cache is filled before any listener is registered, so the first events already find
        // the projects' integrations.
        readSettings();

        pubSub.subscribe("general-settings-changed", evt -> readSettings());

        pubSub.subscribe("object-change", (TaggableObjectChangedEvent evt) -> {
            if (evt.action == TaggableObjectChangedEvent.ActionType.PROJECT_DELETE) {
                synchronized (this) {
                    // A copy of the map is made without the deleted project and swapped in under
                    // the lock. Editing the shared map directly would expose a partly changed map
                    // to readers.
                    Map<String, List<ProjectIntegration>> copy = new HashMap<>(integrationsCache);
                    copy.remove(evt.projectKey);
                    integrationsCache = copy;
                }
            } else if (evt.objectType == ITaggingService.TaggableType.PROJECT) {
                readSettings();
            }
        });

        DSSEventListener<ProjectEvent> listener = evt -> {
            if (evt instanceof EnrichmentService.Enrichable) {
                // Enrichment runs once per event, in a read transaction, before any hook sees the
                // event, so every integration receives the same enriched object.
                try (Transaction t = transactionService.beginRead()) {
                    enrichmentService.enrich((EnrichmentService.Enrichable)evt);
                }
            }

            for (ProjectIntegration integration : getReporters(evt.getProjectKey())) {
                if (integration.active) {
                    try {
                        buildIntegrationEventHandler(integration.hook).startHandlingEvent(evt, new InfoMessages());
                    } catch (Exception e) {
                        logger.warn("Failed to trigger hook " + JSON.log(integration.hook), e);
                    }
                }
            }
        };
        // The same listener serves all nine topics, so each topic must deliver ProjectEvent
        // instances that carry a project key.
        pubSub.subscribe("mltask-state-change", listener);
        pubSub.subscribe("job-state-change", listener);
        pubSub.subscribe("scenario-state-change", listener);
        pubSub.subscribe("scenario-run-failed-check-logs", listener);

        pubSub.subscribe("commit", listener);
        pubSub.subscribe("discussion-reply", listener);
        pubSub.subscribe("discussion-close", listener);
        pubSub.subscribe("discussion-delete", listener);
        pubSub.subscribe("timeline-item", listener);

        DSSEventListener<InterestChangedEvent> watchStarEventListener = evt -> {
            // only star and watch events are forwarded
            if (!evt.star && !evt.watch) {
                return;
            }
            for (ProjectIntegration integration : getReporters(evt.getProjectKey())) {
                if(integration.active) {
                    try {
                        buildIntegrationEventHandler(integration.hook).startHandlingEvent(evt, new InfoMessages());
                    } catch (Exception e) {
                        logger.warn("Failed to trigger hook " + JSON.log(integration.hook), e);
                    }
                }
            }
        };
        pubSub.subscribe("interest-added", watchStarEventListener);

        logger.debug("Done init project integrations router");
    }
}
