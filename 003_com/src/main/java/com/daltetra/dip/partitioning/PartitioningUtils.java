package com.daltetra.dip.partitioning;

import com.daltetra.scoring.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers for partition identifiers. They escape and unescape ids through StringUtils, check
 * whether a scheme has exactly one dimension or one time dimension, and sort partitions or id
 * strings in natural string order.
 */
public class PartitioningUtils {

	public static String encode(String partitionId) {
		return encode(partitionId, false);
	}

	public static String encode(String partitionId, boolean keepDashes) {
		// keepDashes picks which characters escape leaves as they are: alphanumerics alone, or
		// alphanumerics plus dashes.
		return StringUtils.escape(partitionId, keepDashes ? StringUtils.KEEP_ALPHANUM_DASHES : StringUtils.KEEP_ALPHANUM);
	}

	public static String decode(String partitionId) {
		return StringUtils.unescape(partitionId);
	}

	public static boolean isSingleDimension(PartitioningScheme scheme) {
		// An unpartitioned scheme is rejected before its dimension list is looked at.
		return scheme.isPartitioned() && scheme.getDimensionNames().size() == 1;
	}

 	public static boolean isSingleTimeDimension(PartitioningScheme scheme) {
		if (isSingleDimension(scheme)) {
			Dimension d = scheme.getSingleDimension();
			return d instanceof TimeDimension;
		} else {
			return false;
		}
	}

	/** Alters the list by sorting it, and returns it */
	public static List<Partition> sort(List<Partition> list, final boolean reverse) {
		Collections.sort(list, new Comparator<Partition>() {
			@Override
			public int compare(Partition o1, Partition o2) {
				// The ids compare as plain strings, so "2020-9" sorts after "2020-10". The order
				// is chronological only for zero-padded ids.
				return reverse ? o2.id().compareTo(o1.id()) : o1.id().compareTo(o2.id());
			}});
		return list;
	}

	/** Alters the list by sorting it, and returns it */
	public static List<String> sortIdsList(List<String> list, final boolean reverse) {
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return reverse ? o2.compareTo(o1) : o1.compareTo(o2);
			}});
		return list;
	}

	public static List<String> toIds(List<Partition> list) {
		List<String> ret = new ArrayList<>();
		for (Partition p : list) {
			// The returned ids keep the order of the input list.
			ret.add(p.id());
		}
		return ret;
	}
}
