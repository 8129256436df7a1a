/*
 * Holds the settings for how a prediction model is scored: the built-in or custom metric to rank
 * by, class averaging, threshold optimization, cost-matrix weights, lift and uplift points, and
 * causal weighting. Each EvaluationMetric constant carries an optimal-value criterion, which
 * isLowerIsBetter turns into a boolean. Custom metrics live in a list that may be null. The
 * getters turn null into empty collections, and getCustomEvaluationMetric looks up
 * customEvaluationMetricName in that list.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.core.ModelCustomEvaluationMetric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class MetricParams {

	public enum OptimalValueCriteria {
		LOWER_IS_BETTER,
		GREATER_IS_BETTER,
		UNDEFINED
	}
	public enum EvaluationMetric {
		ACCURACY,
		RECALL,
		PRECISION,
		F1,
		COST_MATRIX,
		CUMULATIVE_LIFT,
		LOG_LOSS(OptimalValueCriteria.LOWER_IS_BETTER),
		ROC_AUC,
		CALIBRATION_LOSS(OptimalValueCriteria.LOWER_IS_BETTER),
		AVERAGE_PRECISION,

		EVS,
		// w classic errors
		MAPE(OptimalValueCriteria.LOWER_IS_BETTER),
		MAE(OptimalValueCriteria.LOWER_IS_BETTER),
		MSE(OptimalValueCriteria.LOWER_IS_BETTER),
		RMSE(OptimalValueCriteria.LOWER_IS_BETTER),
		RMSLE(OptimalValueCriteria.LOWER_IS_BETTER),
		R2,

		// w forecasting errors
		MASE(OptimalValueCriteria.LOWER_IS_BETTER),
		MEAN_ABSOLUTE_QUANTILE_LOSS(OptimalValueCriteria.LOWER_IS_BETTER),
		MEAN_WEIGHTED_QUANTILE_LOSS(OptimalValueCriteria.LOWER_IS_BETTER),
		MSIS(OptimalValueCriteria.LOWER_IS_BETTER),
		ND(OptimalValueCriteria.LOWER_IS_BETTER),
		SMAPE(OptimalValueCriteria.LOWER_IS_BETTER),

		// uplift
		AUUC,
		QINI,
		NET_UPLIFT,

		//Custom
		CUSTOM;

		/**
		 * Holds the three-way criterion, not a boolean; isLowerIsBetter is what reads it.
		 */
		private final OptimalValueCriteria isLowerIsBetter;

		EvaluationMetric(OptimalValueCriteria isLowerIsBetter) {
			this.isLowerIsBetter = isLowerIsBetter;
		}

		/**
		 * Constants declared without an argument, such as ACCURACY or AUUC, get GREATER_IS_BETTER.
		 */
		EvaluationMetric() {
			this.isLowerIsBetter = OptimalValueCriteria.GREATER_IS_BETTER;
		}

		/**
		 * True only for LOWER_IS_BETTER, so UNDEFINED reads the same as GREATER_IS_BETTER: MAE
		 * gives true and ACCURACY gives false.
		 */
		public boolean isLowerIsBetter() {
			return isLowerIsBetter == OptimalValueCriteria.LOWER_IS_BETTER;
		}
	}

	/**
	 * Can become null through the second constructor, so every getter below checks for null before
	 * using it.
	 */
	private List<ModelCustomEvaluationMetric> customMetrics = new ArrayList<>();
	public EvaluationMetric evaluationMetric;

	public MetricParams() {
	}

	public MetricParams(List<ModelCustomEvaluationMetric> customMetrics) {
		this.customMetrics = customMetrics;
	}

	/**
	 * Returns the stored list itself, so a caller's changes reach this object; when the field is
	 * null, a fresh empty list is returned and changes to it are lost.
	 */
	public List<ModelCustomEvaluationMetric> getCustomMetrics() {
		if (customMetrics != null) {
			return customMetrics;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Collecting into a set drops duplicate names: two metrics both named "m" give {"m"}.
	 */
	public Set<String> getCustomMetricNames() {
		if (customMetrics != null) {
			return customMetrics.stream().map(x -> x.name).collect(Collectors.toSet());
		} else {
			return new HashSet<>();
		}
	}

	/**
	 * Goes through the null-safe getter and takes the first metric whose name equals the argument;
	 * with no match it throws NoSuchElementException instead of returning null.
	 */
	public ModelCustomEvaluationMetric getCustomMetric(String name) {
		Optional<ModelCustomEvaluationMetric> customMetricOpt = getCustomMetrics().stream().filter(m -> m.name.equals(name)).findFirst();
		if (customMetricOpt.isPresent()) {
			return customMetricOpt.get();
		} else {
			throw new NoSuchElementException("Custom metric " + name + " not found");
		}
	}

	/**
	 * If customEvaluationMetricName is null or not in the list, no name equals it and the lookup
	 * throws NoSuchElementException.
	 */
	public ModelCustomEvaluationMetric getCustomEvaluationMetric() {
		return getCustomMetric(customEvaluationMetricName);
	}

	public static enum ClassAveragingMethod {
		WEIGHTED, MACRO
	}
	public ClassAveragingMethod classAveragingMethod = ClassAveragingMethod.MACRO;
	public String customEvaluationMetricName;
	public ThresholdOptimizationMetric thresholdOptimizationMetric;

	public static enum ThresholdOptimizationMetric {
		ACCURACY,
		F1,
		COST_MATRIX
	};

	/**
	 * The default weights score a true positive at 1, a false positive at -0.3 and both kinds of
	 * negative at 0.
	 */
	public static class CostMatrixWeights {
		public CostMatrixWeights() {}
		public double tpGain = 1;
		public double tnGain = 0;
		public double fpGain = -0.3;
		public double fnGain = 0;
	}
	public CostMatrixWeights costMatrixWeights = new CostMatrixWeights();

	public double liftPoint = 0.4;
	public double netUpliftPoint = 0.5;

	public enum CausalWeighting {
		NO_WEIGHTING,
		INVERSE_PROPENSITY
	}

	public CausalWeighting causalWeighting = CausalWeighting.NO_WEIGHTING;
}
