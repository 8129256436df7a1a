/*
 * Isotonic curve kind; neither class here carries any fields.
 */
package com.daltetra.dip.eda.compute.curves;

public class IsotonicCurve extends Curve {

	public static final String TYPE = "isotonic";
	
	public static class ParametrizedIsotonicCurve extends ParametrizedCurve {
		
	}
}
