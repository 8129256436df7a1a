/*
 * Result of an infra scan as lists of agent ids, grouped both by plain action (found, created,
 * updated, ignored, missing) and by the six categories whose counts DamInfraScanReportSummary
 * holds, plus warnings. Every list starts empty and mutable. TYPE keys this class in
 * DamOperationResult's mapping.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DamInfraScanResult extends DamOperationResult {
  public static final String TYPE = "infra-scan";

  public List<String> foundAgentIds = new ArrayList<>();
  public List<String> createdAgentIds = new ArrayList<>();
  public List<String> updatedAgentIds = new ArrayList<>();
  public List<String> ignoredAgentIds = new ArrayList<>();
  public List<String> missingAgentIds = new ArrayList<>();
  public List<String> updatedManagedOrDiscoveredAgentIds = new ArrayList<>();
  public List<String> newlyDiscoveredAgentIds = new ArrayList<>();
  public List<String> stillIgnoredFoundAgentIds = new ArrayList<>();
  public List<String> notFoundManagedOrDiscoveredAgentIds = new ArrayList<>();
  public List<String> ignoredNotFoundAgentIds = new ArrayList<>();
  public List<String> archivedFoundAgentIds = new ArrayList<>();
  public List<String> warnings = new ArrayList<>();
}
