/*
 * Sends each audit object to a list of targets built from audit trail settings, but only to the
 * targets whose topic and routing-key filters accept it. Both public methods lock the dispatcher,
 * so a dispatch never sees the target list while reconfigure is replacing it.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AuditDispatcher {
    
    @SuppressWarnings("unused")
    private AuditTrailSettings settings;

    /**
     * The constructor reuses reconfigure, and the target list is still empty at that point, so no
     * old target is shut down.
     */
    public AuditDispatcher(AuditTrailSettings settings) throws IOException, DKUSecurityException {
        reconfigure(settings);
    }

    private List<AuditTarget> targets = new ArrayList<>();
    public synchronized void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        // Target settings may hold credentials, so they are not dumped to the log
        logger.info("Configuring audit dispatcher with " + newSettings.targets.size() + " target(s)");
        // Old targets are shut down first; a failure is logged and the remaining targets are still
        // stopped.
        for (AuditTarget target : targets) {
            try {
                logger.info("Stopping previous target: " + target);
                target.shutdown();
            } catch (Exception e) {
                logger.warn("Failed to properly shutdown previous target" , e);
            }
        }
        targets.clear();
        for (AuditTrailTargetSettings atts : newSettings.targets) {
            // Each target is built by the factory bean looked up from Spring, one per settings
            // entry, in settings order.
            targets.add(SpringUtils.getBean(IAuditTrailTargetFactory.class).build(atts));
        }
        this.settings = newSettings;
    }

    public synchronized void dispatch(AuditObj obj) {
        if (logger.isTraceEnabled()) {
            logger.traceV("Dispatching obj t=%s rk=%s data=%s", obj.topic, obj.routingKey, JSON.json(obj.get()));
        }
        String objTopic = obj.topic;
        // A null topic or routing key becomes a placeholder name, so a target with a specific set
        // matches it only if that set lists the placeholder.
        if (objTopic == null) objTopic = "??UnknownTopic??";

        String objRoutingKey = obj.routingKey;
        if (objRoutingKey == null) objRoutingKey = "__Routed_Nowhere__";

        for (AuditTarget target : targets) {
            AuditTrailTargetSettings ats = target.getSettings();
            // Any mode other than ALL means the value must be in the set. Example: topic
            // "generic", null routing key, topics ALL, routingKeys {"x"}: "__Routed_Nowhere__" is
            // not in the set, so the target is skipped.
            if ((ats.topicsFiltering == AuditTrailTargetSettings.TopicsFiltering.ALL || ats.topics.contains(objTopic)) &&
                (ats.routingKeysFiltering == AuditTrailTargetSettings.RoutingKeyFiltering.ALL || ats.routingKeys.contains(objRoutingKey))) {
                // A failing target is logged, and later targets still receive the object.
                try {
                    if (logger.isTraceEnabled()) logger.trace("Dispatching on " + target);
                    target.handle(obj);
                } catch (Exception e) {
                    logger.warn("Failed dispatching audit message to " + target, e);
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.auditmechanism.dispatcher");
}
