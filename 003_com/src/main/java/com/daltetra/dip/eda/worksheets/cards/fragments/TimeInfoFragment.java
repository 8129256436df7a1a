/*
 * Builds the computation plan and the result model for the time range of one column.
 * getComputationPlan bundles a min-time and a max-time computation, plus a time-step match when
 * asked, into a multi-computation. build() reads them back by position 0, 1 and 2, so the two
 * methods must keep the same order. Each field is filled only when its sub-result is fully
 * available and stays null otherwise. An unavailable overall result yields an empty fragment.
 */
package com.daltetra.dip.eda.worksheets.cards.fragments;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.MatchTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.MaxTime;
import com.daltetra.dip.eda.compute.computations.univariate.MinTime;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class TimeInfoFragment extends ImmutableValueObject {
	/**
	 * When detectTimeStep is false the plan holds only two sub-computations, and build notices
	 * this from the result size.
	 */
	public static Computation getComputationPlan(String column, boolean detectTimeStep) {
		List<Computation> computations = new ArrayList<>();
		computations.add(new MinTime(column));
		computations.add(new MaxTime(column));
		if (detectTimeStep) {
			computations.add(new MatchTimeStep(column));
		}
		return new MultiComputation(computations);
	}
	
	public static class StepInfo extends ImmutableValueObject {
		public List<MatchTimeStep.MatchTimeStepResult.Step> steps;
		public int nSteps;
	}
	
	/**
	 * Example: a plan built with detectTimeStep false gives a multi-result of size 2, so min and
	 * max may be set and stepInfo stays null.
	 */
	public static TimeInfoFragment build(ComputationResult result) {
		TimeInfoFragment timeInfo = new TimeInfoFragment();
		if (!result.isAvailable()) {
			return timeInfo;
		} else {
			MultiComputation.MultiComputationResult multiResult = result.asMulti();
			
			ComputationResult result0 = multiResult.get(0);
			if (result0.isFullyAvailable()) {
				MinTime.MinTimeResult minTimeResult = result0.as(MinTime.MinTimeResult.class);
				timeInfo.min = minTimeResult.timestamp;
			}
			
			ComputationResult result1 = multiResult.get(1);
			if (result1.isFullyAvailable()) {
				MaxTime.MaxTimeResult maxTimeResult = result1.as(MaxTime.MaxTimeResult.class);
				timeInfo.max = maxTimeResult.timestamp;
			}
			
			// A size below three means the plan had no step detection, so there is no third result
			// to read.
			if (multiResult.size() < 3) {
				return timeInfo;
			}
			
			ComputationResult result2 = multiResult.get(2);
			if (result2.isFullyAvailable()) {
				MatchTimeStep.MatchTimeStepResult matchTimeStepResult = result2.as(MatchTimeStep.MatchTimeStepResult.class);
				StepInfo stepInfo = new StepInfo();
				stepInfo.steps = matchTimeStepResult.steps;
				stepInfo.nSteps = matchTimeStepResult.nSteps;
				timeInfo.stepInfo = stepInfo;
			}
			return timeInfo;		
		}
	}
	
	/**
	 * Each of these stays null when its matching sub-result was not fully available.
	 */
	public @Nullable String min;
	public @Nullable String max;
	public @Nullable StepInfo stepInfo;
}
