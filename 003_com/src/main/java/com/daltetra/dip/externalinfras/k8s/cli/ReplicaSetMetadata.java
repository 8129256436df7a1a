/*
 * Holds the name and the annotations that ReplicaSet reads, including the revision annotation.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import java.util.Map;

public class ReplicaSetMetadata {
  public String name;
  public Map<String, String> annotations;
}
