/*
 * Holds the attributes of a PMML DerivedField (name, displayName, optype, dataType). Nested
 * subclasses preset them for continuous, categorical and subtracted fields. A subtracted field
 * also carries an Apply element. Two small holders reference an existing field by name, and
 * getTransformedName builds a prefixed field name.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.scoring.exports.pmml.XML;

public class PMMLDerivedField {
    @XML.Attribute
    public String name;
    @XML.Attribute
    public String displayName;
    @XML.Attribute
    public String optype;
    @XML.Attribute
    public String dataType;

    public static class NumericalDerivedField extends PMMLDerivedField {
        public NumericalDerivedField(String name) {
            this.name = name;
            this.displayName = name;
            this.optype = "continuous";
            this.dataType = "double";
        }

        /**
         * castToFloat only switches dataType between "float" and "double". Passing false gives the
         * same result as the one-argument constructor.
         */
        public NumericalDerivedField(String name, boolean castToFloat) {
            this.name = name;
            this.displayName = name;
            this.optype = "continuous";
            if (castToFloat) {
                this.dataType = "float";
            } else {
                this.dataType = "double";
            }
        }

    }


    public static class SubtractedDerivedField extends PMMLDerivedField {
        @XML.Element
        public PMMLThresholdFunctions.PMMLApplySubtraction Apply;

        /**
         * Unlike the sibling subclasses, dataType comes from the caller here, while optype is
         * still fixed to "continuous".
         */
        public SubtractedDerivedField(String name, PMMLThresholdFunctions.PMMLApplySubtraction apply, String dataType) {
            this.name = name;
            this.dataType = dataType;
            this.displayName = name;
            this.optype = "continuous";
            this.Apply = apply;
        }
    }

    /**
     * The prefix is simply concatenated, so "age" becomes "transformed:age" and a null name
     * becomes "transformed:null".
     */
    public static String getTransformedName(String name) {
        return "transformed:" + name;
    }

    public static class CategoricalDerivedField extends PMMLDerivedField {
        public CategoricalDerivedField(String name){
            this.name=name;
            this.displayName = name;
            this.optype = "categorical";
            this.dataType = "string";
        }
    }

    /**
     * Carries only the name of the referenced field, which is written as its single attribute.
     */
    public static class PMMLFieldRef {

        @XML.Attribute
        public String field;

        public PMMLFieldRef(String field) {
            this.field = field;
        }
    }

    /**
     * Has no constructor, so field and mapMissingTo both start null and must be assigned directly
     * before use.
     */
    public static class PMMLFieldRefWithMapMissingTo {

        @XML.Attribute
        public String field;

        @XML.Attribute
        public String mapMissingTo;

    }

}
