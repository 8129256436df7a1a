/*
 * Role names used to look up recipe inputs and outputs by role, for example the evaluation store
 * output role checked in the evaluation recipe status.
 */
package com.daltetra.dip.analysis.ml;

public class MLConstants {
	public static final String ROLE_TEST = "test";
	public static final String ROLE_MODEL = "model";
	public static final String ROLE_DATA = "data";
	public static final String ROLE_REFERENCEDATA = "referenceData";
	public static final String ROLE_METRICS = "metrics";
	public static final String ROLE_EVALUATIONSTORE = "evaluationStore";
	public static final String ROLE_REFERENCE = "reference";
}
