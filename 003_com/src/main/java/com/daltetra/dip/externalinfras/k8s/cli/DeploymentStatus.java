/*
 * Replica counts reported for a deployment; any count that is never set stays 0.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

public class DeploymentStatus {
    public int availableReplicas;
    public int unavailableReplicas;
    public int readyReplicas;
    public int replicas;
    public int updatedReplicas;
}
