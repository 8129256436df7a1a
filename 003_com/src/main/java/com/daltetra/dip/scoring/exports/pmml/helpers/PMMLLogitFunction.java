/*
 * Declares a PMML function named logit with one double parameter, value, built entirely from field
 * initializers, so every instance is identical. The nested Apply nodes compute, from the innermost
 * outward, -1 * value, then exp of that, then 1 plus it, and finally 1 divided by the sum. The
 * result is 1 / (1 + exp(-value)). Only the outer definition class is public; the other classes
 * exist to give each step its fixed shape.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants.PMMLDoubleConstant;

public class PMMLLogitFunction {

    public static class PMMLDefineFunctionLogit {
        @XML.Attribute
        public final String name = "logit";
        @XML.Attribute
        public final String optype = "continuous";
        @XML.Attribute
        public final String dataType = "double";

        @XML.Element
        public final PMMLFunctionParameter ParameterField = new PMMLFunctionParameter();

        @XML.Element
        public final PMMLApplyLogitDivide Apply = new PMMLApplyLogitDivide();
    }

    private static class PMMLFunctionParameter {
        @XML.Attribute
        public final String name = "value";
        @XML.Attribute
        public final String optype = "continuous";
        @XML.Attribute
        public final String dataType = "double";
    }

    /**
     * For value 0, exp(0) is 1, so the chain yields 1 / (1 + 1) = 0.5; for value 2 it yields about
     * 0.88.
     */
    private static class PMMLApplyLogitDivide {
        @XML.Attribute
        public final String function = "/";

        @XML.Element
        public final PMMLDoubleConstant Constant = PMMLDoubleConstant.from(1.0);

        @XML.Element
        public final PMMLApplyLogitAdd Apply = new PMMLApplyLogitAdd();
    }

    private static class PMMLApplyLogitAdd {
        @XML.Attribute
        public final String function = "+";

        @XML.Element
        public final PMMLDoubleConstant Constant = PMMLDoubleConstant.from(1.0);

        @XML.Element
        public final PMMLApplyLogitExp Apply = new PMMLApplyLogitExp();
    }

    private static class PMMLApplyLogitExp {
        @XML.Attribute
        public final String function = "exp";

        @XML.Element
        public final PMMLApplyLogitMultiply Apply = new PMMLApplyLogitMultiply();
    }

    private static class PMMLApplyLogitMultiply {
        @XML.Attribute
        public final String function = "*";

        @XML.Element
        public final PMMLDoubleConstant Constant = PMMLDoubleConstant.from(-1.0);

        @XML.Element
        public final PMMLDerivedField.PMMLFieldRef FieldRef = new PMMLDerivedField.PMMLFieldRef("value");
    }

}
