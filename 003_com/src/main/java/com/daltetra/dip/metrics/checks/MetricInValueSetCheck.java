/*
 * Tests whether a metric's current value, taken as a string, is one of the listed allowed values.
 * A missing data point and a null value each give EMPTY, with different messages. A value that
 * matches gives OK with the value as the message. Any other value gives ERROR and lists the
 * allowed set.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MetricInValueSetCheck extends MetricCheck {
    public static final String TYPE = "valueSet";

    /**
     * Matching is exact and case-sensitive. If this list is empty, every non-null value fails.
     */
    public List<String> values = Lists.newArrayList();

    public MetricInValueSetCheck() {
        this.type = TYPE;
        this.meta.withName("Metric in set");
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public AbstractCheckContext.CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        ReadOnlyJobsInternalDB.MetricDataPoint metricValue = context.getCurrentValue(metricId);
        if (metricValue == null) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot check: no value");
        }
        if (metricValue.value == null) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot check: empty value");
        }
        boolean includes = Sets.newHashSet(values).contains(metricValue.value);
        // For example, with values ["A", "B"] and the current value "C", the result is ERROR with
        // the message "C not in {A, B}".
        return new AbstractCheckContext.CheckResult(includes ? AbstractCheckContext.CheckOutcome.OK : AbstractCheckContext.CheckOutcome.ERROR, includes ? metricValue.value : String.format("%s not in {%s}",  metricValue.value,  String.join(", ",values)));
    }

    @Override
    public Check trimForSave() {
        return this;
    }

    /**
     * Unlike the numeric range check, this uses the raw metric id and does not resolve the
     * metric's display name.
     */
    @Override
    public String getLegacyDatabaseId() {
        if (this.meta != null && !StringUtils.isBlank(this.meta.getLabel())) {
            return this.meta.getLabel();
        }

        String label = (this.meta != null)? this.meta.getName() : null;
        if (StringUtils.isBlank(label)) {
            label = getType();
        }
        return label + " of " + getMetricId();
    }
}
