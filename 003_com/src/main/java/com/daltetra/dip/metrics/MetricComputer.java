/*
 * Base for computers that evaluate the metrics of a probe on one engine. Each computer reports its
 * engine and the probe type it serves. Through handles, it also reports whether it can compute a
 * given metric for a data store, target type and partition. getVariables builds the values a probe
 * run sees: the project's variables overlaid with any that the subclass adds. The nested abstract
 * classes each pin getEngine to one MetricsEngineDesc and add the interface that the engine
 * requires, so a concrete computer chooses its engine by which class it extends.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.metrics.engines.CodeProbeComputer;
import com.daltetra.dip.metrics.engines.ColumnMetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.QueryBasedProbeComputer;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MetricComputer {

    public abstract MetricsEngineDesc getEngine();

    /**
     * Can Engine compute Metric
     *
     * @param metric metric awaiting for being computed
     * @param dataStore the datastore
     */
    public abstract MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric,
                                             Object dataStore, MetricTargetType metricTargetType,
                                             Partition partition);

    public abstract String getProbeType();

    /**
     * Copies all project variables into a new map, then lets entries from getAdditionalVariables
     * overwrite any with the same key. For example, project {"x":1} with additions {"x":2,"y":3}
     * gives {"x":2,"y":3}. Because of the copy, putAll never writes into the map that the context
     * returned.
     */
    public Map<String, Object> getVariables(Probe probe, AuthCtx ctx, final String projectKey) throws IOException, DKUSecurityException
    {
        // The VariablesService bean is fetched from the Spring context on every call rather than
        // held in a field.
        VariablesContext c = SpringUtils.getBean(VariablesService.class).getForProject(projectKey);
        Map<String, Object> variables = new HashMap<>(c.getAllVariables());
        Map<String, Object> additionalVariables = getAdditionalVariables(probe, ctx, projectKey);
        // A null result, which is what the default returns, means nothing is added.
        if (additionalVariables != null) {
            variables.putAll(additionalVariables);
        }
        return variables;
    }

    /**
     * Hook for subclasses to supply extra variables; returning null adds none.
     */
    public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx ctx, String projectKey) throws IOException, DKUSecurityException
    {
        return null;
    }

    ////
    //// Engines
    ////

    public static abstract class BasicEngineComputer extends MetricComputer
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.BasicEngine;
        }
    }

    /**
     * Like BasicEngineComputer, this class adds no interface and only fixes the engine.
     */
    public static abstract class DSSEngineComputer extends MetricComputer
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.DSSEngine;
        }
    }

    /**
     * SQL, Hive, Impala and Spark each have three variants. The *MetricsEngineComputer variant
     * implements MetricsQueryBuilderAggregation, *ColumnMetricsEngineComputer implements
     * ColumnMetricsQueryBuilderAggregation, and *QueryEngineComputer implements
     * QueryBasedProbeComputer. Across families, only the engine constant differs.
     */
    public static abstract class SQLMetricsEngineComputer extends MetricComputer implements MetricsQueryBuilder.MetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.SQLMetricsEngine;
        }
    }

    public static abstract class SQLColumnMetricsEngineComputer extends MetricComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.SQLColumnMetricsEngine;
        }
    }

    public static abstract class SQLQueryEngineComputer extends MetricComputer implements QueryBasedProbeComputer
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.SQLQueryEngine;
        }
    }

    public static abstract class HiveMetricsEngineComputer extends MetricComputer implements MetricsQueryBuilder.MetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.HiveMetricsEngine;
        }
    }

    public static abstract class HiveColumnMetricsEngineComputer extends MetricComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.HiveColumnMetricsEngine;
        }
    }

    public static abstract class HiveQueryEngineComputer extends MetricComputer implements QueryBasedProbeComputer
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.HiveQueryEngine;
        }
    }

    public static abstract class ImpalaMetricsEngineComputer extends MetricComputer implements MetricsQueryBuilder.MetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.ImpalaMetricsEngine;
        }
    }

    public static abstract class ImpalaColumnMetricsEngineComputer extends MetricComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.ImpalaColumnMetricsEngine;
        }
    }

    public static abstract class ImpalaQueryEngineComputer extends MetricComputer implements QueryBasedProbeComputer
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.ImpalaQueryEngine;
        }
    }

    public static abstract class SparkMetricsEngineComputer extends MetricComputer implements MetricsQueryBuilder.MetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.SparkMetricsEngine;
        }
    }

    public static abstract class SparkColumnMetricsEngineComputer extends MetricComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.SparkColumnMetricsEngine;
        }
    }

    public static abstract class SparkQueryEngineComputer extends MetricComputer implements QueryBasedProbeComputer
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.SparkQueryEngine;
        }
    }
    
    /**
     * Code-based engine; subclasses must implement CodeProbeComputer in addition to the
     * MetricComputer methods.
     */
    public static abstract class PythonEngineComputer extends MetricComputer implements CodeProbeComputer
    {
        @Override
        public MetricsEngineDesc getEngine() {
            return MetricsEngineDesc.PythonEngine;
        }
    }
    
    /**
     * The hash uses only the engine, matching equals, so equal computers always hash alike; the
     * value is 31 * 1 plus the engine's hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getEngine().hashCode();
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because runtime classes are compared, a subclass instance never equals an instance of
        // its parent class, even when both report the same engine.
        if (getClass() != obj.getClass())
            return false;
        MetricComputer other = (MetricComputer) obj;
        // The probe type is not compared, so two instances of the same class that report equal
        // engines count as equal.
        if (!getEngine().equals(other.getEngine()))
            return false;
    
        return true;
    }

}
