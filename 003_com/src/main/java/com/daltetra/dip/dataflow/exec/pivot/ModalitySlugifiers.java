/*
 * Builds a slugifier for the chosen slugification mode. The numbering and regex slugifiers keep
 * state between calls, so a result depends on earlier calls to the same instance.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class ModalitySlugifiers {
	public static ModalitySlugifier getSlugifier(PivotRecipePayloadParams.ModalitySlugification slugification) {
		switch(slugification) {
		case NONE : return new NoneSlugifier();
		// Soft mode replaces punctuation and whitespace with underscores; hard mode replaces
		// everything except letters, digits, underscore and dash.
		case SOFT_SLUGIFY : return new RegexSlugifier("[\\p{Punct}\\p{Space}]");
		case HARD_SLUGIFY : return new RegexSlugifier("[^a-zA-Z0-9_\\-]");
		case NUMBER : return new NumberingSlugifier();
		default : throw new Error("unreachable : " + slugification);
		}
	}
	
	private static class NoneSlugifier implements ModalitySlugifier {
		@Override
		public String slugify(String s) {
			return s;
		}
	}
	
	private static class NumberingSlugifier implements ModalitySlugifier {
		private final Map<String, String> indexed = Maps.newHashMap();
		@Override
		public String slugify(String s) {
			if (!indexed.containsKey(s)) {
				// The same input always gets the same name, and each new input gets the next
				// number, so "x", "y", "x" give modality_1, modality_2, modality_1.
				indexed.put(s, "modality_" + (indexed.size() + 1));
			}
			return indexed.get(s);
		}
	}
	
	private static class RegexSlugifier implements ModalitySlugifier {
		private final Set<String> slugified = Sets.newHashSet();
		private final String pattern;
		
		public RegexSlugifier(String pattern) {
			this.pattern = pattern;
		}
		
		@Override
		public String slugify(String s) {
			String slug = s.replaceAll(pattern, "_");
			int i = 0;
			// Unlike numbering, a repeated slug gets a counter appended: in soft mode "a b" and
			// then "a-b" give "a_b" and "a_b1".
			while(slugified.contains(buildSuffixedSlug(slug, i))) {
				i ++;
			}
			String suffixedSlug = buildSuffixedSlug(slug, i);
			slugified.add(suffixedSlug);
			return suffixedSlug;
		}
		
		private String buildSuffixedSlug(String slug, int i) {
			return (i == 0 ? slug : (slug + i));
		}
	}
}
