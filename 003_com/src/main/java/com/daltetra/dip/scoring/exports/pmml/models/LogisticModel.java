/*
 * Builds the PMML RegressionModel element for a logistic regression classifier. It produces one
 * regression table per target class, and a softmax over the table scores gives the class
 * probabilities. The constructor reads the coefficient matrix, the per-class baseline intercepts,
 * the normalized column names and the class labels. It then delegates to binaryTables when there
 * are exactly two classes and to multiclassTables otherwise.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Logistic model is a specific variant of Regression model.
 * 
 */
@XML.Named(name="RegressionModel")
public class LogisticModel extends PMMLClassifier{
	
	@XML.Element
	List<PMMLRegressionTable> RegressionTable;

	/**
	 * Softmax turns the per-table scores into probabilities, and it is what lets the binary case
	 * keep only a score difference.
	 */
	@XML.Attribute
	final String normalizationMethod ="softmax";
	
	public LogisticModel(NonProbabilisticClassificationPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
		super(pipe, rppp);
		LogisticRegression lr = (LogisticRegression) pipe.getModel();
		RegressionTable = new ArrayList<>();
		double[][] coefs = lr.getCoefficients();
		double[] intercepts = lr.getBaseline();
		final String[] colnames = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
		String[] classes = pipe.getClasses();
		// With two classes, the first class gets the difference of the two linear models and the
		// second gets a zero-score table.
		if (classes.length==2){ //binary classification
			RegressionTable = binaryTables(classes, intercepts, coefs, colnames);
		} else{ //multi-class classification
			RegressionTable = multiclassTables(classes, intercepts, coefs, colnames);
		}
	}

	static List<PMMLRegressionTable> binaryTables(String[] classes, double[] intercepts, double[][] coefs, String[] colnames){
		assert classes.length==2;
		List<PMMLRegressionTable> tables = new ArrayList<>();
		// Softmax is unchanged when the same amount is subtracted from every score. For example,
		// scores 1.0 and 0.2 become 0.8 and 0, and exp(0.8)/(exp(0.8)+1) is about 0.69, the same
		// as exp(1)/(exp(1)+exp(0.2)).
		double intercept = intercepts[0] - intercepts[1];
		double[] coef = new double[coefs[0].length];
		// Each coefficient is subtracted term by term, row 0 minus row 1, so both rows must be at
		// least as long as row 0.
		for (int i=0; i<coef.length; ++i)
			coef[i] = coefs[0][i] - coefs[1][i];
		tables.add(new PMMLRegressionTable(classes[0], intercept, coef, colnames));
		tables.add(new PMMLRegressionTable(classes[1])); //dummy table for the other class
		return tables;
	}
	
	/**
	 * Table i takes intercept i and coefficient row i, so class order must match the row order of
	 * the model's arrays.
	 */
	static List<PMMLRegressionTable> multiclassTables(String[] classes, double[] intercepts, double[][] coefs, String[] colnames){
		assert classes.length>2;
		List<PMMLRegressionTable> tables = new ArrayList<>();
		for (int i=0; i<classes.length; ++i)
			tables.add(new PMMLRegressionTable(classes[i], intercepts[i], coefs[i], colnames));
		return tables;
	}
	
	static class PMMLRegressionTable{
		/* Attributes */
		@XML.Attribute
		String targetCategory;
		@XML.Attribute
		double intercept;
		
		/* Children */
		@XML.Element
		List<PMMLNumericPredictor> NumericPredictor;
	
		/** Create a regression table */
		public PMMLRegressionTable(String targetCategory, double intercept, double[] coefs, String[] varNames) {
			this.targetCategory = targetCategory;
			this.intercept = intercept;
			this.NumericPredictor = new ArrayList<>();
			// The loop runs over the coefficients, and varNames must have at least as many entries
			// as there are coefficients.
			for (int i=0; i<coefs.length; ++i)
				NumericPredictor.add(new PMMLNumericPredictor(varNames[i], coefs[i]));
		}

		/** Create a dummy table with a zero score for a specific class.
		 * Used in the case of binary classification, where the other table holds the score difference between the two classes */
		public PMMLRegressionTable(String targetCategory) {
			// The predictor list is left null here, so this table carries only its class label and
			// a zero intercept.
			this.targetCategory=targetCategory;
			this.intercept=0;
		}

		static class PMMLNumericPredictor {
			/* Attributes */
			@XML.Attribute
			final String name;
			@XML.Attribute
			final double coefficient;
			@XML.Attribute
			final int exponent = 1;
			
			/** Create a term */
			public PMMLNumericPredictor(String name, double coefficient) {
				this.name = name;
				this.coefficient = coefficient;
			}
		}
	}
}
