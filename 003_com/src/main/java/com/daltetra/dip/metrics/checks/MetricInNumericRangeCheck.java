/*
 * Tests whether a metric's numeric value lies within up to four optional bounds: hard minimum and
 * maximum, which give ERROR, and soft minimum and maximum, which give WARNING. run reads the
 * current value through ReadMetricValueHelper and turns that helper's ReadMetricError into a
 * result carrying the error's outcome and message. runForResolvedValue compares the value against
 * the bounds and can be called directly with a value already obtained. Each with* builder sets one
 * bound and its enabled flag and returns this, so calls can be chained.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.dataquality.ReadMetricValueHelper;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.j2ts.annotations.UINullable;

import org.apache.commons.lang.StringUtils;

public class MetricInNumericRangeCheck extends MetricCheck {
    public static final String TYPE = "numericRange";

    @UINullable
    public double minimum;
    @UINullable
    public double maximum;
    @UINullable
    public double softMinimum;
    @UINullable
    public double softMaximum;

    /**
     * A bound whose flag is false is skipped, whatever value it holds.
     */
    public boolean minimumEnabled, maximumEnabled, softMinimumEnabled, softMaximumEnabled;

    public MetricInNumericRangeCheck() {
        super();
        this.type = TYPE;
        this.meta.withName("Metric in range (numeric)");
    }

    public MetricInNumericRangeCheck withMetricId(String metricId) {
        this.metricId = metricId;
        return this;
    }

    public MetricInNumericRangeCheck withMinimum(boolean enabled, double minimum) {
        this.minimumEnabled = enabled;
        this.minimum = minimum;
        return this;
    }

    public MetricInNumericRangeCheck withSoftMinimum(boolean enabled, double softMinimum) {
        this.softMinimumEnabled = enabled;
        this.softMinimum = softMinimum;
        return this;
    }

    public MetricInNumericRangeCheck withSoftMaximum(boolean enabled, double softMaximum) {
        this.softMaximumEnabled = enabled;
        this.softMaximum = softMaximum;
        return this;
    }

    public MetricInNumericRangeCheck withMaximum(boolean enabled, double maximum) {
        this.maximumEnabled = enabled;
        this.maximum = maximum;
        return this;
    }

    @Override
    public AbstractCheckContext.CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        try {
            ReadOnlyJobsInternalDB.MetricDataPoint metricValue = context.getCurrentValue(metricId);
            double value = ReadMetricValueHelper.readDoubleMetricsValue(context, metricId);
            // The message shows the raw stored string, metricValue.value, rather than the parsed
            // double.
            return runForResolvedValue(value, metricValue.value);
        } catch (ReadMetricValueHelper.ReadMetricError e) {
            return new AbstractCheckContext.CheckResult(e.outcome, e.message);
        }
    }

    public AbstractCheckContext.CheckResult runForResolvedValue(double value) {
        // Builds the message from String.valueOf, so a value of 12 reads "12.0".
        return runForResolvedValue(value, String.valueOf(value));
    }

    /**
     * The bounds are tested in a fixed order: hard minimum, hard maximum, soft minimum, then soft
     * maximum. The first failure decides the result, so a hard breach is reported before any soft
     * one. For example, with minimum 0 and softMaximum 10 enabled, the value 12 gives WARNING with
     * the message "12 (> 10.0)". A NaN value fails every enabled comparison, so the first enabled
     * bound in that order decides the outcome.
     */
    public AbstractCheckContext.CheckResult runForResolvedValue(double value, String strValue) {
        boolean aboveMinimum = !minimumEnabled ||  value >= minimum;
        boolean belowMaximum = !maximumEnabled || value <= maximum;
        boolean aboveSoftMinimum = !softMinimumEnabled || value >= softMinimum;
        boolean belowSoftMaximum = !softMaximumEnabled || value <= softMaximum;
        if (!aboveMinimum) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, strValue + " (< " + minimum + ")");
        }
        if (!belowMaximum) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, strValue + " (> " + maximum + ")");
        }
        if (!aboveSoftMinimum) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.WARNING, strValue + " (< " + softMinimum + ")");
        }
        if (!belowSoftMaximum) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.WARNING, strValue + " (> " + softMaximum + ")");
        }
        return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, strValue);
    }

    @Override
    public Check trimForSave() {
        return this;
    }

    /**
     * A non-blank meta label is returned unchanged. Otherwise the result is "<name or type> of
     * <metric name>". The metric name is the deserialized metric's full name, then its name, then
     * the raw metricId. For example, an id that does not deserialize, such as "foo", gives "Metric
     * in range (numeric) of foo".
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

        String metricId = getMetricId();
        String metricName = null;
        if (StringUtils.isNotBlank(metricId)) {
            try {
                Metric metric = Metric.deserializeMetric(metricId);
                metricName = metric.getMeta().getFullName();
                if (StringUtils.isBlank(metricName)) metricName = metric.getMeta().getName();
            } catch (Exception e) {
                // not deserializable to a Metric: fall back to the raw metric id
            }
        }
        if (StringUtils.isBlank(metricName)) metricName = metricId;

        return label + " of " + metricName;
    }
}
