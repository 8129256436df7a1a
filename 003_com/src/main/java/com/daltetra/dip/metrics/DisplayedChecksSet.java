/*
 * Plain holder of a partition string and a list of check strings that starts empty.
 */
package com.daltetra.dip.metrics;

import com.google.common.collect.Lists;

import java.util.List;

public class DisplayedChecksSet {

	public String partition;
	public List<String> checks = Lists.newArrayList();

}
