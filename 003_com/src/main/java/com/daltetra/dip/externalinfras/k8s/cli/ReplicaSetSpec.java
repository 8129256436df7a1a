/*
 * Wraps the selector that ReplicaSet.selector reads after its null checks.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

public class ReplicaSetSpec {
  public ReplicaSetSelector selector;
}
