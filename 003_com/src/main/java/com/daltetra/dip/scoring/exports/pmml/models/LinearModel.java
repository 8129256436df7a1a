/*
 * Builds the PMML RegressionModel element for a linear regression pipeline. The superclass
 * constructor runs first and fills the mining schema and the regression output. The constructor
 * then pairs each model coefficient with a normalized output column name and stores the pairs,
 * with the intercept, in a single regression table.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.pipelines.RegressionPipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Linear model is a specific variant of Regression model.
 * 
 */
@XML.Named(name="RegressionModel")
public class LinearModel extends PMMLRegressor{
	
	@XML.Element
	public PMMLRegressionTable RegressionTable;
	
	public LinearModel(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp){
		super(pipe, rppp);
		LinearRegression reg = (LinearRegression) pipe.getModel();
		// Coefficient i is matched to column i by position, so the coefficient array must have at
		// least as many entries as there are normalized columns.
		String[] normalizedCols = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
		RegressionTable = new PMMLRegressionTable(normalizedCols, reg);
	}
	
	public static class PMMLRegressionTable {
		
		/* Attributes */
		@XML.Attribute
		public double intercept;
		
		/* Children */
		@XML.Element
		public List<NumericPredictor> NumericPredictor;
		
		PMMLRegressionTable(String[] col, LinearRegression reg){
			this.intercept= reg.getIntercept();
			double[] coef = reg.getCoefficients();
			NumericPredictor = new ArrayList<>(col.length);
			// Each column gives one predictor with exponent 1, so the score is the intercept plus
			// the sum of coefficient times value; for example, intercept 2 and coefficient 0.5 on
			// x=4 give 2+0.5*4=4.
			for (int i=0; i<col.length; ++i){
				NumericPredictor.add(new NumericPredictor(col[i], coef[i]));
			}
		}
		
		public static class NumericPredictor {
			/* Attributes */
			@XML.Attribute
			public String name;
			/**
			 * This is fixed at 1 and never set by the constructor, so every term stays linear.
			 */
			@XML.Attribute
			public int exponent = 1;
			@XML.Attribute
			public double coefficient;
			public NumericPredictor(String name, double coefficient){
				this.name = name;
				this.coefficient = coefficient;
			}
		}
		
	}
}
