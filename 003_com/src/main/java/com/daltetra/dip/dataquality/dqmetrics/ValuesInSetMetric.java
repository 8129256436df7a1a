/*
 * Describes a temporary metric that checks one column against a list of allowed values. It also
 * carries a cap on reported outliers, read from an application property. As with the range metric,
 * the id comes from serialize using only the column and rule id. getComputers offers a stream
 * computer and four SQL-like engine computers.
 */
package com.daltetra.dip.dataquality.dqmetrics;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.probes.TemporaryMetric;

import java.util.List;

public class ValuesInSetMetric extends TemporaryMetric {

    public final static String TYPE = "ValuesInSetMetric";

    public String ruleId;

    public String column;

    /**
     * Stored as the caller's list reference, without a copy in this code.
     */
    public List<String> values;
    
    public int maxOutlierCount;

    private ValuesInSetMetric() {
        super("temporary_metrics_probe", Type.ARRAY);
    }

    public ValuesInSetMetric(String ruleId, String column, List<String> values) {
        this();
        this.ruleId = ruleId;
        this.column = column;
        this.values = values;
        // Set before maxOutlierCount is assigned. serialize needs only column and ruleId, so the
        // order of these two lines does not change the id.
        this.id = serialize();
        // The cap is read once, at construction, falling back to 250 when the property is unset;
        // later property changes do not affect an existing metric.
        this.maxOutlierCount = DKUApp.getProperty("dku.dataquality.ValuesInSetMetric.maxOutlierCount", 250);
    }

    @Override
    public MetricMetadata getMeta() {
        MetricMetadata meta = new MetricMetadata().withName("Find invalid values");
        meta.withFullName(meta.getName() + " for " + this.column);
        return meta;
    }
    
    @Override
    public String getColumn() {
        return column;
    }

    @Override
    public List<MetricComputer> getComputers() {
        return List.of(
                new ValuesInSetStreamComputer(), 
                new ValuesInSetSQLLikeComputer.ValuesInSetSQLComputer(), 
                new ValuesInSetSQLLikeComputer.ValuesInSetImpalaComputer(),
                new ValuesInSetSQLLikeComputer.ValuesInSetHiveComputer(),
    			new ValuesInSetSQLLikeComputer.ValuesInSetSparkComputer()
                );
    }

    @Override
    public String serialize() {
        // The allowed values are not part of the id, so two metrics for the same column and rule
        // share an id even when their value lists differ.
        return Metric.buildMetricIdFromParts("temporary_metrics_probe", TYPE, this.column, this.ruleId);
    }
    
}
