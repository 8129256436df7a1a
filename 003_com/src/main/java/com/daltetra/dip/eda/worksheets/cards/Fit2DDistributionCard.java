/*
 * Builds a bivariate card that fits a chosen two-dimensional distribution to an x and a y column
 * on an xResolution by yResolution grid. compileNoSplitNoFilter returns an anonymous compiled
 * card. That card creates the Fit2DDistribution plan from this card's fields and wraps the fully
 * available result unchanged. The anonymous class reads the fields through the enclosing instance
 * each time it is called, so it sees any field changes made after compiling.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.bivariate.Fit2DDistribution;
import com.daltetra.dip.eda.compute.distributions.Distribution2D;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.models.Variable;

public class Fit2DDistributionCard extends BivariateCard {
    public final static String TYPE = "fit_2d_distribution";

    /**
     * Both resolutions go unchanged into the computation, and nothing here checks that they are
     * positive.
     */
    public int xResolution;
    public int yResolution;
    public Distribution2D distribution;

    private Fit2DDistributionCard() {
        // used by json deserializer
    }

    /**
     * The inherited column fields are assigned directly instead of through a superclass
     * constructor.
     */
    public Fit2DDistributionCard(Variable xColumn, Variable yColumn, int xResolution, int yResolution, Distribution2D distribution) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.xResolution = xResolution;
        this.yResolution = yResolution;
        this.distribution = distribution;
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<Fit2DDistribution, Fit2DDistribution.Fit2DDistributionResult>() {
            @Override
            public Fit2DDistribution getComputationPlan() {
                // Column names are dereferenced here, so a null column fails only when the plan is
                // requested.
                return new Fit2DDistribution(xColumn.name, yColumn.name, xResolution, yResolution, distribution);
            }

            @Override
            protected CardResult buildFromFullyAvailableResult(Fit2DDistribution.Fit2DDistributionResult result) {
                return new Fit2DDistributionCardResult(result);
            }
        };
    }

    public static class Fit2DDistributionCardResult extends CardResult {
        /**
         * Holds the whole computation result by reference, unlike the Durbin-Watson card, which
         * copies a single value.
         */
        public Fit2DDistribution.Fit2DDistributionResult result;

        public Fit2DDistributionCardResult(Fit2DDistribution.Fit2DDistributionResult result) {
            this.result = result;
        }

        private Fit2DDistributionCardResult() {
            // used by json deserializer
        }
    }
}
