/*
 * Carries flags choosing which groups of recipe consistency checks to run; callers set the public
 * fields directly or pass all three to the constructor.
 */
package com.daltetra.dip.recipes.consistency;

public class RecipeConsistencyCheckRequest {
	public boolean basicChecks = true;
	public boolean schemaConsistency = false;
	public boolean otherExpensiveChecks = false;
	
	/**
	 * Keeps the field defaults, so only basic checks are enabled.
	 */
	public RecipeConsistencyCheckRequest() {
		
	}
	
	public RecipeConsistencyCheckRequest(boolean basicChecks, boolean schemaConsistency, boolean otherExpensiveChecks) {
		this.basicChecks = basicChecks;
		this.schemaConsistency = schemaConsistency;
		this.otherExpensiveChecks = otherExpensiveChecks;
	}
}
