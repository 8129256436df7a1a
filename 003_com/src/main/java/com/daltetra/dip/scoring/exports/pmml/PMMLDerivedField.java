/*
 * Holds the name, display name, optype and data type attributes of a PMML derived field. The two
 * subclasses preset continuous double or categorical string types and copy the name into
 * displayName. getTransformedName prefixes a name with "transformed:". PMMLFieldRef carries a
 * field reference and its missing-value replacement.
 */
package com.daltetra.dip.scoring.exports.pmml;

public class PMMLDerivedField {
	@XML.Attribute public String name;
	@XML.Attribute public String displayName;
	@XML.Attribute public String optype;
	@XML.Attribute public String dataType;
	
	public static class NumericalDerivedField extends PMMLDerivedField {
		public NumericalDerivedField(String name) {
			this.name = name;
			this.displayName = name;
			this.optype = "continuous";
			this.dataType = "double";
		}
	}
	
	public static String getTransformedName(String name) {
		return "transformed:" + name;
	}
	
	public static class CategoricalDerivedField extends PMMLDerivedField {
		public CategoricalDerivedField(String name) {
			this.name = name;
			this.displayName = name;
			this.optype = "categorical";
			this.dataType = "string";
		}
	}
	
	public static class PMMLFieldRef {
		@XML.Attribute public String field;
		@XML.Attribute public String mapMissingTo;
	}
}
