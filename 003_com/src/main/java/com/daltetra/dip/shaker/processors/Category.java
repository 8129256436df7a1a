/*
 * Groups processors into categories, each with a display label and a translation key built from
 * its constant name.
 */
package com.daltetra.dip.shaker.processors;

public enum Category {
	TRANSFORMATION("Transformations"),
	FILTER(BaseProcessorsFactory.DELKEEP),
	CLEANSING("Data cleansing"),
	WEB("Web-specific operations"),
	DATE("Date operations"),
	GEOGRAPHIC("Geographic operations"),
	OPENDATA("Open data"),
	RESHAPING("Reshaping"),
	MISC("Misc");

	private final String label;

	Category(String label) {
		this.label = label;
	}

	public String toLabel() {	
		return label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * For WEB this yields SHAKER.PROCESSORS.CATEGORY.WEB, so renaming a constant changes its key.
	 */
	public String getLabelTranslationId() {
		return "SHAKER.PROCESSORS.CATEGORY." + name();
	}
}
