/*
 * Plain holder of a partition string plus column and metric string lists, both starting empty.
 */
package com.daltetra.dip.metrics;

import com.google.common.collect.Lists;

import java.util.List;

public class DisplayedMetricsSet {

	public String partition;
	public List<String> columns = Lists.newArrayList();
	public List<String> metrics = Lists.newArrayList();
}
