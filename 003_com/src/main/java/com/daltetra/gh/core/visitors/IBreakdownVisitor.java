/*
 * Visitor callbacks for a chart breakdown, its dimensions and each aggregation measure kind. All
 * are no-op defaults that take the root id next to the node. Implementers override only the
 * measures they process.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.charts.Breakdown;

public interface IBreakdownVisitor {
    // General
    default void visit(String rootId, Breakdown breakdown) {}
    default void visit(String rootId, Breakdown.Dimension dimension) {}

    // Aggregation measures
    default void visit(String rootId, Breakdown.CountAggregationMeasure aggregation) {}
    /**
     * Each built-in measure has a dedicated overload, so a new measure kind needs a new method
     * here before visitors can tell it apart.
     */
    default void visit(String rootId, Breakdown.SumAggregationMeasure aggregation) {}
    default void visit(String rootId, Breakdown.AvgAggregationMeasure aggregation) {}
    default void visit(String rootId, Breakdown.MinAggregationMeasure aggregation) {}
    default void visit(String rootId, Breakdown.MaxAggregationMeasure aggregation) {}
    default void visit(String rootId, Breakdown.MedianAggregationMeasure aggregation) {}
    default void visit(String rootId, Breakdown.SumOfSqAggregationMeasure aggregation) {}
    default void visit(String rootId, Breakdown.StdAggregationMeasure aggregation) {}

    // Custom aggregations
    default void visit(String rootId, Breakdown.CustomAggregationMeasure aggregation) {}
}
