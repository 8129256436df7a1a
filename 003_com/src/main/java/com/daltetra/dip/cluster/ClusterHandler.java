package com.daltetra.dip.cluster;

/**
 * Interface implemented for every cluster type
 */
public interface ClusterHandler {
    /**
     * Start the cluster
     */
    void start() throws Exception;

    /**
     * Stop the cluster
     */
    void stop() throws Exception;

    /**
     * Returns the handled cluster
     */
    Cluster getCluster();
}
