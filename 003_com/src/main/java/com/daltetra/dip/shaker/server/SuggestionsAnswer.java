/*
 * Groups suggested script steps by category name and carries the clicked value's column facet,
 * rank and frequency.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.shaker.facet.AlphanumFacet;
import com.daltetra.dip.shaker.model.ScriptStep;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsAnswer {	
	
	public static class Category {
		public String name;
		public List<ScriptStep> steps = new ArrayList<ScriptStep>();
	}
	
	/**
	 * Linear scan by exact name; an absent category is appended, so categories keep first-use
	 * order.
	 */
	public void add(String category, ScriptStep step) {
		Category found = null;
		for (Category c : categories) {
			if (c.name.equals(category)) {
				found = c;
			}
		}
		if (found == null) {
			found = new Category();
			found.name = category;
			categories.add(found);
		}
		found.steps.add(step);
	}
	
	public List<Category> categories = new ArrayList<SuggestionsAnswer.Category>();
	public AlphanumFacet columnFacet;
	/**
	 * Both stay -1 when not set.
	 */
	public int valueRankInColumn = -1;
	public int valueFrequency = -1;
	
}
