/*
 * Converts a map of externally reported check results into check/result pairs. Each key becomes a
 * placeholder ExternalCheck whose name serves as both display name and legacy database id. The
 * check itself evaluates nothing: run, verifyConfig and verifyPreConditions all return null, and
 * trimForSave returns the same instance.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ExternalCheck extends Check.AbstractPolyJsonableCheck {
    public static final String TYPE = "external";
    private String checkName;

    /**
     * Used when checkName is never set, so getLegacyDatabaseId returns null.
     */
    public ExternalCheck() {
        this.type = TYPE;
    }

    public ExternalCheck(String checkName) {
        this.checkName = checkName;
        this.displayName = checkName;
        this.type = TYPE;
        this.meta.withName("External check");
    }

    @Override
    public AbstractCheckContext.CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws SQLException, IOException {
        return null;
    }

    @Override
    public Check trimForSave() {
        return this;
    }

    @Override
    public String getLegacyDatabaseId() {
        return checkName;
    }

    /**
     * A null value becomes EMPTY with no message. A String must be an exact CheckOutcome constant
     * name. A List must hold exactly two Strings: the outcome name and then a message. Any other
     * value type throws IllegalArgumentException. For example, {"a": "OK", "b": ["WARNING",
     * "low"], "c": null} gives OK, WARNING with the message "low", and EMPTY.
     */
    public static Map<Check, AbstractCheckContext.CheckResult> makeChecksValuesFromObjectMap(Map<String, Object> results) {
        Map<Check, AbstractCheckContext.CheckResult> checksValues = Maps.newHashMap();
        for (Map.Entry<String, Object> keyValue : results.entrySet()) {
            Check check = new ExternalCheck(keyValue.getKey());
            check.updateDisplayName();

            AbstractCheckContext.CheckResult result;
            Object value = keyValue.getValue();
            if (value == null) {
                result = new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.EMPTY, null);

            } else if (value instanceof String) {
                String valueStr = (String)value;
                AbstractCheckContext.CheckOutcome outcome;
                // The enum lookup's failure is caught and rethrown with a message that quotes the
                // bad value.
                try {
                    outcome = AbstractCheckContext.CheckOutcome.valueOf(valueStr);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Cannot convert '" + valueStr + "' to a check outcome");
                }
                result = new AbstractCheckContext.CheckResult(outcome, null);

            } else if (value instanceof List) {
                List<?> list = (List<?>)value;
                if (list.size() != 2) throw new IllegalArgumentException("Lists for check result must have length 2 (outcome + message)");
                if (! (list.get(0) instanceof String && list.get(1) instanceof String)) {
                    throw new IllegalArgumentException("Lists for check result must be 2 strings");
                }
                // Unlike the String branch, an unknown outcome name here escapes as the enum's own
                // IllegalArgumentException, without the custom message.
                result = new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.valueOf((String)list.get(0)), (String)list.get(1));

            } else {
                throw new IllegalArgumentException("Unhandled value type : " + value.getClass().getCanonicalName());
            }

            checksValues.put(check, result);
        }
        return checksValues;
    }

    @Override
    public RuleValidationError verifyConfig(Dataset dataset) {
        return null;
    }

    @Override
    public RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return null;
    }
}
