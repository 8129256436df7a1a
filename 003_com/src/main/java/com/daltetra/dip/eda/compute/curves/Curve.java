/*
 * Declares the curve model families as two parallel hierarchies: Curve subclasses name which kind
 * of curve to use, and ParametrizedCurve subclasses hold a result's values. Each hierarchy maps
 * the type strings "polynomial" and "isotonic" to its subclasses.
 */
package com.daltetra.dip.eda.compute.curves;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

@PolyJSON({
        @Mapping(value = PolynomialCurve.class, type="polynomial"),
        @Mapping(value = IsotonicCurve.class, type="isotonic")
})
@UIModel
public abstract class Curve extends ImmutableValueObject {

	@PolyJSON({
		@Mapping(value = PolynomialCurve.ParametrizedPolynomialCurve.class, type ="polynomial"),
		@Mapping(value = IsotonicCurve.ParametrizedIsotonicCurve.class, type ="isotonic")
	})
	@UIModel
	public static abstract class ParametrizedCurve extends ImmutableValueObject {
		
	}
}
