/*
 * Reads a replica set's name, its revision annotation as a number, and its label selector as a
 * string. Each returns an empty Optional when the data it needs is missing or unusable.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ReplicaSet {
  public ReplicaSetMetadata metadata;
  public ReplicaSetSpec spec;

  public Optional<String> name() {
    return Optional.ofNullable(metadata).map((ReplicaSetMetadata metadata) -> metadata.name).filter(StringUtils::isNotBlank);
  }

  /**
   * Reads the deployment.kubernetes.io/revision annotation; a missing, blank or non-numeric value
   * gives empty, while the text 7 gives 7.
   */
  public Optional<Long> revision() {
    return Optional.ofNullable(metadata)
      .map((ReplicaSetMetadata m) -> m.annotations)
      .map(annotations -> annotations.get("deployment.kubernetes.io/revision"))
      .filter(StringUtils::isNotBlank)
      .flatMap(this::parseRevision);
  }

  public Optional<String> selector() {
    if (spec == null || spec.selector == null || spec.selector.matchLabels == null || spec.selector.matchLabels.isEmpty()) {
      return Optional.empty();
    }

    // Sorts labels by key so the output does not depend on map order: tier=web with app=shop
    // becomes app=shop,tier=web.
    return Optional.of(spec.selector.matchLabels.entrySet().stream()
      .sorted(Map.Entry.comparingByKey())
      .map((label) -> (String)label.getKey() + "=" + (String)label.getValue())
      .collect(Collectors.joining(",")));
  }

  /**
   * Returns empty instead of throwing when the text is not a valid long, including numbers outside
   * the long range.
   */
  private Optional<Long> parseRevision(String revision) {
    try {
      return Optional.of(Long.parseLong(revision));
    } catch (NumberFormatException e) {
      return Optional.empty();
    }
  }
}
