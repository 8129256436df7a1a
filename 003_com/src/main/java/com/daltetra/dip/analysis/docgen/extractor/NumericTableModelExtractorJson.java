/*
 * Overrides the table extractor's post-transform hook so numeric cells get five significant
 * digits, while other values keep the inherited handling.
 */
package com.daltetra.dip.analysis.docgen.extractor;

/**
 * Specialized TableModelExtractorJson to convert numerical values to human friendly forms.
 */
public class NumericTableModelExtractorJson extends TableModelExtractorJson {
	
	public NumericTableModelExtractorJson(String[][] nameAndPaths) {
		super(nameAndPaths);
	}
	
	@Override
	protected <T> String postTransform(String entryName, T extractedValue) {
		// A null value becomes the text "Null" and never reaches the superclass.
		if(extractedValue == null) return "Null";
		if(Double.class.isAssignableFrom(extractedValue.getClass())) {
			return ExtractToPrecision.toPrecision((Double) extractedValue, 5);
		} else if(Number.class.isAssignableFrom(extractedValue.getClass())) {
			return ExtractToPrecision.toPrecision(((Number) extractedValue).doubleValue(), 5);
		} else {
			return super.postTransform(entryName, extractedValue);
		}
	}
	
}
