/*
 * Data holder for a business KPI: its labels, whether it is a percentage or an amount, which
 * direction counts as better, and two optional thresholds that stay null when unset.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class BusinessKPI {

	public String id;
	public String label;
	public String description;

	public enum Type {
		PERCENTAGE,
		AMOUNT;

		/**
		 * Map.of builds an immutable map, so a new Type constant needs its own entry here or its
		 * label lookup returns null.
		 */
		@UIData
		public static final Map<Type,String> labels = Map.of(
				PERCENTAGE, "Percentage",
				AMOUNT, "Amount"
				);
	}

	@UIData
	public static final boolean DEFAULT_HIGHER_IS_BETTER = true;

	public Type type;
	public boolean higherIsBetter = DEFAULT_HIGHER_IS_BETTER;
	@UINullable public @Nullable Double warningThreshold;
	@UINullable public @Nullable Double criticalThreshold;
}
