/*
 * Lends the pipelines of one endpoint to concurrent queries, with all bookkeeping done under the
 * pool's monitor. idle holds built pipelines ready to lend, total counts pipelines that are built,
 * being built or lent out, and waiting counts callers blocked in acquire. Pipelines are built and
 * destroyed outside the lock, so a slow build does not block other callers. Each pipeline from
 * acquire must come back once, through release or destroyOnError; otherwise total stays too high
 * and the pool can reach ceil with nothing to lend. destroy() frees only idle pipelines, and lent
 * ones are destroyed when they come back.
 */
package com.daltetra.lambda.endpoints.pool;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.daltetra.lambda.model.serverconfig.EndpointPoolConfig;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pool of pipelines of one endpoint. init() builds "floor" pipelines. acquire() hands out an idle
 * pipeline, builds a new one while fewer than "ceil" exist, or else waits up to "timeout" ms; at
 * most "queue" callers wait at once. release() keeps at most "cruise" idle pipelines and destroys
 * the others. A pipeline that failed is given back through destroyOnError().
 */
public class PipelinePool<P extends PoolablePipeline> {
    private final PoolCallbacks<P> callbacks;
    private final String serviceId;
    private final String endpointId;
    private final EndpointPoolConfig config;

    /**
     * Used as a stack, so the most recently released pipeline is lent first.
     */
    private final Deque<P> idle = new ArrayDeque<>();
    private int total;
    private int waiting;
    private boolean destroyed;

    public PipelinePool(PoolCallbacks<P> callbacks, String serviceId, String endpointId, EndpointPoolConfig config) {
        this.callbacks = callbacks;
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.config = config;
    }

    public void init() throws Exception {
        // Pipelines are built one at a time outside the lock; if one build throws, init stops and
        // the pipelines already built stay in the pool.
        for (int i = 0; i < config.floor; i++) {
            P p = callbacks.instantiatePipeline();
            synchronized (this) {
                idle.push(p);
                total++;
            }
        }
        logger.info("Pool of " + serviceId + "/" + endpointId + " initialized with " + config.floor + " pipelines");
    }

    public P acquire() throws Exception {
        synchronized (this) {
            boolean queued = false;
            // The deadline is fixed once, so wake-ups that find nothing to lend do not stretch the
            // wait past timeout ms.
            long deadline = System.currentTimeMillis() + config.timeout;
            try {
                while (true) {
                    if (destroyed) {
                        throw new EndpointUnavailableException("Endpoint " + serviceId + "/" + endpointId + " is shutting down");
                    }
                    if (!idle.isEmpty()) {
                        return idle.pop();
                    }
                    if (total < config.ceil) {
                        // Counted before it is built, so that concurrent callers do not go over ceil
                        total++;
                        break;
                    }
                    if (!queued) {
                        // With queue 0, a caller that finds no idle pipeline and no room under
                        // ceil is refused at once.
                        if (waiting >= config.queue) {
                            APINodeMetrics.endpointMeter(serviceId, endpointId, "rejectedQueueFull").mark();
                            throw new EndpointUnavailableException("Too many queries waiting on endpoint " + serviceId + "/" + endpointId);
                        }
                        waiting++;
                        queued = true;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        APINodeMetrics.endpointMeter(serviceId, endpointId, "rejectedTimeout").mark();
                        throw new EndpointUnavailableException("No pipeline available on endpoint " + serviceId + "/" + endpointId + " after " + config.timeout + "ms");
                    }
                    // Woken by release, destroyOnError, a failed build or destroy; the loop then
                    // checks everything again, since another caller may already have taken the
                    // pipeline.
                    wait(left);
                }
            } finally {
                if (queued) {
                    waiting--;
                }
            }
        }
        try {
            return callbacks.instantiatePipeline();
        } catch (Exception e) {
            synchronized (this) {
                total--;
                notifyAll();
            }
            throw e;
        }
    }

    public void release(P pipeline) {
        boolean drop;
        synchronized (this) {
            // Example: with cruise 2, two idle pipelines and no waiter, a third released pipeline
            // is destroyed; if any caller is waiting, it is kept for them even above cruise.
            drop = destroyed || (idle.size() >= config.cruise && waiting == 0);
            if (drop) {
                total--;
            } else {
                idle.push(pipeline);
                notifyAll();
            }
        }
        if (drop) {
            pipeline.destroy();
        }
    }

    public void destroyOnError(P pipeline) {
        synchronized (this) {
            total--;
            // A waiting caller may now build a new pipeline instead
            notifyAll();
        }
        try {
            pipeline.destroy();
        } catch (Exception e) {
            logger.warn("Failed to destroy pipeline of " + serviceId + "/" + endpointId, e);
        }
    }

    public void destroy() {
        Deque<P> toDestroy;
        synchronized (this) {
            destroyed = true;
            toDestroy = new ArrayDeque<>(idle);
            // Lent pipelines stay counted in total; release sees destroyed and destroys them as
            // they come back.
            total -= idle.size();
            idle.clear();
            notifyAll();
        }
        for (P p : toDestroy) {
            try {
                p.destroy();
            } catch (Exception e) {
                logger.warn("Failed to destroy pipeline of " + serviceId + "/" + endpointId, e);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.pool");
}
