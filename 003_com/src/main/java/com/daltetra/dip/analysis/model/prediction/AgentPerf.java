/*
 * Holds the agent evaluation metrics in one public field.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.mec.AgentEvaluationMetrics;

public class AgentPerf {
    public AgentEvaluationMetrics metrics;
}
