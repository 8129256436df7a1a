/*
 * Turns a classical prediction model's ML assertions into a table: a header row, then one row per
 * assertion holding its definition followed by its measured results. The header's third column
 * depends on the prediction type. The results come from the type-specific performance object; for
 * binary classification they come from the cut matching the active classifier threshold. Models
 * that are not classical prediction models raise an IOException. When no assertions are defined, a
 * single row carries NO_ASSERTIONS_DEFINED in its second cell.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultsMLAssertionsTableExtractor implements ModelExtractor<List<List<String>>> {

    public static final String NO_ASSERTIONS_DEFINED = "No assertions defined in the settings";

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {

        if (!(model instanceof ClassicalPredictionModelDetails modelDetails)) {
            throw new IOException("Ml assertions are only defined for prediction tasks");
        }

        List<List<String>> assertionsWithMetricsTable = new ArrayList<>();
        // Headers are built first, so an unsupported prediction type throws
        // IllegalArgumentException even when there are no assertions.
        assertionsWithMetricsTable.add(buildHeaders(modelDetails));

        if (modelDetails.assertionsParams != null && !modelDetails.assertionsParams.assertions.isEmpty()) {
            // Fetched once and shared by every assertion row. It may be null, in which case each
            // row ends with a single notice cell instead of four result cells.
            PredictionModelPerf.AssertionsMetrics assertionsMetrics = getAssertionsMetrics(modelDetails);

            for (MLAssertionsParams.MLAssertion assertion : modelDetails.assertionsParams.assertions) {
                List<String> line = new ArrayList<>();
                addAssertionParams(assertion, line);
                addAssertionMetrics(assertionsMetrics, line, assertion.name);

                assertionsWithMetricsTable.add(line);
            }

        } else {
            assertionsWithMetricsTable.add(new ArrayList<>(Arrays.asList("", NO_ASSERTIONS_DEFINED)));
        }

        return assertionsWithMetricsTable;
    }

    /**
     * Binary classification keeps one AssertionsMetrics per threshold cut, so the entry at the
     * active threshold's index is used; a missing array, or an index past its end, yields null.
     * Multiclass and regression keep a single set on their metrics. Any other type throws
     * IllegalArgumentException.
     */
    private PredictionModelPerf.AssertionsMetrics getAssertionsMetrics(ClassicalPredictionModelDetails modelDetails) {

        switch (modelDetails.coreParams.prediction_type) {
            case BINARY_CLASSIFICATION -> {
                PredictionModelPerf.AssertionsMetrics assertionsMetrics = null;
                double activeClassifierThreshold = modelDetails.userMeta.activeClassifierThreshold;
                BinaryClassificationModelPerf modelPerf = (BinaryClassificationModelPerf) modelDetails.perf;
                BinaryClassificationModelPerf.CutData perCutData = modelPerf.perCutData;

                if (perCutData.assertionsMetrics != null && modelPerf.thresholdIndex(activeClassifierThreshold) < perCutData.assertionsMetrics.length) {
                    assertionsMetrics = perCutData.assertionsMetrics[modelPerf.thresholdIndex(activeClassifierThreshold)];
                }
                return assertionsMetrics;
            }
            case MULTICLASS -> {
                return ((MulticlassModelPerf) modelDetails.perf).metrics.assertionsMetrics;
            }
            case REGRESSION -> {
                return ((RegressionModelPerf) modelDetails.perf).metrics.assertionsMetrics;
            }
            default ->
                    throw new IllegalArgumentException(modelDetails.coreParams.prediction_type.name() + "not handled for document generation");
        }
    }

    /**
     * Appends four result cells: matching rows, dropped rows, valid ratio and pass or fail. An
     * assertion name absent from the metrics throws IOException, which fails the whole table.
     */
    private void addAssertionMetrics(PredictionModelPerf.AssertionsMetrics assertionsMetrics, List<String> line, String assertionName) throws IOException {
        if (assertionsMetrics != null) {
            PredictionModelPerf.AssertionMetrics assertionMetrics = assertionsMetrics.getAssertionMetrics(assertionName);

            if (assertionMetrics == null) {
                throw new IOException("Assertion: " + assertionName + "was not found in assertionsMetrics");
            }

            line.add(String.valueOf(assertionMetrics.nbMatchingRows));
            line.add(String.valueOf(assertionMetrics.nbDroppedRows));

            if (assertionMetrics.validRatio != null) {
                // Rounds to two decimals of a percentage: 0.98765 times 10000 is 9876.5, rounded
                // to 9877, and divided by 100 gives "98.77%".
                line.add(Math.round(10000.0 * assertionMetrics.validRatio) / 100.0 + "%"); //display as percentage
            } else {
                line.add("-");
            }

            // result is a nullable Boolean: null prints "-", true prints "Pass" and false prints
            // "Fail".
            if (assertionMetrics.result == null) {
                line.add("-");
            } else if (assertionMetrics.result) {
                line.add("Pass");
            } else {
                line.add("Fail");
            }

        } else {
            line.add("No assertions metrics available");
        }

    }

    /**
     * Appends four definition cells: name, filter text, expected outcome and expected valid ratio.
     * An expected class takes priority; otherwise a range is shown as "min-max", but only when
     * both bounds are set.
     */
    private void addAssertionParams(MLAssertionsParams.MLAssertion assertion, List<String> line) {
        line.add(assertion.name);
        line.add(FilterDescUtils.getFilterRepr(assertion.filter));

        if (assertion.assertionCondition.expectedClass != null) {
            line.add(assertion.assertionCondition.expectedClass);
        } else if (assertion.assertionCondition.expectedMinValue != null && assertion.assertionCondition.expectedMaxValue != null) {
            line.add(assertion.assertionCondition.expectedMinValue + "-" + assertion.assertionCondition.expectedMaxValue);
        } else {
            line.add("No assertion condition defined");
        }

        // Rounded to a whole percentage, so 0.9 becomes "90%".
        line.add(Math.round(100.0 * assertion.assertionCondition.expectedValidRatio) + "%");
    }

    /**
     * Eight columns in the same order the row helpers append them: four definition columns, then
     * four result columns.
     */
    private List<String> buildHeaders(ClassicalPredictionModelDetails modelDetails) {
        List<String> headers = new ArrayList<>();

        //Assertion params headers
        headers.add("Name");
        headers.add("Criteria");

        PredictionMLTask.PredictionType prediction_type = modelDetails.coreParams.prediction_type;

        switch (prediction_type) {
            case BINARY_CLASSIFICATION, MULTICLASS -> {
                headers.add("Expected class");
            }
            case REGRESSION -> {
                headers.add("Expected range");
            }
            default ->
                    throw new IllegalArgumentException("Unsupported prediction type: " + prediction_type);
        }

        headers.add("Expected valid ratio");

        //Assertion metrics headers;
        headers.add("Rows matching criteria");
        headers.add("Rows dropped by the model");
        headers.add("Valid ratio");
        headers.add("Result");

        return headers;
    }
}
