/*
 * Models a cluster event and derives a single timestamp from the many optional time fields it may
 * carry. It keeps the latest value that parses as an ISO-8601 instant.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class Event {
  public String eventTime;
  public EventSeries series;
  public Integer count;
  public String lastTimestamp;
  public String deprecatedLastTimestamp;
  public String firstTimestamp;
  public String deprecatedFirstTimestamp;
  public EventMetadata metadata;
  public EventInvolvedObject involvedObject;
  public String reason;
  public String message;

  /**
   * Reads the nested series and metadata fields null-safely; if every time field is blank or
   * unparseable, the result is an empty Optional.
   */
  public Optional<Instant> timestamp() {
    return latestParseableInstant(
      eventTime,
      series == null ? null : series.lastObservedTime,
      lastTimestamp,
      deprecatedLastTimestamp,
      firstTimestamp,
      deprecatedFirstTimestamp,
      metadata == null ? null : metadata.creationTimestamp);
  }

  /**
   * Drops blank strings and any string Instant.parse rejects, then returns the maximum. Argument
   * order therefore sets no priority: whichever instant is latest wins.
   */
  private Optional<Instant> latestParseableInstant(String... timestamps) {
    return Arrays.stream(timestamps)
      .filter(StringUtils::isNotBlank)
      .flatMap((String t) -> {
        try {
          return Stream.of(Instant.parse(t));
        } catch (Exception ex) {
          return Stream.empty();
        }
      })
      .max(Comparator.naturalOrder());
  }
}
