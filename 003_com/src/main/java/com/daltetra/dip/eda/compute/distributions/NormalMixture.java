/*
 * Normal mixture kind: the component count is chosen up front, and the fitted form lists one mean,
 * standard deviation and weight per component.
 */
package com.daltetra.dip.eda.compute.distributions;

import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.List;

public class NormalMixture extends Distribution {

    public static final String TYPE = "normal_mixture";

    public int nbComponents;

    /**
     * Private, so outside code must give a count; this one leaves nbComponents at 0.
     */
    private NormalMixture() {}

    public NormalMixture(int nbComponents) {
        this.nbComponents = nbComponents;
    }

    public static class FittedNormalMixture extends FittedDistribution {
        public List<Component> components;

        public static class Component extends ImmutableValueObject {
            public double mean;
            public double std;
            public double weight;
        }
    }
}
