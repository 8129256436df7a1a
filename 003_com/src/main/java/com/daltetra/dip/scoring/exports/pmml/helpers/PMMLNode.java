/*
 * A mutable PMML Node element, generic in the type of its score attribute. PMMLTreeGenerator fills
 * these package-private fields directly while it walks a decision tree. A node holds either a True
 * marker or a SimplePredicate, plus optional score data and child nodes.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.scoring.exports.pmml.XML;

import java.util.ArrayList;
import java.util.List;

public class PMMLNode<T> {

    @XML.Attribute
    Long id;
    @XML.Attribute
    T score;
    /**
     * The generator sets only one of True or SimplePredicate on a node: True on the root, the
     * predicate on every other node.
     */
    @XML.Element
    Object True;
    @XML.Element
    PMMLSimplePredicate SimplePredicate;
    /**
     * Starts as an empty list so leaf setters can add to it directly. Node stays null on leaves.
     */
    @XML.Element
    List<PMMLScoreDistribution> ScoreDistribution = new ArrayList<>();

    @XML.Element
    List<PMMLNode<T>> Node;

    public static class PMMLSimplePredicate {
        @XML.Attribute
        final String field;
        @XML.Attribute
        final String operator;
        @XML.Attribute
        final Double value;

        public PMMLSimplePredicate(String field, String operator, Double value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }

    public static class PMMLScoreDistribution {

        @XML.Attribute
        final String value;
        @XML.Attribute
        final double recordCount;
        @XML.Attribute
        final double probability;

        /**
         * className becomes the value attribute, which names the class this entry describes.
         */
        public PMMLScoreDistribution(String className, double recordCount, double probability) {
            this.value = className;
            this.recordCount = recordCount;
            this.probability = probability;
        }
    }
}
