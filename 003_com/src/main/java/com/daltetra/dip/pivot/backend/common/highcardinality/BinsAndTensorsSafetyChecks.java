/*
 * Guards chart computation against oversized results before any tensor is allocated. The per-axis
 * bin limit comes from the request's own maxAllocatedBinsPerAxis when it lies within the instance
 * setting, and from the instance setting otherwise. The tensor byte budget is resolved the same
 * way. Callers can check the configured bin counts on the axes, a single computed bin count, or a
 * full bin vector together with the number of aggregation slots; only the last also estimates
 * tensor memory. Bin overruns raise UnsupportedOperation, while a memory overrun raises the
 * checked MemoryLimitExceededException, which callers must handle separately.
 */
package com.daltetra.dip.pivot.backend.common.highcardinality;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.refine.udaf.UdafControlFunctionRegistry;
import com.google.refine.udaf.UdafUtils;

import java.math.BigInteger;

public class BinsAndTensorsSafetyChecks {

	private static final DKULogger logger = DKULogger.getLogger("dku.pivot.dss");

	/**
	 * Checked exception, unlike the UnsupportedOperation used for bin overruns, so every caller of
	 * the tensor-size check must declare or handle it.
	 */
	public static class MemoryLimitExceededException extends Exception {
		private static final long serialVersionUID = 1L;
		public MemoryLimitExceededException(String message) {
			super(message);
		}
	}

	/**
	 * A request limit can only narrow the instance limit. With an instance limit of 1,000,000, a
	 * request value of 5,000 gives 5,000, while 0, a negative value or 2,000,000 fall back to
	 * 1,000,000. A null request also falls back.
	 */
	private static int getMaxAxisBins(PivotTableAggregatedRequest request) {
		int instanceWideMaxAxisBins = getInstanceWideMaxAxisBins();
		if (request == null) {
			return instanceWideMaxAxisBins;
		}

		if (request.maxAllocatedBinsPerAxis > 0 && request.maxAllocatedBinsPerAxis <= instanceWideMaxAxisBins) {
			return request.maxAllocatedBinsPerAxis;
		} else {
			return instanceWideMaxAxisBins;
		}
	}
	public static int getInstanceWideMaxAxisBins() {
		return DKUApp.getParams().getIntParam("dku.charts.maxBins", 1_000_000);
	}
	
	public static int getInstanceWideMaxStringDictCardinality() {
		return DKUApp.getParams().getIntParam("dku.charts.maxAlphanumColumnCardinality", 1_000_000);
	}	

	public static void failIfTooManyBinsBasedOnExplicitConfiguration(PivotTableAggregatedRequest request, AxisDef[] axes) {
		int usedMaxAxisBins = getMaxAxisBins(request);
		// Only axes that carry numParams are checked, and the first one whose nbBins exceeds the
		// resolved limit aborts with that axis's count in the message.
		for (AxisDef axe : axes) {
			if (axe.numParams == null || axe.numParams.nbBins <= usedMaxAxisBins) {
				continue;
			} else {
				throw new UnsupportedOperation(String.format("The configuration of the chart generated %d bins, which is above the limit of %d bins. Update the chart configuration to generate fewer bins.", axe.numParams.nbBins, usedMaxAxisBins));
			}
		}
	}
	
	public static void failIfTooManyBinsOnSingleAxis(PivotTableAggregatedRequest request, int numBins) {
		int usedMaxAxisBins = getMaxAxisBins(request);
		if (numBins > usedMaxAxisBins) {
			throw new UnsupportedOperation(String.format("The configuration of the chart generated %d bins, which is above the limit of %d bins. Update the chart configuration to generate fewer bins.", numBins, usedMaxAxisBins));
		}
	}

	public static void failIfTensorWouldBeTooLargeOrTooManyBins(PivotTableAggregatedRequest request, int [] numBinsPerAxis, VariablesContext variablesContext) throws MemoryLimitExceededException {
		failIfTensorWouldBeTooLargeOrTooManyBins(request, numBinsPerAxis, getNumbersOfAggregations(request, variablesContext));
	}

	public static void failIfTensorWouldBeTooLargeOrTooManyBins(PivotTableAggregatedRequest request, int [] numBinsPerAxis, long numbersOfAggregations) throws MemoryLimitExceededException {
		long instanceWideMaxTensorBytes = DKUApp.getParams().getLongParam("dku.charts.maxTensorBytes", 200 * 1000 * 1000L);
		// Same narrowing rule as for bins: the request budget is used only when it is positive and
		// not above the instance value.
		long usedMaxTensorBytes = (request.maxTensorBytes > 0 && request.maxTensorBytes <= instanceWideMaxTensorBytes) ? request.maxTensorBytes : instanceWideMaxTensorBytes;
		int usedMaxAxisBins = getMaxAxisBins(request);

		// Estimate is (DataTensor bytes × aggregations + LongDataTensor bytes) × 2, plus 172 bytes
		// per bin on each axis; for bins {10, 20} the per-axis part adds 30 × 172 = 5,160.
		// BigInteger keeps the sum exact however large the bin product grows.
		BigInteger tensorBytes = DataTensor.getUsedBytes(numBinsPerAxis)
				.multiply(BigInteger.valueOf(numbersOfAggregations))
				.add(LongDataTensor.getUsedBytes(numBinsPerAxis))
				.multiply(BigInteger.valueOf(2));
		for (int axe : numBinsPerAxis) {
			tensorBytes = tensorBytes.add(
					BigInteger.valueOf(axe)
					.multiply(BigInteger.valueOf(172))
				);
		}

		// The estimate is logged before either check, so it is recorded even when the call throws.
		logger.infoV("Pre-Tensor-allocation safety check: bins=%s tensorBytes=%s maxTensorBytes=%s maxAxisBins=%s",
				JSON.log(numBinsPerAxis), tensorBytes, usedMaxTensorBytes, usedMaxAxisBins
				);

		// Axes are checked before memory, so an over-limit axis reports UnsupportedOperation
		// rather than the memory exception.
		for (int axe : numBinsPerAxis) {
			if (axe > usedMaxAxisBins) {
				throw new UnsupportedOperation(String.format("The configuration of the chart generated %d bins on one axis, which is above the limit of %d bins. Update the chart configuration to generate fewer bins.", axe, usedMaxAxisBins));
			}
		}
		if (tensorBytes.compareTo(BigInteger.valueOf(usedMaxTensorBytes)) > 0) {
			throw new MemoryLimitExceededException("Chart computation memory limit reached: " + tensorBytes + " > " + usedMaxTensorBytes);
		}
	}

	/**
	 * CUSTOM aggregations are parsed as expressions, after variable expansion when a context is
	 * given, and contribute however many aggregations UdafUtils finds in them. Every other
	 * aggregation counts as 1, and an empty list yields 0.
	 */
	private static long getNumbersOfAggregations(PivotTableAggregatedRequest request, VariablesContext variablesContext) {
		long nbAggregations = 0;
		for (Aggregation aggregation : request.aggregations) {
			if (aggregation.type == AxisDef.Type.CUSTOM) {
				Expression expression = new Expression(
						variablesContext != null ? variablesContext.expand(aggregation.customFunction) : aggregation.customFunction,
						UdafControlFunctionRegistry.getInstance()
				);
				expression.setVariablesContext(variablesContext);
				nbAggregations += UdafUtils.getNumbersOfAggregations(expression.evaluable);
			} else {
				nbAggregations += 1;
			}
		}
		return nbAggregations;
	}
}
