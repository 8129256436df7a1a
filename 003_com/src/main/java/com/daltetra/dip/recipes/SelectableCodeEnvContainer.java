/*
 * Defines a single method that implementers use to return their ParamsWithSelectableCodeEnv
 * entries as a list.
 */
package com.daltetra.dip.recipes;

import java.util.List;

public interface SelectableCodeEnvContainer {
	public List<ParamsWithSelectableCodeEnv> collectCodeEnvUsers();
}
