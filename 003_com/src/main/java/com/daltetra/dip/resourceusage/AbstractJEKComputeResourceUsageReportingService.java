/*
 * Reports compute resource usage by wrapping each start, update or completion in its matching
 * event and passing it to publishPubSubEvent, which subclasses implement. Kubernetes cluster
 * status reporting is refused by throwing an Error. A single-thread daemon executor is kept for
 * subclasses to use, and shutdown stops it, waiting up to one minute for work already queued.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AbstractJEKComputeResourceUsageReportingService implements ComputeResourceUsageReportingService {

    /**
     * With one thread, submitted tasks run one at a time in submission order. Daemon threads do
     * not keep the JVM alive.
     */
    protected ExecutorService es = Executors.newFixedThreadPool(1,new ThreadFactoryBuilder().setDaemon(true).setNameFormat("usage-reporting-queue-%d").build());

    protected abstract void publishPubSubEvent(final DSSEvent dssEvent) ;
    
    public void reportStart(ComputeResourceUsage resourceUsage) {
        publishPubSubEvent(new ComputeResourceUsageStartEvent(resourceUsage));
    }

    public void reportUpdate(ComputeResourceUsage resourceUsage) {
    	publishPubSubEvent(new ComputeResourceUsageUpdateEvent(resourceUsage));
    }

    @Override
    public void reportComplete(ComputeResourceUsage resourceUsage) {
    	publishPubSubEvent(new ComputeResourceUsageCompleteEvent(resourceUsage));
    }

	@Override
	public void reportK8SClusterStatus(KubernetesClusterUsageStatus kubernetesClusterUsageStatus) {
		// This is an Error rather than an Exception, so handlers that catch Exception do not
		// intercept it.
		throw new Error("should not be called in a JEK");
	}	

	protected void shutdown() {
		es.shutdown();
        try {
			// awaitTermination returns false if tasks are still running after a minute; the pool
			// is then left running and only a warning is logged.
			if (!es.awaitTermination(1, TimeUnit.MINUTES)) {
				logger.warn("CRU Reporting Service has terminated in a timeout!!");
			}
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for callers further up the stack to see.
			Thread.currentThread().interrupt();
			logger.warn("Interrupted while waiting on terminating CRU Reporting Service", e);
		}
	}
    
    private final static DKULogger logger = DKULogger.getLogger("dip.cru.reporting.jek.abstract");

}
