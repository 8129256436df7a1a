/*
 * Parses each cell with the object-detection target parser and checks the categories of the parsed
 * items against a set built once in the constructor. There is no exclude mode, and duplicate given
 * values collapse into one entry of the set.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Filter that drops cells that DO NOT contain a bounding box belonging to one of the given values
 */
public class BoundingBoxValueFilter extends DisplayFilterColumn {
	private final Set<String> values;

	public BoundingBoxValueFilter(String column, String[] values) {
		this.column = column;
		this.values = Arrays.stream(values).collect(Collectors.toSet());
	}

	@Override
	public boolean filterRow(MemRow row, Column cd) {
		String v = row.get(cd);
		DeepHubColumnFormat.ObjectDetectionTargetParser parser = new DeepHubColumnFormat.ObjectDetectionTargetParser();
		final List<DeepHubColumnFormat.ObjectDetectionTargetItem> boundingBoxes = parser.parse(v);
		// A null or empty parse result drops the row before any category is checked.
		if (CollectionUtils.isEmpty(boundingBoxes)) return false;
		// One item with a listed category is enough to keep the row.
		if (boundingBoxes.stream().noneMatch(e -> values.contains(e.category))) return false;
		return true;
	}
}
