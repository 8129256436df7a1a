/*
 * Marker type for exposition parameters, with a nested from/to annotation pair that can expand
 * variables in its values.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.variables.VariablesContext;

import org.apache.commons.lang.StringUtils;

public interface ExpositionParams {
	public static class Annotation {
		public String from;
		public String to;

		/**
		 * Only non-blank values go through expandAllowUnresolved; null and blank values stay as
		 * they are.
		 */
		public void expandParametersInPlace(VariablesContext vc) {
			if (StringUtils.isNotBlank(from)) {
				from = vc.expandAllowUnresolved(from);
			}

			if (StringUtils.isNotBlank(to)) {
				to = vc.expandAllowUnresolved(to);
			}

		}

		public static Annotation create(String from, String to) {
			Annotation ret = new Annotation();
			ret.from = from;
			ret.to = to;
			return ret;
		}
	}
}
