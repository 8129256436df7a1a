/*
 * Tracks how many containers are dead, pending and ready, along with a fixed flag for whether
 * Kubernetes is enabled. Counters grow one at a time under the instance lock, and add merges two
 * instances into a new one.
 */
package com.daltetra.dip.distributed.metrics;

public class ContainerUsageMetrics {
    private int nbDead;
    private int nbPending;
    private int nbReady;
    private final boolean isKubernetesEnabled;

    public ContainerUsageMetrics(int nbDead, int nbPending, int nbReady, boolean isKubernetesEnabled) {
        this.nbDead = nbDead;
        this.nbPending = nbPending;
        this.nbReady = nbReady;
        this.isKubernetesEnabled = isKubernetesEnabled;
    }

    /**
     * The three increment methods lock on this instance, so concurrent increments of the same
     * counter are not lost.
     */
    synchronized public void incrementDead() {
        this.nbDead++;
    }
    synchronized public void incrementPending() {
        this.nbPending++;
    }
    synchronized public void incrementReady() {
        this.nbReady++;
    }

    public boolean isKubernetesEnabled() {
        return isKubernetesEnabled;
    }

    /**
     * Builds a new object and leaves both operands unchanged. Counts are summed field by field,
     * and the flag is true if either side has it. For example, 1/2/3 plus 0/1/4 gives 1/3/7.
     */
    public ContainerUsageMetrics add(ContainerUsageMetrics other) {
        return new ContainerUsageMetrics(
            this.nbDead + other.nbDead,
            this.nbPending + other.nbPending,
            this.nbReady + other.nbReady,
            this.isKubernetesEnabled || other.isKubernetesEnabled
        );
    }
}
