/*
 * Describes one saved model version as a mutable bean: a string identifier, a creation date, a
 * name, a free-form details map, and lists of custom metrics and evaluation metric datapoints.
 * toString prints each field, relying on the contained types' own toString for the map and list
 * contents.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSSavedModelVersion {

  public String fullModelVersionId;
  public String savedModelVersionCreationDate;
  public String name;

  /**
   * Starts empty so details and metrics can be added without a null check.
   */
  public Map<String, Object> details = new HashMap<>();
  public List<DSSCustomMetric> customMetrics = new ArrayList<>();
  public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

  @Override
  public String toString() {
    // The dates are plain strings, so they are printed exactly as stored, with no parsing or
    // formatting.
    return "DSSSavedModelVersion{"
           + "fullModelVersionId='"
           + fullModelVersionId
           + '\''
           + ", savedModelVersionCreationDate='"
           + savedModelVersionCreationDate
           + '\''
           + ", name='"
           + name
           + '\''
           + ", details="
           + details
           + ", customMetrics="
           + customMetrics
           + ", evaluationMetrics="
           + evaluationMetrics
           + '}';
  }

}
