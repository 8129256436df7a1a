/*
 * Holds matchLabels, which ReplicaSet.selector turns into a sorted key=value string.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import java.util.Map;

public class ReplicaSetSelector {
  public Map<String, String> matchLabels;
}
