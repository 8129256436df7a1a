/*
 * Groups metric computations that one engine runs together in one pass and tracks the highest
 * computation cost. Runs are filled with with, combined through canMergeWith,
 * countAfterMergeStaysBelow and mergeWith, and cut down by getUsefulPart, which asks the subclass
 * for a subset of its own type. getProgressName renders a summary of the metrics held.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class MetricsEngineRun {

    public final String engineType;
    public final MetricsEngineDesc engine;
    public final int pass;

    private List<MetricComputation> computations;
    /**
     * The maximum, not the sum, of the costs added through with or a constructor; getMaxCost
     * recomputes it from the current list instead of reading this field.
     */
    public double cost;

    /**
     * Starts empty at cost 0 in pass 1.
     */
    public MetricsEngineRun(MetricsEngineDesc engine) {
        this.computations = Lists.newArrayList();
        this.cost = 0;
        this.engine = engine;
        this.engineType = engine.getType();
        this.pass = 1;
    }

    public MetricsEngineRun(MetricsEngineDesc engine, int pass) {
        this.computations = Lists.newArrayList();
        this.cost = 0;
        this.engine = engine;
        this.engineType = engine.getType();
        this.pass = pass;
    }

    public MetricsEngineDesc getEngine() {
        return engine;
    }

    public int getPass() {
        return pass;
    }

    public List<MetricComputation> getComputations() {
        return computations;
    }

    /**
     * Adding a computation of cost 5 to a run at cost 3 raises cost to 5; a cheaper one leaves it
     * unchanged.
     */
    public MetricsEngineRun with(MetricComputation computation) {
        computations.add(computation);
        this.cost = Math.max(this.cost, computation.cost);
        return this;
    }

    public MetricsEngineRun with(List<MetricComputation> computations) {
        this.computations.addAll(computations);
        for (MetricComputation computation : computations) {
            this.cost = Math.max(this.cost, computation.cost);
        }
        return this;
    }

    /**
     * By default runs merge only when they target the same engine in the same pass;
     * pendingComputationCount is not consulted here, and subclasses may override to refuse merges.
     */
    public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
        return engine.equals(other.engine) && pass == other.pass;
    }

    /**
     * Same test as canMergeWith, including any subclass override of it.
     */
    public boolean canAdd(MetricsEngineRun other, int pendingComputationCount) {
        return canMergeWith(other, pendingComputationCount);
    }

    /**
     * The limit is inclusive: runs of 4 and 6 computations pass a limit of 10.
     */
    public boolean countAfterMergeStaysBelow(MetricsEngineRun other, int maxComputationCount) {
        return computations.size() + other.computations.size() <= maxComputationCount;
    }

    /**
     * Appends other's computations, leaving other with its own list of the same computation
     * objects.
     */
    public MetricsEngineRun mergeWith(MetricsEngineRun other) {
        computations.addAll(other.computations);
        return this;
    }

    /**
     * Subclasses return a run of their own type holding exactly the given computations and cost;
     * getUsefulPart relies on it.
     */
    protected abstract MetricsEngineRun subset(double cost, List<MetricComputation> computations);

    /**
     * The list is stored as given, not copied, so later with or mergeWith calls change the
     * caller's list too.
     */
    protected MetricsEngineRun(MetricsEngineDesc engine, double cost, List<MetricComputation> computations, int pass) {
        this.engine = engine;
        this.engineType = engine.getType();
        this.cost = cost;
        this.computations = computations;
        this.pass = pass;
    }

    public double getMaxCost() {
        double cost = 0;
        for (MetricComputation computation : computations) {
            cost = Math.max(cost, computation.cost);
        }
        return cost;
    }

    /**
     * Keeps, in their original order, the computations whose metric is in the set, with cost
     * recomputed as their maximum; returns null when none match.
     */
    public MetricsEngineRun getUsefulPart(Set<Metric> metrics) {
        double cost = 0;
        List<MetricComputation> computations = Lists.newArrayList();
        for (MetricComputation computation : this.computations) {
            if (metrics.contains(computation.metric)) {
                computations.add(computation);
                cost = Math.max(cost, computation.cost);
            }
        }
        return computations.size() > 0 ? subset(cost, computations) : null;
    }

    public String getProgressName() {
        // TreeMap sorts names alphabetically; computations whose metric, meta or meta name is
        // missing or blank are skipped.
        Map<String, Integer> metricCountsByType = Maps.newTreeMap();

        for (MetricComputation computation : computations) {
            Metric metric = computation.metric;
            if (metric != null && metric.getMeta() != null && StringUtils.isNotBlank(metric.getMeta().getName())) {
                String name = metric.getMeta().getName();
                if (!metricCountsByType.containsKey(name)) {
                    metricCountsByType.put(name, 0);
                }
                metricCountsByType.put(name, 1 + metricCountsByType.get(name));
            }
        }
        StringBuilder metricsDescription = new StringBuilder();
        for (Map.Entry<String, Integer> metricCount : metricCountsByType.entrySet()) {
            int count = metricCount.getValue();
            String name = metricCount.getKey();

            if (metricsDescription.length() > 0) {
                metricsDescription.append(", ");
            }
            metricsDescription.append(name);
            // Example: two Count metrics and one Max give "Compute Count (2), Max on " followed by
            // the engine's display name.
            if (count > 1) {
                metricsDescription.append(" (" + count + ")");
            }
        }
        return "Compute " + metricsDescription.toString() + " on " + engine.displayName;
    }
}
