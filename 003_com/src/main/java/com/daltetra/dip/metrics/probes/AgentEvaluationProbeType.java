/*
 * Describes agent-evaluation metrics as enum-keyed values that are not derived from dataset
 * columns, so this probe type supplies no computers, no metrics to compute and a null full
 * configuration. A static block builds each enum constant's metadata once, and
 * AgentEvaluationMetric reads it back in getMeta. The serializer turns a metric into an id made of
 * TYPE and the enum constant name, and parses such ids back into new metrics. getMatchingProbe
 * builds a fresh probe with an empty configuration rather than choosing one from the selected
 * probes.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AgentEvaluationProbeType extends ProbeType {

    /**
     * Used both as the type passed to the Metric constructor and as the first part of every
     * serialized id; deserialization rejects any id whose first part differs.
     */
    public static final String TYPE = "agent_evaluation";

    /**
     * Has no fields; it gives getParamsClazz and getMatchingProbe a configuration class to name.
     */
    public static class AgentEvaluationProbeConfiguration implements ProbeConfiguration {

    }

    /**
     * Returns a new empty list on each call, so this type registers no computer.
     */
    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService ms) {
        return Lists.newArrayList();
    }

    /**
     * Ignores every argument and always returns a new empty list.
     */
    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object correspondingSchema, MetricTargetType type,
                                            boolean masterFlag) {
        return Lists.newArrayList();
    }

    /**
     * Constant names are written into metric ids and read back with valueOf, so renaming a
     * constant makes older ids fail to parse; displayName only feeds the metadata name.
     */
    public enum AgentEvaluationMetricsEnum {
        AVERAGE_TOOL_EXECUTIONS_PER_ROW("Tool calls"),
        AVERAGE_FAILED_TOOL_EXECUTIONS_PER_ROW("Failed tool calls"),
        RATE_ACCEPTED_OR_EDITED_TOOL_EXECUTIONS("Acceptance rate of tool calls subject to human validation"),
        RATE_REJECTED_TOOL_EXECUTIONS("Rejection rate of tool calls subject to human validation"),
        AVERAGE_TOOL_EXECUTION_TIME_SECONDS_PER_ROW("Tool calls execution time (s)"),
        P95_TOTAL_AGENT_CALL_EXECUTION_TIME_SECONDS_PER_ROW("P95 total agent call execution time (s)"),
        SAMPLE_ROW_COUNT("Sample row count"),
        TOOL_CALL_EXACT_MATCH("Tool calls - Exact Match"),
        TOOL_CALL_PARTIAL_MATCH("Tool calls - Partial Match"),
        TOOL_CALL_PRECISION("Tool calls - Precision"),
        TOOL_CALL_RECALL("Tool calls - Recall"),
        TOOL_CALL_F1("Tool calls - F1 Score"),
        AVERAGE_TOTAL_TOKENS_PER_ROW("Average total tokens"),
        AVERAGE_ESTIMATED_COST_DOLLARS_PER_ROW("Average estimated cost ($)"),
        SUM_TOTAL_TOKENS_PER_ROW("Sum total tokens"),
        SUM_ESTIMATED_COST_DOLLARS_PER_ROW("Sum estimated cost ($)"),
        AGENT_GOAL_ACCURACY_WITH_REFERENCE("Agent Goal Accuracy with reference"),
        AGENT_GOAL_ACCURACY_WITHOUT_REFERENCE("Agent Goal Accuracy without reference"),
        ANSWER_SIMILARITY("Answer similarity"),
        ANSWER_CORRECTNESS("Answer correctness"),
        BERT_SCORE_PRECISION("BERT Score - Precision"),
        BERT_SCORE_RECALL("BERT Score - Recall"),
        BERT_SCORE_F1("BERT Score - F1 Score"),

        AVERAGE_CONVERSATION_DURATION_SECONDS("Average conversation duration (s)"),
        AVERAGE_TURN_COUNT_PER_CONVERSATION("Average turn count per conversation")

        ;

        final String displayName;
        AgentEvaluationMetricsEnum(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Filled at class load with one entry per constant, so getMeta finds metadata for any non-null
     * metricType; every entry shares the "longReadableNumber" format, including the rates and
     * second-based durations.
     */
    private static final Map<AgentEvaluationMetricsEnum, MetricMetadata> metadataPerType = Maps.newHashMap();
    static {
        for (AgentEvaluationMetricsEnum metric : AgentEvaluationMetricsEnum.values()) {
            metadataPerType.put(metric, new MetricMetadata().withName(metric.displayName).withFormat("longReadableNumber"));
        }
    }

    @UIModel
    public static class AgentEvaluationMetric extends Metric {

        public AgentEvaluationMetricsEnum metricType;

        public AgentEvaluationMetric(AgentEvaluationMetricsEnum metricType) {
            super(TYPE, Type.DOUBLE);
            this.metricType = metricType;
            // Runs after metricType is set because the id is built from the metric type.
            this.id = Metric.serializeMetric(this);
        }

        @Override
        public MetricMetadata getMeta() {
            return metadataPerType.get(metricType);
        }

        @Override
        public String getColumn() {
            return null;
        }

        /**
         * Ignores projectKey and reuses the metric id, which is the same for every project.
         */
        @Override
        public String getColumnInvariantId(String projectKey) {
            return getId();
        }

        /**
         * Ignores selectedProbes and builds a new probe on each call from getType() and the
         * metadata of the probe type registered under TYPE.
         */
        @Override
        public @Nullable Probe getMatchingProbe(List<Probe> selectedProbes) {
            return new Probe(getType()).withConfiguration(new AgentEvaluationProbeConfiguration()).withMeta(ProbeType.getProbeType(TYPE).getMeta());
        }
    }

    public static class AgentEvaluationMetricSerializer implements Metric.MetricIdSerializer {

        @Override
        public String serializeMetric(Metric m) {
            // Any other Metric subclass is rejected with a coded exception naming both classes.
            if (!(m instanceof AgentEvaluationMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName()
                + " does not handle " + m.getClass().getSimpleName());
            }
            AgentEvaluationMetric typedMeasure = (AgentEvaluationMetric) m;
            // For TOOL_CALL_F1 the parts are "agent_evaluation" and "TOOL_CALL_F1", joined by
            // buildMetricIdFromParts.
            return Metric.buildMetricIdFromParts(TYPE, typedMeasure.metricType.name());
        }

        @Override
        public Metric deserializeMetric(String s) {
            List<String> parts = Metric.buildPartsFromMetricId(s);
            // Only the first two parts are read; an unknown constant name makes valueOf throw
            // IllegalArgumentException instead of the coded exception.
            if (parts.get(0).equals(TYPE)) {
                AgentEvaluationMetricsEnum metricType = AgentEvaluationMetricsEnum.valueOf(parts.get(1));
                return new AgentEvaluationMetric(metricType);
            } else {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                        "Probe type " + this.getClass().getSimpleName() + " does not handle " + s);
            }
        }
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe modifiedProbe) {
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        // Returns a new instance, since this type holds no per-instance state to strip.
        return new AgentEvaluationProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return AgentEvaluationProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        // Builds new metadata on each call, with level 0 and a fixed display name.
        return new ProbeMetadata().withLevel(0).withName("Agent Evaluation");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }
}
