/*
 * Wraps double and string values in small holder objects for the XML-annotated PMML export. A
 * tag-content holder carries the raw value, and a typed constant pairs that holder with a fixed
 * dataType field marked as an XML attribute.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.scoring.exports.pmml.XML;

public class PMMLConstants {
    /*
    Default constants for the content
     */
    public static class PMMLDoubleTagContent {
        public final double value;

        public PMMLDoubleTagContent(double value) {
            this.value = value;
        }
    }

    public static class PMMLStringTagContent {
        public final String value;

        public PMMLStringTagContent(String value) {
            this.value = value;
        }
    }

    /*
    Constants styled with types for the DeriveFields / DataDictionary
     */
    public static class PMMLDoubleConstant {
        /**
         * The field is final and set inline, so every double constant carries the type "double"
         * whatever value it holds.
         */
        @XML.Attribute
        final String dataType = "double";

        public PMMLDoubleConstant(PMMLDoubleTagContent value) {
            this.value = value;
        }

        public final PMMLDoubleTagContent value;

        /**
         * Builds the holder and the constant in one call; for example, from(2.5) gives a constant
         * whose value.value is 2.5.
         */
        public static PMMLDoubleConstant from(double value) {
            return new PMMLDoubleConstant(new PMMLDoubleTagContent(value));
        }
    }

    public static class PMMLStringConstant {
        @XML.Attribute
        final String dataType = "string";

        public PMMLStringConstant(PMMLStringTagContent value) {
            this.value = value;
        }

        public final PMMLStringTagContent value;

        public PMMLStringConstant from(String value) {
            return new PMMLStringConstant(new PMMLStringTagContent(value));
        }
    }
}
