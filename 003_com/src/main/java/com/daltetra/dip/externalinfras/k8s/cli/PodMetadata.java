/*
 * Carries the pod name that Pod.name reads and checks for blankness.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

public class PodMetadata {
  public String name;
}
