/*
 * Turns textual partition specs and identifiers into Partition objects for a PartitioningScheme. A
 * spec is a comma-separated list, and each element holds one pipe-separated value pattern per
 * dimension, in the scheme's dimension-name order. Each element expands to every combination of
 * matching values. An identifier names one partition by one value id per dimension. A missing or
 * unpartitioned scheme accepts only "NP" and yields a Partition with a null scheme.
 */
package com.daltetra.dip.partitioning;

import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PrettyString;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PartitionFactory {

	public static InputFilter inputFilterFromPartitionSpec(PartitioningScheme scheme, String spec) {
		return new InputFilter().withSelectedPartitions(fromPartitionSpec(scheme, spec));
	}

	public static List<Partition> fromPartitionSpec(PartitioningScheme scheme, String spec) {
		// A null spec selects a single Partition on the scheme, with no dimension values set here,
		// instead of failing.
		if (spec == null) {
			return Lists.newArrayList(new Partition(scheme));
		}

		if (scheme != null && scheme.isPartitioned()) {
			List<Partition> partitions = new ArrayList<>();

			for (String specElt : StringUtils.split(spec, ",")) {

				// StringUtils.split drops empty tokens, so "a||b" counts as two patterns.
				String[] dimPatterns = StringUtils.split(specElt, "|");
				if (scheme.getDimensionNames().size() != dimPatterns.length) {
					throw ErrorContext.iae(PrettyString.scat("For", PrettyString.pquoted(spec) + ":", "Invalid partition identifier, has", dimPatterns.length, "dimensions, expected", scheme.getDimensionNames().size()));
				}

				// Each element needs a fresh template because fillList overwrites the template's
				// values while it recurses.
				Partition template = new Partition(scheme);

				fillList(template, 0, dimPatterns, partitions);

			}
			return partitions;
		} else {
			// non partitioned dataset
			if (spec.equals("NP")) {
				return Lists.newArrayList(new Partition(null));
			} else {
				throw ErrorContext.iae("Invalid partition spec: " + spec + " for a non-partitioned dataset");
			}
		}
	}

	/**
	 * Builds the Cartesian product depth-first. Levels before the last set a value on the shared
	 * template and recurse, and only the last level stores copies, so later iterations do not
	 * change stored partitions. Patterns matching 2 and 3 values give 6 partitions; a pattern
	 * matching nothing adds none.
	 */
	private static void fillList(Partition template, int i, String[] dimensionValuesPatterns, List<Partition> partitions) {
		String dname = template.getScheme().getDimensionNames().get(i);
		Dimension dimension = template.getScheme().getDimension(dname);
		String dimensionValuePattern = dimensionValuesPatterns[i];
		
		if (i == dimensionValuesPatterns.length - 1) {
			// last one
			List<DimensionValue> vals = dimension.getValuesFromPattern(dimensionValuePattern);
			for (DimensionValue val : vals) {
				Partition p2 = template.copy();
				p2.setDimensionValue(dname, val);
				partitions.add(p2);
			}
		} else {
			List<DimensionValue> vals = dimension.getValuesFromPattern(dimensionValuePattern);
			for (DimensionValue val : vals) {
				template.setDimensionValue(dname, val);
				fillList(template, i+1, dimensionValuesPatterns, partitions);
			}
		}
	}

	public static Partition fromIdentifier(PartitioningScheme scheme, String identifier) {
		if (identifier == null) {
			// An empty identifier splits into zero ids, so it fails the count check for a
			// dimensioned scheme and is rejected for unpartitioned data.
			identifier = "";
		}

		if (scheme != null && scheme.isPartitioned()) {
			String[] dimensionValuesIds = StringUtils.split(identifier, "|");

			if (scheme.getDimensionNames().size() != dimensionValuesIds.length) {
				throw ErrorContext.iae(PrettyString.scat("For", PrettyString.pquoted(identifier) + ":", "Invalid partition identifier, has", dimensionValuesIds.length, "dimensions, expected", scheme.getDimensionNames().size()));
			}

			Partition p = new Partition(scheme);
			for (int i = 0; i < dimensionValuesIds.length; ++i) {

				String dname = scheme.getDimensionNames().get(i);
				Dimension dimension = scheme.getDimension(dname);
				DimensionValue val = dimension.getValueFromId(dimensionValuesIds[i]);
				p.setDimensionValue(dname, val);
			}
			return p;
		} else {
			// non partitioned dataset
			if (identifier.equals("NP")) {
				return new Partition(null);
			} else {
				throw ErrorContext.iae("Invalid partition identifier: " + identifier + " for a non-partitioned dataset");
			}
		}
	}

}
