/*
 * Routes audit objects to a list of configured targets. reconfigure shuts down the current
 * targets, builds new ones from each target settings entry through an IAuditTrailTargetFactory
 * bean, and records the new settings. dispatch hands each object to every target whose topic and
 * routing-key filters both accept it. Both methods are synchronized on the dispatcher, so a
 * dispatch never runs while the target list is being rebuilt. A failure to shut down, build or
 * feed one target is logged, and the other targets still proceed.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AuditDispatcher {

    private AuditTrailSettings settings;

    public AuditDispatcher(AuditTrailSettings settings) throws IOException, DKUSecurityException {
        reconfigure(settings);
    }

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor calls reconfigure.
     */
    private List<AuditTarget> targets = new ArrayList<>();

    /**
     * A target whose build throws is logged and left out, and the new settings are still recorded.
     * The dispatcher then runs with fewer targets rather than failing.
     */
    public synchronized void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        logger.info("Configuring audit dispatcher: " + JSON.json(newSettings));

        for (AuditTarget target: targets) {
            try {
                logger.info("Stopping previous target: " + target);
                target.shutdown();
            } catch (Exception e) {
                logger.warn("Failed to properly shutdown previous target", e);
            }
        }
        // The old targets are dropped even if their shutdown failed, so they are never used again.
        targets.clear();
        for (AuditTrailTargetSettings atts: newSettings.targets) {
            try {
                targets.add(SpringUtils.getBean(IAuditTrailTargetFactory.class).build(atts));
            } catch (Exception exc) {
                logger.error("Fail to add target settings " + atts.getClass().getName(), exc);
            }
        }
        settings = newSettings;
    }

    /**
     * The same AuditObj instance is passed to every matching target. EventServerTarget deep-copies
     * it before queuing it.
     */
    public synchronized void dispatch(final AuditObj obj) {
        if (logger.isTraceEnabled()) {
            logger.traceV("Dispatching obj t=%s rk=%s data=%s", obj.topic, obj.routingKey, JSON.json(obj.get()));
        }
        DSSMetrics.registry().meter("dku.audit.dispatcher.dispatchedMessages").mark();
        String objTopic = obj.topic;
        // The placeholder is used only for matching. A null topic then passes a target only if
        // that target's topic filtering is ALL or it lists this exact text.
        if (objTopic == null) {
            objTopic = "??UnknownTopic??";
        }
        String objRoutingKey = obj.routingKey;
        // For example, a null routing key skips a target that filters on "node-1" and reaches a
        // target whose routing-key filtering is ALL.
        if (objRoutingKey == null) {
            objRoutingKey = "__Routed_Nowhere__";
        }


        for (AuditTarget target: targets) {
            AuditTrailTargetSettings ats = target.getSettings();
            // Both filters must pass. For example, topic filtering ALL with routing keys ["a"]
            // rejects an object whose routing key is "b".
            if ((ats.topicsFiltering == TopicsFiltering.ALL || ats.topics.contains(objTopic))
                    && (ats.routingKeysFiltering == RoutingKeyFiltering.ALL || ats.routingKeys.contains(objRoutingKey))) {
                try {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Dispatching on " + target);
                    }
                    target.handle(obj);
                } catch(IllegalStateException e) {
                    // Typically a full target queue; logged without the stack trace
                    logger.warn("Failed dispatching audit message to " + target + ": " + ExceptionUtils.getMessageWithCauses(e));
                    // EventServerTarget is reported as "eventserver", so its drop count shares the
                    // "dku.audit.targets.eventserver" prefix with that target's own meters. Other
                    // targets use their simple class name.
                    String nameForMetrics = target instanceof EventServerTarget ? "eventserver" : target.getClass().getSimpleName();
                    DSSMetrics.registry().meter("dku.audit.targets." + nameForMetrics +".droppedMessages").mark();
                } catch(Exception e) {
                    logger.warn("Failed dispatching audit message to " + target, e);
                    String nameForMetrics = target instanceof EventServerTarget ? "eventserver" : target.getClass().getSimpleName();
                    DSSMetrics.registry().meter("dku.audit.targets." + nameForMetrics +".droppedMessages").mark();
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.auditmechanism.dispatcher");
}
