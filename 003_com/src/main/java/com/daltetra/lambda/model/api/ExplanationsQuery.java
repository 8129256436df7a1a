/*
 * Carries a request's explanation options: an on/off flag, the method and two count settings.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.analysis.ml.prediction.flow.IndividualExplanationParams;

public class ExplanationsQuery {
	public Boolean enabled;
	public IndividualExplanationParams.ExplanationsMethod method;
	
	public Integer nExplanations;
	public Integer nMonteCarloSteps;
}
