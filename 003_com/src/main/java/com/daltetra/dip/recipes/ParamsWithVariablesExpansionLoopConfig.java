/*
 * Params that carry a variables expansion loop config expose it through this getter and setter
 * pair.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;

public interface ParamsWithVariablesExpansionLoopConfig {

	VariablesExpansionLoopConfig getVariablesExpansionLoopConfig();

	void setVariablesExpansionLoopConfig(VariablesExpansionLoopConfig variablesExpansionLoopConfig);
	
}
