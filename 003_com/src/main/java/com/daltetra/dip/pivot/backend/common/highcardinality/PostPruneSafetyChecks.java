/*
 * Enforces post-prune drawing limits on a pivot tensor request. The counts come either from the
 * axis labels of a computed response or, before that, from estimates based on computed binning
 * modes and axis configuration. Each limit multiplies per-axis element counts over its listed axes
 * and aborts with SecurityAbortedException, using the limit's own template when one is set. The
 * two public entry points differ only in which source they pass to the shared check.
 */
package com.daltetra.dip.pivot.backend.common.highcardinality;

import com.daltetra.dip.pivot.backend.common.automaticbin.ComputedBinningModes;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.SecurityAbortedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.Optional;
import java.util.stream.IntStream;

public class PostPruneSafetyChecks {
	public static void checkSimple(int actual, int max) throws SecurityAbortedException {
		if (actual > max) {
			throw new SecurityAbortedException("Would need to draw %d objects, limit: %d", actual, max);
		}
	}
	public static void checkTensorResponse(PivotTableTensorRequest request, PivotTableTensorResponse response) throws SecurityAbortedException {
		postPruneLimitCheck(request, response, null);
	}
	public static void checkComputedBinningModes(PivotTableTensorRequest request, final ComputedBinningModes computedBinningModes) throws SecurityAbortedException {
		postPruneLimitCheck(request, null, computedBinningModes);
	}

	/**
	 * Example of an aggregation check, where no axesToCheck is given: label counts of 10 and 5
	 * with 3 aggregations give 10 × 3 × 5 = 150, which fails a limit of 100.
	 */
	private static void postPruneLimitCheck(PivotTableTensorRequest request, PivotTableTensorResponse response, ComputedBinningModes computedBinningModes) {
		logger.info(String.format("Checking post-prune limits %s against %s", JSON.log(request.postPruneLimits), response == null?"computed binning modes":"tensor response"));
		for(final PivotTableAggregatedRequest.PostPruneLimit ppl : request.postPruneLimits) {
			int[] axesToCheck = ppl.axesToCheck;
			// A limit without explicit axes spans every axis and also counts each aggregation as a
			// separate drawable element.
			final boolean isAggregationCheck = axesToCheck == null;
			if (isAggregationCheck) {
				axesToCheck = IntStream.range(0, request.axes.length).toArray();
			}
			long numElems = 1;
			for(int axisIdx: axesToCheck) {
				int elementCountForAxis;
				if (response == null) {
					// These returns leave the whole method, so when estimated counts are
					// unavailable no remaining limit is checked either.
					if (computedBinningModes == null) {
						logger.infoV("Could not compute elementCountForAxis, skipping check");
						return;
					}
					if(computedBinningModes.isEmpty()) {
						return;
					}
					elementCountForAxis = getElementCountForAxisForComputedBinningModes(request.axes[axisIdx], computedBinningModes, axisIdx);
				} else {
					elementCountForAxis = response.axisLabels[axisIdx].size();
				}
				logger.infoV("Count of drawable elements for axis named '%s' with index %s: %s", request.axes[axisIdx].column, axisIdx, elementCountForAxis);
				// The aggregation count is folded in only on axis 0, so it multiplies the product
				// exactly once.
				if(isAggregationCheck && axisIdx == 0) {
					elementCountForAxis = elementCountForAxis * request.aggregations.size();
				}
				numElems *= elementCountForAxis;
			}
			if (numElems > ppl.limit) {
				if (ppl.template != null) {
					throw new SecurityAbortedException(ppl.template, numElems, ppl.limit);
				} else {
					throw new SecurityAbortedException("Would need to draw %d objects, limit: %d", numElems, ppl.limit);
				}
			}
		}
	}

	/**
	 * Estimates the number of elements drawn on an axis from its configuration and computed binning mode.
	 * Falls back to 1 when the count cannot be derived.
	 */
	public static int getElementCountForAxisForComputedBinningModes(final AxisDef axisDef, ComputedBinningModes computedBinningModes, int axisIndex) {
		// Precedence is a computed automatic mode first, then fixed-number numerical binning, then
		// an alphanumeric maxValues prune. Numerical axes must carry numParams, since their mode
		// is read here.
		final Optional<ComputedBinningModes.AxisComputedBinningMode> axisComputedBinningMode = computedBinningModes.getSafe(axisIndex);
		boolean isAutomaticAxis = axisComputedBinningMode.isPresent();
		if (isAutomaticAxis) {
			return axisComputedBinningMode.get().getNumberOfBin();
		}
		boolean isFixedBinNumericalAxis = AxisDef.Type.NUMERICAL.equals(axisDef.type) && NumericalAxisParams.BinningMode.FIXED_NB.equals(axisDef.numParams.mode);
		if (isFixedBinNumericalAxis) {
			return axisDef.numParams.nbBins;
		}
		boolean isAlphanumWithMaxValues = AxisDef.Type.ALPHANUM.equals(axisDef.type) && axisDef.sortPrune.isMaxValuesDefined();
		if (isAlphanumWithMaxValues) {
			return (int)axisDef.sortPrune.maxValues;
		}

		// Returning 1 leaves the product in postPruneLimitCheck unchanged, so an axis of unknown
		// size does not count against the limit.
		logger.infoV("Could not compute count of element for configuration of axis %s with index %s", axisDef.column, axisIndex);
		return 1;
	}

	private static DKULogger logger =DKULogger.getLogger("dku.pivot.dss");
}
