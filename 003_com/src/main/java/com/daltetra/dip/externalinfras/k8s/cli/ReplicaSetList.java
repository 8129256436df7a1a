/*
 * Holds replica sets as items, which starts as an immutable empty list rather than null.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import java.util.List;

public class ReplicaSetList {
  public List<ReplicaSet> items = List.of();
}
