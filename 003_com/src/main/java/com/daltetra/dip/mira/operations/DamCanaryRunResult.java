/*
 * Result of a canary run: the parallel query limit, agent ids and names for each stage, warnings
 * and per-agent outcomes. Every list starts empty and mutable. TYPE has the same value as
 * DamCanaryRunOperation.TYPE and keys this class in DamOperationResult's mapping.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DamCanaryRunResult extends DamOperationResult {
  public static final String TYPE = "canary-run";

  public int maxParallelQueries;
  public List<String> selectedAgentIds = new ArrayList<>();
  public List<String> selectedAgentNames = new ArrayList<>();
  public List<String> runningAgentIds = new ArrayList<>();
  public List<String> runningAgentNames = new ArrayList<>();
  public List<String> successfulAgentIds = new ArrayList<>();
  public List<String> failedAgentIds = new ArrayList<>();
  public List<String> warnings = new ArrayList<>();
  public List<AgentResult> agentResults = new ArrayList<>();

  /**
   * Outcome for one agent, with status text, response time in milliseconds and error details.
   */
  @UIModel
  public static class AgentResult {
    public String agentId;
    public String agentName;
    public String responseStatus;
    public long responseTimeMs;
    public String errorDetails;
  }
}
