package com.daltetra.dip.mira.alerting.ai;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Structured alert analysis content returned by an AI alert analyzer.
 */
@UIModel
public class AIAlertAnalysis {
	/**
	 * Blank or whitespace-only titles fail validation; recommendation and the facts carry no
	 * constraint here.
	 */
	@NotBlank
	public String title;

	@NotBlank
	public String summary;

	public String recommendation;

	public AIAlertFact headlineFact;
	public List<AIAlertFact> supportingFacts = new ArrayList<>();

	/**
	 * A typed fact rendered by an alert analysis.
	 *
	 * <p>Each fact includes both a polymorphic concrete type and a {@code title}. The title is a
	 * short human-readable label.
	 */
	@UIModel
	@PolyJSON({
			// These type strings are the serialized discriminators, so renaming one breaks reading
			// facts already written with the old name.
			@Mapping(type = "TEXT", value = TextFact.class),
			@Mapping(type = "VALUE", value = ValueFact.class),
			@Mapping(type = "EVOLUTION", value = EvolutionFact.class),
			@Mapping(type = "CHART", value = ChartFact.class)
	})
	public static abstract class AIAlertFact {
		public String title;
		public @Nullable String description;
		public @Nullable String observationPeriod;
		public List<String> sources = new ArrayList<>();
	}

	/** A qualitative fact that only needs a title and an optional description. */
	@UIModel
	public static class TextFact extends AIAlertFact {
	}

	/** A point-in-time measure, such as a risk score or coverage percentage. */
	@UIModel
	public static class ValueFact extends AIAlertFact {
		/**
		 * This is a primitive, so an unset value reads as 0.0 rather than as missing.
		 */
		public double value;
		public @Nullable String unit;
	}

	/**
	 * A before/after comparison for one subject over one observation period.
	 *
	 * <p>{@code previousLabel} and {@code newLabel} are display labels such as "3 days ago" and
	 * "Now"; they are not interpreted as timestamps.
	 */
	@UIModel
	public static class EvolutionFact extends AIAlertFact {
		public String previousLabel;
		public String newLabel;
		/**
		 * Both values are primitives, so an unset value reads as 0.0.
		 */
		public double previousValue;
		public double newValue;
		public @Nullable String unit;
		/**
		 * Semantic quality independent of direction: true when the move is progress,
		 * false when it is degradation; null leaves the arrow direction neutral.
		 */
		public @Nullable Boolean isBetter;
	}

	/**
	 * Supported UI representations for time-series facts.
	 *
	 * <p>Kept separate from the free-form {@link ChartFact#unit}: units are user labels such
	 * as "$" or "events", while this value remains a closed UI switch.
	 */
	@UIModel
	public enum ChartType {
		BARS,
		LINES
	}

	/**
	 * A small time-series chart. Each series contains its samples in the same order as
	 * {@code labels}, which are shared by all series.
	 */
	@UIModel
	public static class ChartFact extends AIAlertFact {
		public ChartType chartType;
		/**
		 * Unlike the units of ValueFact and EvolutionFact, this unit is not marked nullable.
		 */
		public String unit;
		public List<String> labels = new ArrayList<>();
		@Valid
		public List<ChartSeries> series = new ArrayList<>();
	}

	/** One set of values for a {@link ChartFact}, ordered like the chart labels. */
	@UIModel
	public static class ChartSeries {
		public String name;
		/**
		 * These are boxed Doubles, so a sample may be null, unlike the primitive values of the
		 * other facts.
		 */
		public List<Double> values = new ArrayList<>();
	}
}
