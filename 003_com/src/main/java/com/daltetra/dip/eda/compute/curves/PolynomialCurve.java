/*
 * Polynomial curve kind: the degree is the setting, and the parametrized form holds the
 * coefficient array.
 */
package com.daltetra.dip.eda.compute.curves;

public class PolynomialCurve extends Curve {

	public static final String TYPE = "polynomial";
    public int degree;

    private PolynomialCurve() {}

    public PolynomialCurve(int degree) {
        this.degree = degree;
    }

    public static class ParametrizedPolynomialCurve  extends ParametrizedCurve {
        public double[] coefs;
	}
}
