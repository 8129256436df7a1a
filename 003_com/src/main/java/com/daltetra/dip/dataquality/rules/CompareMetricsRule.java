/*
 * Checks one metric of the dataset under test against a metric of another dataset in the same
 * project, using a chosen operator. run reads the primary value from the check context and loads
 * the comparison dataset's config to learn whether it is partitioned. It then picks the matching
 * comparison value, turns missing or null values into ERROR results, and hands both data points to
 * Operator.compare. verifyConfig requires both metric ids, the comparison dataset name and the
 * operator. getMetrics and verifyPreConditions cover only the primary metric, and only when
 * autoComputeMetric is on.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.DatasetCheckContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class CompareMetricsRule extends AbstractNewDataQualityRule implements MetricsBasedDataQualityRule {

    public static final String TYPE = "CompareMetricsRule";

    /**
     * Each constant supplies a numeric test, a string test and a failure text, and compare picks
     * the test from the metric types. The failure text always names metric A first, so "7 is not
     * less than 5" means A was 7 and B was 5.
     */
    public enum Operator {
        EQUALS {
            @Override
            protected boolean compareNumbers(Number metricA, Number metricB) {
                return Objects.equals(metricA, metricB);
            }

            @Override
            protected boolean compareStrings(String s1, String s2) {
                return s1.equals(s2);
            }

            @Override
            protected String failureMessage(String s1, String s2) {
                return String.format("%s %s %s", s1, "is not equal to", s2);
            }
        },
        LT {
            @Override
            protected boolean compareNumbers(Number metricA, Number metricB) {
                // When both values are Long the comparison stays in long arithmetic; a mix such as
                // Long 5 and Double 5.5 falls back to doubles, giving 5.0 < 5.5, which is true.
                if (metricA instanceof Long && metricB instanceof Long)
                    return metricA.longValue() < metricB.longValue();
                else
                    return metricA.doubleValue() < metricB.doubleValue();
            }

            @Override
            protected boolean compareStrings(String s1, String s2) {
                // Strings compare lexicographically by character, so "10" < "9" holds because '1'
                // sorts before '9'.
                return s1.compareTo(s2) < 0;
            }

            @Override
            protected String failureMessage(String s1, String s2) {
                return String.format("%s %s %s", s1, "is not less than", s2);
            }
        },
        LTE {
            @Override
            protected boolean compareNumbers(Number metricA, Number metricB) {
                if (metricA instanceof Long && metricB instanceof Long)
                    return metricA.longValue() <= metricB.longValue();
                else
                    return metricA.doubleValue() <= metricB.doubleValue();
            }

            @Override
            protected boolean compareStrings(String s1, String s2) {
                return s1.compareTo(s2) <= 0;
            }

            @Override
            protected String failureMessage(String s1, String s2) {
                return String.format("%s %s %s", s1, "is not less than or equal to", s2);
            }
        },
        GT {
            @Override
            protected boolean compareNumbers(Number metricA, Number metricB) {
                if (metricA instanceof Long && metricB instanceof Long)
                    return metricA.longValue() > metricB.longValue();
                else
                    return metricA.doubleValue() > metricB.doubleValue();
            }

            @Override
            protected boolean compareStrings(String s1, String s2) {
                return s1.compareTo(s2) > 0;
            }

            @Override
            protected String failureMessage(String s1, String s2) {
                return String.format("%s %s %s", s1, "is not greater than", s2);
            }
        },
        GTE {
            @Override
            protected boolean compareNumbers(Number metricA, Number metricB) {
                if (metricA instanceof Long && metricB instanceof Long)
                    return metricA.longValue() >= metricB.longValue();
                else
                    return metricA.doubleValue() >= metricB.doubleValue();
            }

            @Override
            protected boolean compareStrings(String s1, String s2) {
                return s1.compareTo(s2) >= 0;
            }

            @Override
            protected String failureMessage(String s1, String s2) {
                return String.format("%s %s %s", s1, "is not greater than or equal to", s2);
            }
        },
        NE {
            @Override
            protected boolean compareNumbers(Number metricA, Number metricB) {
                if (metricA instanceof Long && metricB instanceof Long)
                    return metricA.longValue() != metricB.longValue();
                else
                    return metricA.doubleValue() != metricB.doubleValue();
            }

            @Override
            protected boolean compareStrings(String s1, String s2) {
                return !s1.equals(s2);
            }

            @Override
            protected String failureMessage(String s1, String s2) {
                return String.format("%s %s %s", s1, "is not different from", s2);
            }
        };

        protected abstract boolean compareNumbers(Number metricA, Number metricB);
        protected abstract boolean compareStrings(String metricA, String metricB);
        protected abstract String failureMessage(String metricA, String metricB);

        /**
         * Takes the numeric path only when both types are numeric; each value is parsed as Long if
         * its type is integer and as Double otherwise, so an integer metric and a decimal metric
         * still compare as numbers. An OK result carries metric A's value as its message, while an
         * ERROR carries the operator's failure text.
         */
        public AbstractCheckContext.CheckResult compare(ReadOnlyJobsInternalDB.MetricDataPoint metricA, ReadOnlyJobsInternalDB.MetricDataPoint metricB) {
            boolean ok;
            if (metricA.type.isNumeric() && metricB.type.isNumeric()) {
                Number a = metricA.type.isInteger() ? Long.parseLong(metricA.value) : Double.parseDouble(metricA.value);
                Number b = metricB.type.isInteger() ? Long.parseLong(metricB.value) : Double.parseDouble(metricB.value);
                ok = compareNumbers(a, b);
                if (ok)
                    return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, metricA.value);
                else
                    return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, failureMessage(metricA.value, metricB.value));
            }
            // Reached when at least one side is not numeric, for example a numeric metric against
            // a text metric, so any numbers are then ordered as text.
            ok = compareStrings(metricA.value, metricB.value);
            if (ok)
                return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, metricA.value);
            else
                return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, failureMessage(metricA.value, metricB.value));
        }
    }


    /**
     * Id of the primary metric; run looks it up in the current dataset's values and getMetrics
     * turns it into a Metric.
     */
    public  @Nullable String metricId;

    /**
     * Id of the metric read from the dataset named datasetBName; verifyConfig fails unless both of
     * these are non-blank.
     */
    public  @Nullable String metricBId;
    public  @Nullable String datasetBName;
    /**
     * When false, getMetrics returns an empty list, so no metric is requested and
     * verifyPreConditions finds nothing missing.
     */
    public boolean autoComputeMetric = false;
    /**
     * Null until configured; verifyConfig reports that case, and run fails its checkArgument
     * precondition if it is still null.
     */
    public  @Nullable Operator operator;

    /**
     * Lists only the primary metric; the comparison metric on dataset B is never requested here.
     */
    @Override
    public List<Metric> getMetrics() {
        if (metricId == null || !autoComputeMetric)
            return Collections.emptyList();
        else
            return List.of(Metric.deserializeMetric(metricId));
    }

    /**
     * The comparison dataset is looked up before any metric value is checked, so a missing dataset
     * B is reported even when the primary metric is also missing. The null checks then run in a
     * fixed order, primary metric first, and the first one that fails becomes the ERROR result.
     */
    @Override
    public AbstractCheckContext.CheckResult run(AuthCtx authCtx, AbstractCheckContext rawContext, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        DatasetCheckContext context = (DatasetCheckContext)rawContext;
        ReadOnlyJobsInternalDB.MetricDataPoint metricAData = context.getCurrentValue(metricId);
        SerializedDataset datasetB = readDatasetBConfig(context.getProjectKey());
        if (datasetB == null)
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, "Cannot compare: comparison dataset does not exist");
        ReadOnlyJobsInternalDB.MetricDataPoint metricBData;
        // A partitioned dataset B is queried with the current partition id when the current
        // dataset is partitioned, and with "ALL" when it is not.
        if (datasetB.isPartitioned()) {
            if (context.getDataset().getPartitioningSchema().isPartitioned()) {
                metricBData = context.getCurrentValueDifferentDataset(datasetBName, metricBId, context.partition.id());
            } else {
                metricBData = context.getCurrentValueDifferentDataset(datasetBName, metricBId, "ALL");
            }
            if (metricBData == null) /* Fallback when no value was found for that partition */
                metricBData = context.getCurrentValueDifferentDataset(datasetBName, metricBId, null);
        } else {
            // Dataset B is not partitioned
            metricBData = context.getCurrentValueDifferentDataset(datasetBName, metricBId, "NP");
        }
        if (metricAData == null)
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, "Cannot compare: primary metric was not computed");
        if (metricAData.value == null)
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, "Cannot compare: primary metric value is null");
        if (metricBData == null)
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, "Cannot compare: comparison metric was not computed");
        if (metricBData.value == null)
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, "Cannot compare: comparison metric value is null");
        // Throws IllegalArgumentException for a null operator rather than returning an ERROR
        // result; verifyConfig reports the same condition as a validation error.
        Preconditions.checkArgument(operator != null);
        return operator.compare(metricAData, metricBData);
    }

    /**
     * Checks the fields in a fixed order and reports only the first one that is missing;
     * StringUtils.isBlank counts null, empty and whitespace-only strings such as "  " as missing.
     */
    @Override
    public @Nullable RuleValidationError verifyConfig(Dataset dataset) {
        if (StringUtils.isBlank(metricId)) {
            return new RuleValidationError("Primary metric must be selected.");
        } else if (StringUtils.isBlank(datasetBName)) {
            return new RuleValidationError("Comparison dataset must be selected.");
        } else if (StringUtils.isBlank(metricBId)) {
            return new RuleValidationError("Comparison metric must be selected.");
        } else if (operator == null) {
            return new RuleValidationError("Operator must be selected.");
        } else {
            return null;
        }
    }

    /**
     * Passes getMetrics(), so with autoComputeMetric off or no metricId the expected list is empty
     * and this returns null.
     */
    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return checkComputedMetricsPresent(computedMetrics);
    }

    /**
     * Fetches the DAO and the transaction service from the Spring context on each call. It reads
     * the dataset config inside a read transaction that try-with-resources closes before the value
     * is returned. run turns a null result into the "comparison dataset does not exist" error.
     */
    private @Nullable SerializedDataset readDatasetBConfig(String projectKey) throws IOException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        DatasetsDAO datasetsDao = SpringUtils.getBean(DatasetsDAO.class);
        try (Transaction t = transactionService.beginRead()) {
            SerializedDataset serializedDataset = datasetsDao.getOrNullUnsafe(projectKey, datasetBName);
            return serializedDataset;
        }
    }
}
