/*
 * Defines a single method that implementers use to return their ParamsWithSelectableConnection
 * entries as a list.
 */
package com.daltetra.dip.recipes;

import java.util.List;

public interface SelectableConnectionContainer {
	public List<ParamsWithSelectableConnection> collectConnectionUsers();
}
