/*
 * Builds the object tree for a PMML model's MiningSchema and Output sections, with the parts to
 * write marked by @XML.Element and @XML.Attribute. A MiningSchema is created from the per-feature
 * preprocessing params. An Output is made by one static factory per task shape: regression, binary
 * decision, multiclass or per-class segments. addTargetField then ties the two together: it
 * appends a target mining field and stamps the target name on every output field already present.
 * Subclasses must therefore set MiningSchema, and Output if they use one, before it is called.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLThresholdFunctions;
import com.daltetra.scoring.pipelines.Pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PMMLModel {
    @XML.Element
    public PMMLMiningSchema MiningSchema;

    @XML.Element
    public PMMLOutput Output;

    /**
     * MiningSchema must be non-null here or this throws NullPointerException, while Output may be
     * null, in which case only the schema gets the target. Because the target is appended, it
     * lands after every active field.
     */
    protected void addTargetField(String target) {
        MiningSchema.addTargetField(target);
        addTargetFieldToOutput(target);
    }

    /**
     * Only fields present at call time receive the target name; fields added to Output afterwards
     * keep a null targetField.
     */
    protected void addTargetFieldToOutput(String target) {
        if (Output != null) {
            Output.addTargetField(target);
        }
    }

    public static class PMMLMiningSchema {
        @XML.Element
        public List<PMMLMiningField> MiningField;

        private PMMLMiningSchema(List<PMMLMiningField> miningField) {
            MiningField = miningField;
        }

        /**
         * The list is stored by reference, so later addTargetField calls append to the caller's
         * list, which must accept add.
         */
        public static PMMLMiningSchema fromFields(List<PMMLMiningField> fields) {
            return new PMMLMiningSchema(fields);
        }

        public void addTargetField(String name) {
            MiningField.add(PMMLMiningField.target(name));
        }

        /**
         * Only features whose role is INPUT become active fields; a feature with any other role is
         * skipped, and field order follows the iteration order of per_feature. The pipeline's
         * output column count only sets the initial capacity, so the field set comes from the
         * params rather than from the columns. Example: per_feature {age: INPUT, id: another role}
         * gives one active field, "age".
         */
        public static PMMLMiningSchema createFrom(final Pipeline<?,?> pipe, final ResolvedPredictionPreprocessingParams rppp){
            final String[] cols = pipe.getPreprocessing().getOutputColumns();
            final List<PMMLMiningField> fields = new ArrayList<>(cols.length);
            for(Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
                if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
                    fields.add(PMMLMiningField.active(e.getKey()));
                }
            }
            return fromFields(fields);
        }

        /**
         * One MiningField element, whose usageType is "active" for inputs and "target" for the
         * label.
         */
        public static class PMMLMiningField {
            @XML.Attribute
            public String name;

            @XML.Attribute
            public String usageType;

            @XML.Attribute
            public String missingValueTreatment;
            @XML.Attribute
            public String invalidValueTreatment;

            private PMMLMiningField(String name, String usageType) {
                this.name = name;
                this.usageType = usageType;
            }

            /**
             * Input fields set both missing-value and invalid-value treatment to "asIs", while
             * target fields leave both null.
             */
            public static PMMLMiningField active(String name) {
                PMMLMiningField f = new PMMLMiningField(name, "active");
                f.missingValueTreatment = "asIs";
                f.invalidValueTreatment = "asIs";
                return f;
            }

            public static PMMLMiningField target(String name) {
                return new PMMLMiningField(name, "target");
            }

        }
    }

    public static class PMMLOutput {
        @XML.Element
        public List<PMMLOutputField> OutputField;

        /**
         * Overwrites targetField on every field, including the decision and segment subclasses.
         * OutputField must be non-null, and each factory below sets it.
         */
        public void addTargetField(String targetField) {
            for (PMMLOutputField outputField : OutputField) {
                outputField.targetField = targetField;
            }
        }

        /**
         * A single field named "prediction" with an empty value, for a target that has no class
         * names.
         */
        public static PMMLOutput regression() {
            PMMLOutputField of = new PMMLOutputField("prediction", "predictedValue", "continuous", "double",
                    "");
            PMMLOutput out = new PMMLOutput();
            out.OutputField = new ArrayList<>(1);
            out.OutputField.add(of);
            return out;
        }

        /**
         * For className "yes" this gives one field named "prediction_yes" with value "yes".
         */
        public static PMMLOutput regression(String className) {
            final PMMLOutputField of = new PMMLOutputField("prediction_" + className,
                    "predictedValue", "continuous", "double", className);
            final PMMLOutput out = new PMMLOutput();
            out.OutputField = new ArrayList<>(1);
            out.OutputField.add(of);
            return out;
        }

        /**
         * Adds the decision field first, then one probability field per class. The decision field
         * wraps a "prediction" field, passes sigmoidNormalization true and, through the shorter
         * from overload, thresholds "prediction_" + classNames[1], so at least two class names are
         * needed. Example: {"no","yes"} gives prediction, proba_no, proba_yes, with the threshold
         * reading prediction_yes.
         */
        public static PMMLOutput binaryClassification(final String[] classNames, final double threshold) {
            final PMMLOutput out = new PMMLOutput();
            out.OutputField = new ArrayList<>(1);
            final PMMLThresholdOutputField prediction = PMMLThresholdOutputField.from(classNames, threshold, true,
                    new PMMLOutputField("prediction", "decision", "categorical", "string", ""));
            out.OutputField.add(prediction);
            addOutputProbaForEachClass(classNames, out);
            return out;
        }

        /**
         * Same fields as binaryClassification, but the probability fields come first and the
         * decision field last. Normalization is false, and the threshold reads "proba_" +
         * classNames[1], one of the fields just added. Example: {"no","yes"} gives proba_no,
         * proba_yes, then prediction over proba_yes, which is exactly classNames.length + 1
         * entries.
         */
        public static PMMLOutput binaryClassificationWithPositiveClassProbability(final String[] classNames,
                final double threshold) {
            final PMMLOutput out = new PMMLOutput();
            out.OutputField = new ArrayList<>(classNames.length + 1);
            addOutputProbaForEachClass(classNames, out);
            out.OutputField.add(
                    PMMLThresholdOutputField.from(classNames, threshold,
                            false, "proba_" + classNames[1],
                            new PMMLOutputField("prediction", "decision", "categorical", "string", "")));
            return out;
        }

        /**
         * A categorical "prediction" comes first, then one proba_ field per class, so
         * {"a","b","c"} gives four fields.
         */
        public static PMMLOutput multiclassClassification(final String[] classes) {
            final PMMLOutput out = new PMMLOutput();
            out.OutputField = new ArrayList<>(1);
            final PMMLOutputField of = new PMMLOutputField("prediction", "predictedValue", "categorical", "string", "");
            out.OutputField.add(of);
            addOutputProbaForEachClass(classes, out);
            return out;
        }

        /**
         * Appends in classNames order, so duplicate class names produce duplicate field names.
         */
        private static void addOutputProbaForEachClass(final String[] classNames, final PMMLOutput out) {
            for (final String className : classNames) {
                final PMMLOutputField of = new PMMLOutputField("proba_" + className, "probability", "continuous", "double", className);
                out.OutputField.add(of);
            }
        }

        /**
         * One continuous field per class, each tagged with a segmentId equal to the class name.
         * The capacity of 1 is only an initial size. Example: {"a","b"} gives prediction_a in
         * segment a and prediction_b in segment b.
         */
        public static PMMLOutput pseudoProbabilisticWithSegmentId(final String[] classes) {
            final PMMLOutput out = new PMMLOutput();
            out.OutputField = new ArrayList<>(1);
            for (final String c : classes) {
                final PMMLOutputFieldWithSegment of = new PMMLOutputFieldWithSegment(
                        new PMMLOutputField("prediction_" + c, "predictedValue", "continuous", "double", c),
                        c);
                out.OutputField.add(of);
            }
            return out;
        }

        /**
         * Emits only the second class's predicted value, so classes needs at least two entries and
         * classes[0] gets no field.
         */
        public static PMMLOutput outputOnlyClassOnePredictedValue(final String[] classes) {
            final PMMLOutput out = new PMMLOutput();
            out.OutputField = new ArrayList<>(1);

            final PMMLOutputField of = new PMMLOutputField("prediction_" + classes[1],
                    "predictedValue", "continuous", "double", classes[1]);
            out.OutputField.add(of);
            return out;
        }

        /**
         * The trailing comments show sample attribute values for a class probability field.
         */
        public static class PMMLOutputField {
            @XML.Attribute
            public String name; //proba_foo

            @XML.Attribute
            public String feature; //probability

            @XML.Attribute
            public String optype; //continuous

            @XML.Attribute
            public String dataType; //double

            @XML.Attribute
            public String value; //foo

            @XML.Attribute
            public String targetField;

            public PMMLOutputField(String name, String feature, String optype, String dataType, String value) {
                this.name = name;
                this.feature = feature;
                this.optype = optype;
                this.dataType = dataType;
                this.value = value;
            }

            /**
             * Used by the subclasses to wrap an existing field; it copies all six attributes,
             * including targetField.
             */
            public PMMLOutputField(PMMLOutputField outputField) {
                this.name = outputField.name;
                this.feature = outputField.feature;
                this.optype = outputField.optype;
                this.dataType = outputField.dataType;
                this.value = outputField.value;
                this.targetField = outputField.targetField;
            }
        }

        /**
         * A decision output that nests Decisions, listing the class labels, and an Apply holding
         * the threshold settings.
         */
        public static class PMMLThresholdOutputField extends PMMLOutputField {
            @XML.Element
            public PMMLOutput.PMMLDecisions Decisions;

            @XML.Element
            public PMMLThresholdFunctions.PMMLApplyIfGreaterThan Apply;

            /**
             * feature is forced to "decision" after the copy, whatever the wrapped field held.
             */
            public PMMLThresholdOutputField(final PMMLOutputField outputField,
                    final PMMLOutput.PMMLDecisions decisions, final PMMLThresholdFunctions.PMMLApplyIfGreaterThan apply) {
                super(outputField);
                this.Decisions = decisions;
                this.Apply = apply;
                this.feature = "decision";
            }

            /**
             * Defaults the thresholded field to "prediction_" + classNames[1], so {"neg","pos"}
             * thresholds "prediction_pos".
             */
            public static PMMLThresholdOutputField from(final String[] classNames,
                    final double threshold, final boolean sigmoidNormalization, final PMMLOutputField outputField) {
                return from(classNames, threshold, sigmoidNormalization, "prediction_" + classNames[1], outputField);
            }

            /**
             * Passes classNames, threshold, the normalization flag and the field name unchanged to
             * PMMLApplyIfGreaterThan.from, and builds one Decision per class.
             */
            public static PMMLThresholdOutputField from(final String[] classNames, final double threshold,
                    final boolean sigmoidNormalization, final String thresholdFieldName,
                    final PMMLOutputField outputField) {
                return new PMMLThresholdOutputField(
                        outputField, PMMLOutput.PMMLDecisions.from(classNames),
                        PMMLThresholdFunctions.PMMLApplyIfGreaterThan.from(
                                classNames, threshold, sigmoidNormalization, thresholdFieldName
                        ));
            }
        }

        public static class PMMLDecisions {
            @XML.Element
            public List<PMMLOutput.PMMLDecision> Decision;

            private PMMLDecisions(List<PMMLOutput.PMMLDecision> decisions) {
                this.Decision = decisions;
            }

            /**
             * One Decision per class name, in array order.
             */
            public static PMMLOutput.PMMLDecisions from(final String[] classNames) {
                List<PMMLOutput.PMMLDecision> decisions = new ArrayList<>(classNames.length);
                for (String className : classNames) {
                    decisions.add(new PMMLOutput.PMMLDecision(className));
                }
                return new PMMLOutput.PMMLDecisions(decisions);
            }
        }

        public static class PMMLDecision {
            @XML.Attribute
            public String value;

            private PMMLDecision(String value) {
                this.value = value;
            }
        }

        /**
         * An OutputField with an extra segmentId attribute, built by
         * pseudoProbabilisticWithSegmentId.
         */
        public static class PMMLOutputFieldWithSegment extends PMMLOutputField {
            @XML.Attribute
            public String segmentId;

            public PMMLOutputFieldWithSegment(final PMMLOutputField outputField, final String segmentId) {
                super(outputField);
                this.segmentId = segmentId;
            }
        }
    }
}
