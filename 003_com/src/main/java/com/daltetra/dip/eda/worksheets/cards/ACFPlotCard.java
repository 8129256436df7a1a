/*
 * Builds an autocorrelation or partial autocorrelation plot card over a series column and a time
 * column. The constructor that is used decides the kind by setting isPartial. getMainComputation
 * turns the card's settings into an ACF or PACF computation. buildCardResult reads the finished
 * result as a correlation-function result and packages its coefficients and confidence intervals
 * with the box-plot and time-info fragments.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.timeseries.ACF;
import com.daltetra.dip.eda.compute.computations.timeseries.CorrelationFunction;
import com.daltetra.dip.eda.compute.computations.timeseries.PACF;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

import org.jspecify.annotations.Nullable;

public class ACFPlotCard extends TimeSeriesCard implements CardWithConfidenceLevel{

    public static final String TYPE = "acf_plot";

    /**
     * Stays 0.0 until setConfidenceLevel is called, which makes the alpha passed to either
     * computation 1.0.
     */
    public double confidenceLevel;
    /**
     * Only read when isPartial is true; the ACF constructor leaves it at LEVINSON_DURBIN.
     */
    public PACF.Method pacfMethod = PACF.Method.LEVINSON_DURBIN;
    /**
     * Passed unchanged to whichever computation is built; null is allowed here.
     */
    public @Nullable Integer nLags;
    public boolean showSummary;
    public boolean isPartial=false;
    /**
     * Only used in the ACF branch; the PACF constructor leaves it false.
     */
    public boolean adjusted;


    /**
     * Leaves isPartial false, so getMainComputation builds a plain ACF.
     */
    public ACFPlotCard(Variable columnName, Variable timeColumnName, boolean adjusted) {
        super(columnName, timeColumnName);
        this.adjusted = adjusted;

    }

    /**
     * Sets isPartial, so getMainComputation builds a PACF, and adjusted keeps its default false.
     */
    public ACFPlotCard(Variable columnName, Variable timeColumnName, PACF.Method pacfMethod){
        super(columnName, timeColumnName);
        this.isPartial=true;
        this.pacfMethod = pacfMethod;
    }

    /**
     * Leaves every field at its default: not partial, LEVINSON_DURBIN, confidence level 0.
     */
    private ACFPlotCard() {
        super();
    }

    @Override
    protected TimeSeriesComputation getMainComputation() {
        // Converts the confidence level to a significance level, e.g. 0.95 gives alpha 0.05.
        double alpha = 1-confidenceLevel;
        if (isPartial) {
            return new PACF(seriesColumn.name, timeColumn.name, alpha, pacfMethod, nLags);
        } else {
            return new ACF(seriesColumn.name, timeColumn.name, alpha, adjusted, nLags);
        }
    }

    @Override
    protected TimeSeriesCardResult buildCardResult(AvailableResult mainComputationResult, BoxPlotFragment boxPlot, TimeInfoFragment acf) {
        // Results from both the ACF and the PACF branch are read through the same
        // CorrelationFunctionResult type.
        CorrelationFunction.CorrelationFunctionResult result = mainComputationResult.as(CorrelationFunction.CorrelationFunctionResult.class);
        return new ACFPlotCardResult(result, boxPlot, acf);
    }

    @Override
    public void setConfidenceLevel(double level) {
        confidenceLevel=level;

    }

    public static class ACFPlotCardResult extends TimeSeriesCardResult{
        public double[] coefficients;
        public double[][] confidenceIntervals;

        protected ACFPlotCardResult() {
        }

        public ACFPlotCardResult(CorrelationFunction.CorrelationFunctionResult result, BoxPlotFragment boxPlot, TimeInfoFragment acf) {
            super(boxPlot, acf);
            // Both arrays are assigned by reference, so this card result shares them with the
            // computation result.
            this.coefficients = result.coefficients;
            this.confidenceIntervals = result.confidenceIntervals;
        }

    }

}
