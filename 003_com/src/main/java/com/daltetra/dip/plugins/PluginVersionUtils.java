package com.daltetra.dip.plugins;

public class PluginVersionUtils {

	/**
	 * Compares 2 plugin versions. Be careful, versions must actually be parsable as int.
	 * The match is performed on version parts (%d.%d.%d...), in order.
	 */
	public static int comparePluginVersion(String v1, String v2) throws NumberFormatException {
		String[] decomposedV1 = v1.split("\\.");
		String[] decomposedV2 = v2.split("\\.");
		int maxLengthOfVersionSplits = Math.max(decomposedV1.length, decomposedV2.length);
		int res = 0;
		// Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" is greater than "1.9".
		// Parsing stops at the first differing part.
		for (int i=0; i<maxLengthOfVersionSplits; i++) {
			// set to 0 by default for comparison purposes
			int partV1 = i<decomposedV1.length ? Integer.parseInt(decomposedV1[i]) : 0;
			int partV2 = i<decomposedV2.length ? Integer.parseInt(decomposedV2[i]) : 0;
			int compare = Integer.compare(partV1, partV2);
			if (compare != 0) {
				res = compare;
				break;
			}
		}
		return res;
	}
}
