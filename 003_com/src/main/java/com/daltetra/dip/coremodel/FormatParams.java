/*
 * Common type for format settings, with coloring off unless an implementation overrides it.
 */
package com.daltetra.dip.coremodel;

public interface FormatParams {
	default boolean getApplyColoring() {
		return false;
	}
}
