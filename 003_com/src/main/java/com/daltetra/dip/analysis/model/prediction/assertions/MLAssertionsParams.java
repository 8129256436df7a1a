/*
 * Holds a model's assertions: each assertion pairs a row filter with a condition that matching
 * rows are expected to meet. Assertions compare by name, filter id and condition, where the filter
 * id is an MD5 hex digest of the filter's representation. That id also names the per-split mask
 * files and the filter file that trainings read. generateScriptData turns the assertions into flag
 * steps that write one mask column per assertion.
 */
package com.daltetra.dip.analysis.model.prediction.assertions;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

public class MLAssertionsParams {

    /**
     * May be null when set through the list constructor; hasAssertions treats null and empty
     * alike.
     */
    public List<MLAssertion> assertions;

    public MLAssertionsParams() {
        this.assertions = new ArrayList<>();
    }

    public MLAssertionsParams(List<MLAssertion> assertions) {
        this.assertions = assertions;
    }

    public boolean hasAssertions() {
        return assertions != null && !assertions.isEmpty();
    }

    public static class MLAssertion {
        public String name = "Assertion";
        public FilterDesc filter;
        public AssertionCondition assertionCondition;
        /** Where the training reads this assertion's mask, see setMaskPath */
        public String maskPath;

        public static class AssertionCondition {
            // default assertions rule is : for any 'data' successfully matching the filter, at least 90% should respect the 2 following criterias
            public double expectedValidRatio = 0.9;
            public String expectedClass;
            public Double expectedMinValue;
            public Double expectedMaxValue;

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof AssertionCondition)) {
                    return false;
                }

                AssertionCondition otherCondition = (AssertionCondition) o;
                // expectedValidRatio is boxed to Double here, so NaN equals NaN while 0.0 and -0.0
                // differ.
                return Objects.equals(this.expectedValidRatio, otherCondition.expectedValidRatio) &&
                        Objects.equals(this.expectedClass, otherCondition.expectedClass) &&
                        Objects.equals(this.expectedMaxValue, otherCondition.expectedMaxValue) &&
                        Objects.equals(this.expectedMinValue, otherCondition.expectedMinValue);
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.expectedValidRatio, this.expectedClass, this.expectedMaxValue,
                        this.expectedMinValue);
            }
        }

        @Override
        public String toString() {
            return "MLAssertion(" + name + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MLAssertion)) {
                return false;
            }

            MLAssertion otherAssertion = (MLAssertion) o;
            // Filters are compared by id, so two filter objects with the same representation are
            // equal, and two null filters match because both ids are null.
            return Objects.equals(this.name, otherAssertion.name) &&
                    Objects.equals(this.getFilterId(), otherAssertion.getFilterId()) &&
                    Objects.equals(this.assertionCondition, otherAssertion.assertionCondition);
        }

        @Override
        public int hashCode() {
            // Hashes the same three values that equals compares, which keeps hashing consistent
            // with equality.
            return Objects.hash(this.name, this.getFilterId(), this.assertionCondition);
        }

        public String getFilterId() {
            if (this.filter == null)
                return null;

            // The id is a 32-character lowercase hex digest and is identical for identical filter
            // representations.
            return DigestUtils.md5Hex(FilterDescUtils.getFilterRepr(this.filter));
        }

        /**
         * The mask of this assertion for a split file, beside it. The name holds the filter id, so
         * a changed filter gets a new mask.
         */
        public File getMaskPath(File splitFile) {
            // For example, split file /s/train.csv with filter id abc gives
            // /s/train.csv.assertion_mask_abc.csv; a null filter puts the text null in place of
            // the id.
            return new File(splitFile.getParentFile(), splitFile.getName() + ".assertion_mask_" + getFilterId() + ".csv");
        }

        /**
         * Set only on the copy of the params handed to a training: the mask that it reads for the
         * given split file.
         */
        public void setMaskPath(File splitsFolder, String splitPath) {
            // splitPath is resolved under splitsFolder before it is made absolute.
            this.maskPath = getMaskPath(new File(splitsFolder, splitPath)).getAbsolutePath();
        }

        /** As setMaskPath, for a training in a container, which sees the splits under another folder */
        public void setMaskPathForContainer(String splitsFolderInContainer, String splitPath) {
            // Only the mask's file name is kept, so folders inside splitPath are dropped: "/c" and
            // "sub/t.csv" give "/c/t.csv.assertion_mask_<id>.csv".
            this.maskPath = splitsFolderInContainer + "/" + getMaskPath(new File(splitPath)).getName();
        }

        /** The file, beside the masks, that keeps the filter whose id is getFilterId() */
        public String getFilterHashFileName() {
            return "assertion_filter_" + getFilterId() + ".json";
        }
    }

    /**
     * Keeps the generated steps together with the schema of the columns they add; it can be built
     * only within this package.
     */
    public static class AssertionsAsSteps {
        public final List<ScriptStep> steps;
        public final Schema outputSchema;

        AssertionsAsSteps(List<ScriptStep> steps, Schema outputSchema) {
            this.steps = steps;
            this.outputSchema = outputSchema;
        }
    }

    private static final String ML_ASSERTION_MASK_PREFIX = "__dku__ml_assertion_mask_";

    /**
     * Adds one step and one output column per assertion, in list order; two assertions with the
     * same name get the same flag column name.
     */
    public static AssertionsAsSteps generateScriptData(List<MLAssertion> assertions) throws Exception {
        List<ScriptStep> steps = new ArrayList<>();
        Schema outputSchema = new Schema();

        for (MLAssertion assertion : assertions) {
            FilterAndFlagOnCustomFormulaResult.Parameter stepParam = new FilterAndFlagOnCustomFormulaResult.Parameter();
            stepParam.flagColumn = ML_ASSERTION_MASK_PREFIX + assertion.name;

            // The filter becomes a GREL formula, and rows for which it holds are flagged rather
            // than removed.
            stepParam.expression = FilterDescUtils.getGrelExpression(assertion.filter);
            stepParam.action = FilterAndFlagProcessor.Action.FLAG;

            steps.add(ProcessorScriptStep.ofType(FilterAndFlagOnCustomFormulaResult.META_FLAG).withParams(stepParam));

            // The schema lists only the flag columns, each typed as a string.
            outputSchema.addColumn(stepParam.flagColumn, Type.STRING);
        }

        return new AssertionsAsSteps(steps, outputSchema);
    }
}
