/*
 * Checks geographic matches by parsing both values as geo points and measuring the distance
 * between them in kilometres. Inputs are valid only when both values parse. A NaN distance becomes
 * -1, and the normalisation factor is a constant circumference in km.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.data.geo.GeoPointUtils;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.shaker.processors.geo.GeoDistanceProcessor;
import com.daltetra.dip.shaker.types.GeoPoint;

public class GeoMatcher extends Matcher {
	/**
	 * KDSelectionExecutor also reads this value to turn a km threshold into degrees, e.g. 111.2 /
	 * 6371 * 180/π ≈ 1 degree.
	 */
	public static final int EARTH_RADIUS_KM = 6371;

	public GeoMatcher(double threshold, Integer relativeTo, boolean debugMode) {
		super(threshold, relativeTo, debugMode);
	}

	@Override
	protected boolean isValidInputs(String s1, String s2) {
		GeoPoint.Coords c1 = GeoPoint.convert(s1);
		GeoPoint.Coords c2 = GeoPoint.convert(s2);
		return c1 != null && c2 != null;
	}

	@Override
	public double computeDistance(String s1, String s2) {
		// Both values are parsed again here, because isValidInputs keeps no parsed result.
		GeoPoint.Coords c1 = GeoPoint.convert(s1);
		GeoPoint.Coords c2 = GeoPoint.convert(s2);
		double result = GeoPointUtils.computeDistance(c1, c2, GeoDistanceProcessor.DistanceUnit.KILOMETERS);
		return Double.isNaN(result) ? -1.0 : result;
	}

	@Override
	protected double computeNormalisationFactor(String s1, String s2) {
		return 40030.173592041145; // earth perimeter
	}

	@Override
	protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
		return FuzzyJoinRecipePayloadParams.DistanceType.GEO;
	}
}
