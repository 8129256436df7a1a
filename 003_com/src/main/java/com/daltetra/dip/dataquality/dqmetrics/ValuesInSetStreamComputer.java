/*
 * Finds column values outside a metric's allowed set by streaming rows rather than issuing a
 * query. start builds one sub-session per computation, holding its column, its allowed-value set
 * and an ordered outlier set. accumulate feeds each row to every sub-session still collecting and
 * retires one once it has more outliers than the metric's cap. getAggregates serializes the
 * outliers of both live and retired sub-sessions, keyed by metric. The session object is the only
 * state carried between these calls, so they must run in that order on the same session.
 */
package com.daltetra.dip.dataquality.dqmetrics;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ValuesInSetStreamComputer extends DSSMetricsEngine.DSSMetricsEngineComputer {

    public ValuesInSetStreamComputer(){}

    /**
     * Outliers is a LinkedHashSet, so a repeated bad value counts once and the JSON keeps
     * first-seen order.
     */
    public static class ValuesInSetStreamComputerSingleSession implements DSSComputerSession {
        public MetricComputation computation;
        public Column column;
        public Set<String> whitelist;
        public Set<String> outliers = new LinkedHashSet<>();
    }

    public static class ValuesInSetStreamComputerSession implements DSSComputerSession {
        public List<ValuesInSetStreamComputerSingleSession> aliveSubSessions = new ArrayList<>();
        public List<ValuesInSetStreamComputerSingleSession> doneSubSessions = new ArrayList<>();
    }

    @Override
    public String getProbeType() {
        return "temporary_metrics_probe";
    }

    @Override
    public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object dataset, MetricTargetType objectType, Partition partition) {
        // Accepts every target without checks, and unlike the SQL-like computers the run is not
        // marked never mergeable.
        return new DSSMetricsEngine.DSSMetricsEngineRun().with(
                new MetricComputation(probe, this, metric, 10)
        );
    }

    @Override
    public DSSComputerSession start(DSSMetricsEngine.DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        ValuesInSetStreamComputerSession session = new ValuesInSetStreamComputerSession();
        for (MetricComputation computation : computations) {
            ValuesInSetStreamComputerSingleSession sess = new ValuesInSetStreamComputerSingleSession();
            ValuesInSetMetric metric = (ValuesInSetMetric)computation.metric;

            sess.computation = computation;
            sess.column = engine.getColumnFactory().column(metric.getColumn());
            // The allowed set is taken as given, including any null or empty entries; blank data
            // values never reach the lookup because accumulate skips them.
            sess.whitelist = new HashSet<>(metric.values);
            session.aliveSubSessions.add(sess);
        }
        return session;
    }

    @Override
    public boolean accumulate(Row row, DSSComputerSession rawSession) throws Exception {
        ValuesInSetStreamComputerSession session = (ValuesInSetStreamComputerSession) rawSession;
        List<ValuesInSetStreamComputerSingleSession> toRemove = new ArrayList<>();
        for (ValuesInSetStreamComputerSingleSession sess : session.aliveSubSessions) {
            String dataValue  = row.get(sess.column);
            // isNotBlank skips null, empty and whitespace-only values; the allowed-set lookup is
            // exact and case-sensitive.
            if (StringUtils.isNotBlank(dataValue) && !sess.whitelist.contains(dataValue)) {
                sess.outliers.add(dataValue);
                // A sub-session is retired when its outlier count first exceeds the cap, so with
                // maxOutlierCount 3 it stops after its fourth distinct outlier and reports four
                // values.
                if (sess.outliers.size() > ((ValuesInSetMetric)sess.computation.metric).maxOutlierCount) {
                    toRemove.add(sess);
                }
            }
        }
        // Retired sub-sessions are moved after the loop, since removing from aliveSubSessions
        // while iterating it would throw ConcurrentModificationException.
        session.doneSubSessions.addAll(toRemove);
        session.aliveSubSessions.removeAll(toRemove);
        // Returns false once no sub-session is still collecting.
        return !session.aliveSubSessions.isEmpty();
    }

    @Override
    public Map<Metric, String> getAggregates(DSSComputerSession rawSession) throws Exception {
        ValuesInSetStreamComputerSession session = (ValuesInSetStreamComputerSession) rawSession;
        // Live and retired sub-sessions are both reported; if two computations carry equal
        // metrics, the later put overwrites the earlier one.
        Map<Metric, String> aggregates = new HashMap<>();
        for (ValuesInSetStreamComputerSingleSession sess : session.aliveSubSessions) {
            aggregates.put(sess.computation.metric, JSON.json(sess.outliers));
        }
        for (ValuesInSetStreamComputerSingleSession sess : session.doneSubSessions) {
            aggregates.put(sess.computation.metric, JSON.json(sess.outliers));
        }
        return aggregates;
    }

    @Override
    public void cleanup(DSSComputerSession dssComputerSession) throws Exception {

    }

    @Override
    public boolean canComputeWith(List<MetricComputation> handledComputations, List<MetricComputation> otherComputations) {
        // allMatch is true for an empty list, so this computer can always run alone; any other
        // kind of computer in the list makes it refuse.
        return otherComputations.stream().allMatch(
                computation -> computation.computer instanceof ValuesInSetStreamComputer);
    }

    @Override
    public JsonObject writeJson(JsonSerializationContext ctx) {
        // The computer has no fields, so an empty object is written and readJson has nothing to
        // restore.
        return new JsonObject();
    }

    @Override
    public void readJson(JsonObject jsonObj, JsonDeserializationContext ctx) {

    }
}
