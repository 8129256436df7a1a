/*
 * Builds the XML expressions that turn a numeric score into a class label, plus single Apply nodes
 * for multiplication, logit and subtraction that callers nest into larger expressions.
 * PMMLApplyIfGreaterThan wraps a greaterThan test and two string constants: the positive class
 * classNames[1] and the negative class classNames[0]. The test compares either the field itself or
 * its logit-transformed value against the threshold.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants.PMMLDoubleConstant;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants.PMMLStringConstant;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants.PMMLStringTagContent;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLDerivedField.PMMLFieldRef;

import java.util.ArrayList;
import java.util.List;

public class PMMLThresholdFunctions {

    public static class PMMLApplyIfGreaterThan {
        @XML.Attribute
        public final String function = "if";

        @XML.Element
        public final PMMLApplyGreaterThan Apply;

        @XML.Element
        public final List<PMMLStringConstant> Constant;

        public PMMLApplyIfGreaterThan(List<PMMLStringConstant> constant, PMMLApplyGreaterThan apply) {
            this.Constant = constant;
            this.Apply = apply;
        }

        public static PMMLApplyIfGreaterThan from(String[] classNames, double threshold, boolean sigmoidNormalization) {
            // Defaults the compared field to prediction_ followed by the positive class name; for
            // classNames {"no", "yes"} that is prediction_yes.
            return from(classNames, threshold, sigmoidNormalization, "prediction_" + classNames[1]);
        }

        /**
         * classNames needs at least two entries; only indexes 0 and 1 are read.
         */
        public static PMMLApplyIfGreaterThan from(String[] classNames, double threshold, boolean sigmoidNormalization, String thresholdFieldName) {
            final List<PMMLStringConstant> constants = new ArrayList<>(2);

            // The positive class is added first and the negative class second. In an if apply the
            // first value is returned when the test holds, so scores above the threshold map to
            // classNames[1].
            constants.add(new PMMLStringConstant(new PMMLStringTagContent(classNames[1])));
            constants.add(new PMMLStringConstant(new PMMLStringTagContent(classNames[0])));

            // With sigmoid normalization the field passes through logit before the comparison; the
            // threshold itself is not transformed in either branch. A raw score of 0 becomes 0.5,
            // so against a threshold of 0.5 it is not greater and yields classNames[0].
            if (sigmoidNormalization) {
                return new PMMLApplyIfGreaterThan(constants, PMMLApplyGreaterThanLogit.from(threshold, thresholdFieldName));
            }

            return new PMMLApplyIfGreaterThan(constants, PMMLApplyGreaterThanFieldRef.from(threshold, thresholdFieldName));
        }
    }

    /**
     * The base type fixes only the function name, while subclasses supply the two operands, so the
     * if wrapper can hold either greater-than form.
     */
    public static class PMMLApplyGreaterThan {
        @XML.Attribute
        public final String function = "greaterThan";

    }

    /**
     * Transform value with logit and compare to constant
     */
    public static class PMMLApplyGreaterThanLogit extends PMMLApplyGreaterThan {

        /**
         * Its function name matches the logit function that PMMLLogitFunction defines.
         */
        @XML.Element
        public final PMMLApplyLogit Apply;

        @XML.Element
        public final PMMLDoubleConstant Constant;

        public PMMLApplyGreaterThanLogit(PMMLDoubleConstant constant, PMMLApplyLogit apply) {
            Constant = constant;
            Apply = apply;
        }

        public static PMMLApplyGreaterThanLogit from(double threshold, String fieldName) {
            return new PMMLApplyGreaterThanLogit(
                    PMMLDoubleConstant.from(threshold),
                    PMMLApplyLogit.from(fieldName)
            );
        }
    }

    public static class PMMLApplyGreaterThanFieldRef extends PMMLApplyGreaterThan {
        @XML.Element
        public final PMMLFieldRef FieldRef;

        @XML.Element
        public final PMMLDoubleConstant Constant;

        public PMMLApplyGreaterThanFieldRef(PMMLDoubleConstant constant, PMMLFieldRef fieldRef) {
            Constant = constant;
            FieldRef = fieldRef;
        }

        public static PMMLApplyGreaterThanFieldRef from(double threshold, String fieldName) {
            return new PMMLApplyGreaterThanFieldRef(
                    PMMLDoubleConstant.from(threshold),
                    new PMMLFieldRef(fieldName)
            );
        }
    }

    /**
     * Fields are public and start unset; callers fill Constant and the inner subtraction, giving
     * constant * (field - constant).
     */
    public static class PMMLApplyMultiplication {
        @XML.Attribute
        public final String function = "*";

        /**
         * A boxed Double, so it can be left null.
         */
        @XML.Attribute
        public Double mapMissingTo;

        @XML.Element
        public PMMLDoubleConstant Constant;

        @XML.Element
        public PMMLApplySubtraction Apply;
    }

    public static class PMMLApplyLogit {
        @XML.Attribute
        public final String function = "logit";

        @XML.Element
        public final PMMLFieldRef FieldRef;

        public PMMLApplyLogit(PMMLFieldRef fieldRef) {
            FieldRef = fieldRef;
        }

        public static PMMLApplyLogit from(String fieldName) {
            return new PMMLApplyLogit(new PMMLFieldRef(fieldName));
        }
    }

    public static class PMMLApplySubtraction {
        @XML.Attribute
        final String function = "-";

        @XML.Element
        public PMMLFieldRef FieldRef;

        @XML.Element
        public PMMLDoubleConstant Constant;

        public PMMLApplySubtraction(PMMLFieldRef fieldRef, PMMLDoubleConstant constant) {
            FieldRef = fieldRef;
            Constant = constant;
        }

        /**
         * Computes fieldName minus value: a split on field x at 3.5 yields x - 3.5, which is
         * positive exactly when x exceeds the threshold.
         */
        public static PMMLApplySubtraction from(String fieldName, double value) {
            return new PMMLApplySubtraction(
                    new PMMLFieldRef(fieldName),
                    PMMLDoubleConstant.from(value)
            );
        }
    }
}
