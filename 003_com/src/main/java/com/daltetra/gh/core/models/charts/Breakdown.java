/*
 * Models chart breakdowns as JSON-polymorphic trees, where each subtype is picked by its "type"
 * string in the @PolyJSON mappings. An aggregated breakdown holds a list of dimensions and a list
 * of measures. Traversal uses the visitor pattern: the breakdown's accept walks its dimensions,
 * then its measures, then reports itself. The same breakdownId is passed down at each step so the
 * visitor can tell which breakdown each part belongs to. Field-based measures carry the
 * projectionId they read; count and custom measures do not.
 */
package com.daltetra.gh.core.models.charts;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IBreakdownVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({@Mapping(value = Breakdown.AggregatedBreakdown.class, type = "aggregated")})
public abstract class Breakdown {

	// The id is supplied by the caller rather than stored on the breakdown; in
	// ArtifactSearchSettings it is the map key the breakdown sits under.
	public abstract void accept(IBreakdownVisitor breakdownVisitor, String breakdownId);

	public static class AggregatedBreakdown extends Breakdown {
		public static final String TYPE = "aggregated";

		public List<Dimension> dimensions = new ArrayList<>();

		public boolean isArray;

		public List<AggregationMeasure> measures = new ArrayList<>();

		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			// Children are visited before the breakdown itself, so when visit(breakdownId, this)
			// runs the visitor has already seen every dimension and measure; empty lists go
			// straight to the final visit.
			dimensions.forEach(dimension -> dimension.accept(breakdownVisitor, breakdownId));
			measures.forEach(measure -> measure.accept(breakdownVisitor, breakdownId));
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	public static class Dimension {
		public String projectionId;

		/**
		 * Nullable, so a dimension may carry no transform function at all.
		 */
		public @Nullable String transformFunction;

		/**
		 * A dimension holds no link back to its breakdown, so the enclosing breakdown's id is
		 * forwarded with it.
		 */
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}

	}

	// Maps each "type" JSON value to a concrete measure class; the TYPE constants in the
	// subclasses repeat these literals.
	@PolyJSON({
		@Mapping(value = CountAggregationMeasure.class, type = "aggregation-count"),
		@Mapping(value = SumAggregationMeasure.class, type = "aggregation-sum"),
		@Mapping(value = AvgAggregationMeasure.class, type = "aggregation-avg"),
		@Mapping(value = MinAggregationMeasure.class, type = "aggregation-min"),
		@Mapping(value = MaxAggregationMeasure.class, type = "aggregation-max"),
		@Mapping(value = MedianAggregationMeasure.class, type = "aggregation-median"),
		@Mapping(value = SumOfSqAggregationMeasure.class, type = "aggregation-sumOfSq"),
		@Mapping(value = StdAggregationMeasure.class, type = "aggregation-std"),
		@Mapping(value = CustomAggregationMeasure.class, type = "aggregation-custom")
	})
	public static abstract class AggregationMeasure {
		public String id;

		// Each concrete subclass repeats the same one-line body because the visit overload is
		// chosen at compile time from the static type of this; a shared body here would not reach
		// the subclass-specific overload.
		public abstract void accept(IBreakdownVisitor breakdownVisitor, String breakdownId);
	}

	// Unlike the field-based measures below, it carries no projectionId, only the inherited id.
	public static class CountAggregationMeasure extends AggregationMeasure {
		public static final String TYPE = "aggregation-count";

		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	// Shared base for the measures that read one projection; projectionId identifies which.
	public static abstract class FieldAggregationMeasure extends AggregationMeasure {
		public String projectionId;
	}

	public static class SumAggregationMeasure extends FieldAggregationMeasure {
		public static final String TYPE = "aggregation-sum";
		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	public static class AvgAggregationMeasure extends FieldAggregationMeasure {
		public static final String TYPE = "aggregation-avg";
		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	public static class MinAggregationMeasure extends FieldAggregationMeasure {
		public static final String TYPE = "aggregation-min";
		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	public static class MaxAggregationMeasure extends FieldAggregationMeasure {
		public static final String TYPE = "aggregation-max";
		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	public static class MedianAggregationMeasure extends FieldAggregationMeasure {
		public static final String TYPE = "aggregation-median";
		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	public static class SumOfSqAggregationMeasure extends FieldAggregationMeasure {
		public static final String TYPE = "aggregation-sumOfSq";
		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	public static class StdAggregationMeasure extends FieldAggregationMeasure {
		public static final String TYPE = "aggregation-std";
		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}

	// Extends AggregationMeasure directly, so it carries no projectionId, only a customFunction
	// string besides the inherited id.
	public static class CustomAggregationMeasure extends AggregationMeasure {
		public static final String TYPE = "aggregation-custom";

		public String customFunction;

		@Override
		public void accept(IBreakdownVisitor breakdownVisitor, String breakdownId) {
			breakdownVisitor.visit(breakdownId, this);
		}
	}
}
