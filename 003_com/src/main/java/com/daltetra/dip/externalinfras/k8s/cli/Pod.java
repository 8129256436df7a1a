/*
 * Wraps pod metadata and exposes the name as an Optional that is empty when the metadata is null
 * or the name is null, empty or whitespace.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class Pod {
  public PodMetadata metadata;

  public Optional<String> name() {
    return Optional.ofNullable(metadata).map((PodMetadata m) -> m.name).filter(StringUtils::isNotBlank);
  }
}
