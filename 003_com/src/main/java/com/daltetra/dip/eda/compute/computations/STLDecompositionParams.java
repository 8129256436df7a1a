/*
 * Holds the settings for an STL time-series decomposition as a value object: window sizes,
 * decomposition type, robustness, per-component degree modes and jump steps.
 */
package com.daltetra.dip.eda.compute.computations;

import com.daltetra.dip.eda.compute.computations.timeseries.STLDecomposition;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class STLDecompositionParams extends ImmutableValueObject {
	public int seasonal;
	/**
	 * period, trend and lowPass may be null, unlike seasonal and the three jump fields, which are
	 * primitives and so always hold a number.
	 */
	public @Nullable Integer period;
	public @Nullable Integer trend;
	public @Nullable Integer lowPass;
	public STLDecomposition.DecompositionType decompositionType;
	public boolean robust;
	public STLDecomposition.DegreeMode seasonalDeg;
	public STLDecomposition.DegreeMode trendDeg;
	public STLDecomposition.DegreeMode lowPassDeg;
	public int seasonalJump;
	public int trendJump;
	public int lowPassJump;
	/**
	 * The constructor does not set this field, so it stays false unless it is assigned directly or
	 * filled in by deserialization.
	 */
	public boolean showSummary = false;

	/**
	 * Assigns each field from its argument as given, with no range or null checks.
	 */
	public STLDecompositionParams(int seasonal, @Nullable Integer period, @Nullable Integer trend, @Nullable Integer lowPass, STLDecomposition.DecompositionType decompositionType,
			boolean robust, STLDecomposition.DegreeMode seasonalDeg, STLDecomposition.DegreeMode trendDeg, STLDecomposition.DegreeMode lowPassDeg, int seasonalJump, int trendJump, int lowPassJump) {
		this.seasonal = seasonal;
		this.period = period;
		this.trend = trend;
		this.lowPass = lowPass;
		this.decompositionType = decompositionType;
		this.robust = robust;
		this.seasonalDeg = seasonalDeg;
		this.trendDeg = trendDeg;
		this.lowPassDeg = lowPassDeg;
		this.seasonalJump = seasonalJump;
		this.trendJump = trendJump;
		this.lowPassJump = lowPassJump;
	}

	private STLDecompositionParams() {
		// for JSON serialization
	}
}
