/*
 * Describes a temporary metric that checks one column against a hard range and a soft range, each
 * bound switched on by its own flag. The public constructor copies the rule's bounds and then
 * derives the id through serialize, which uses only the column and rule id. getComputers lists the
 * stream computer and four SQL-like computers. Those computers read the public bound fields
 * directly, so the fields and their names are the contract between them.
 */
package com.daltetra.dip.dataquality.dqmetrics;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.probes.TemporaryMetric;

import java.util.List;

public class ValuesInRangeMetric extends TemporaryMetric {
    public final static String TYPE = "ValuesInRangeMetric";

    public String ruleId;

    public String column;

    /**
     * Hard bounds, handed with their flags to the shared range checks of
     * AbstractColumnsInRangeRule by both the SQL and the stream computers.
     */
    public double minimum;
    public double maximum;
    public boolean minimumEnabled;
    public boolean maximumEnabled;

    /**
     * Soft bounds. The stream computer counts a parsed value against them only when it passed the
     * hard check.
     */
    public double softMinimum;
    public double softMaximum;
    public boolean softMinimumEnabled;
    public boolean softMaximumEnabled;
    
    /**
     * Fixes the probe type and the ARRAY value type; the public constructor chains here first.
     */
    private ValuesInRangeMetric() {
        super("temporary_metrics_probe", Type.ARRAY);
    }

    public ValuesInRangeMetric(String ruleId, String column, double minimum, double maximum, boolean minimumEnabled, 
    		boolean maximumEnabled, double softMinimum, double softMaximum, boolean softMinimumEnabled, 
    		boolean softMaximumEnabled) {
        this();
        this.ruleId = ruleId;
        this.column = column;
        this.minimum = minimum;
        this.maximum = maximum;
        this.minimumEnabled = minimumEnabled;
        this.maximumEnabled = maximumEnabled;
        this.softMinimum = softMinimum;
        this.softMaximum = softMaximum;
        this.softMinimumEnabled = softMinimumEnabled;
        this.softMaximumEnabled = softMaximumEnabled;
        // Must run after column and ruleId are assigned, because serialize reads them; earlier,
        // the id would embed nulls.
        this.id = serialize();
    }

    @Override
    public MetricMetadata getMeta() {
        MetricMetadata meta = new MetricMetadata().withName("Find values outside range");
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
                new ValuesInRangeStreamComputer(), 
                new ValuesInRangeSQLLikeComputer.ValuesInRangeSQLComputer(), 
                new ValuesInRangeSQLLikeComputer.ValuesInRangeImpalaComputer(),
    			new ValuesInRangeSQLLikeComputer.ValuesInRangeHiveComputer(),
    			new ValuesInRangeSQLLikeComputer.ValuesInRangeSparkComputer()
                );
    }

    @Override
    public String serialize() {
        // The bounds are not part of the id, so two metrics for the same column and rule get the
        // same id even when their bounds differ.
        return Metric.buildMetricIdFromParts("temporary_metrics_probe", TYPE, this.column, this.ruleId);
    }
    
}
