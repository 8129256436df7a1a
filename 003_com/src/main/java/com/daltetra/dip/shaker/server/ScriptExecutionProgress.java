/*
 * Records each script step's name, input and output row counts, and elapsed time. Callers pair
 * beginningOfStep with endOfStep, which appends the finished step to previousSteps. Restored steps
 * are appended with zero counts and zero time.
 */
package com.daltetra.dip.shaker.server;

import java.util.ArrayList;
import java.util.List;

public class ScriptExecutionProgress {
	
	static class StepProgress {
		String name;
		boolean restored;
		int inRows;
		int outRows;
		long timeMS;
	}
	
	List<StepProgress> previousSteps = new ArrayList<>();
	
	StepProgress currentStep;
	int remainingSteps;
	long currentStepStartTime;
	int currentStepProcessedIn;
	int currentStepGeneratedOut;
	
	long typeInferenceTime;
	int typeInferenceProcessedRows;
	
	public void beginningOfStep(String name, int inRows) {
		currentStep = new StepProgress();
		currentStep.name = name;
		currentStep.inRows = inRows;
		currentStepStartTime= System.currentTimeMillis();
	}

	/**
	 * This needs a prior beginningOfStep call; otherwise currentStep is null.
	 */
	public void endOfStep(int outRows) {
		currentStep.outRows = outRows;
		currentStep.timeMS = System.currentTimeMillis() - currentStepStartTime;
		previousSteps.add(currentStep);
	}
	
	public void addRestoredStep(String name) {
		StepProgress sp = new StepProgress();
		sp.name = name;
		sp.restored = true;
		previousSteps.add(sp);
	}

	public void endOfScript() {
		currentStepStartTime = 0;
	}
}
