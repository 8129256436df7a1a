/*
 * Declares the one-variable distribution families as two parallel hierarchies: Distribution
 * subclasses name a family to fit, with any settings it needs, and FittedDistribution subclasses
 * hold the fitted values. Both annotations map the same eleven type strings, each matching the
 * TYPE constant of its class, so a family and its fitted form share one string.
 */
package com.daltetra.dip.eda.compute.distributions;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Adding a family needs a mapping here, a matching one in the fitted list below, and a TYPE
 * constant with the same string.
 */
@PolyJSON({
        @Mapping(value = Normal.class, type="normal"),
        @Mapping(value = NormalMixture.class, type="normal_mixture"),
        @Mapping(value = Triangular.class, type="triangular"),
        @Mapping(value = Exponential.class, type="exponential"),
        @Mapping(value = LogNormal.class, type="lognormal"),
        @Mapping(value = Weibull.class, type="weibull"),
        @Mapping(value = Poisson.class, type="poisson"),
        @Mapping(value = Binomial.class, type="binomial"),
        @Mapping(value = Beta.class, type="beta"),
        @Mapping(value = Laplace.class, type="laplace"),
        @Mapping(value = Pareto.class, type="pareto")
})
@UIModel
public abstract class Distribution extends ImmutableValueObject {

	// Each fitted class is nested in the family class that has the same string in the list above.
	@PolyJSON({
        @Mapping(value = Normal.FittedNormal.class, type="normal"),
        @Mapping(value = NormalMixture.FittedNormalMixture.class, type="normal_mixture"),
        @Mapping(value = Exponential.FittedExponential.class, type="exponential"),
        @Mapping(value = LogNormal.FittedLogNormal.class, type="lognormal"),
        @Mapping(value = Weibull.FittedWeibull.class, type="weibull"),
        @Mapping(value = Triangular.FittedTriangular.class, type="triangular"),
        @Mapping(value = Beta.FittedBeta.class, type="beta"),
        @Mapping(value = Binomial.FittedBinomial.class, type="binomial"),
        @Mapping(value = Poisson.FittedPoisson.class, type="poisson"),
        @Mapping(value = Laplace.FittedLaplace.class, type="laplace"),
        @Mapping(value = Pareto.FittedPareto.class, type="pareto")
	})
	@UIModel
	public static abstract class FittedDistribution extends ImmutableValueObject {
		
	}
}
