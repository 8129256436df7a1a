/*
 * Rebuilds a linked decision tree from flat arrays in which node n has children 2n+1 and 2n+2, so
 * parents and siblings follow from ids alone. The constructor only stores the arrays; buildTree
 * does all the work.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.models.DecisionTreeModel;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility to build a decision tree from an export of its nodes. Nodes receive their children when they are
 * created, so the leaf nodes are created first, then their parents are merged upwards starting from the
 * highest node ids until only the root remains.
 */
public class DecisionTreeModelBuilder<T> {

	private final long[] nodeIds;
	private final int[] features;
	private final double[] thresholds;
	private final String[] missing;
	private final long[] leafIds;
	private final T[] labels;

	public DecisionTreeModelBuilder(long[] nodeIds, int[] features, double[] thresholds, String[] missing, long[] leafIds, T[] labels){
		this.nodeIds = nodeIds;
		this.features = features;
		this.thresholds = thresholds;
		this.missing = missing;
		this.leafIds = leafIds;
		this.labels = labels;
	}

	public DecisionTreeModel.Node<T> buildTree() {
		Map<Long, Integer> nodeIdIndex = new HashMap<>();
		// Maps each internal node id to its array position, because features, thresholds and
		// missing are indexed by position, not by id. The father id must appear here, or unboxing
		// fails.
		for (int i = 0; i < nodeIds.length; i++) nodeIdIndex.put(nodeIds[i], i);
		TreeMap<Long, DecisionTreeModel.Node<T>> nodes = new TreeMap<>();

		for (int i = 0; i < leafIds.length; i++) {
			DecisionTreeModel.Node<T> leaf = DecisionTreeModel.Node.leaf(leafIds[i], labels[i]);
			nodes.put(leafIds[i], leaf);
		}

		while (nodes.size() != 1) {
			Map.Entry<Long, DecisionTreeModel.Node<T>> e = nodes.lastEntry();
			DecisionTreeModel.Node<T> toMerge = e.getValue();
			long index = e.getKey();
			// Even ids are right children: the brother of 6 is 5, and the brother of 5 is 6.
			long brotherIndex = index % 2 == 0 ? index - 1 : index + 1;

			DecisionTreeModel.Node<T> brother = nodes.get(brotherIndex);

			DecisionTreeModel.Node<T> left = index % 2 == 0 ? brother : toMerge;
			DecisionTreeModel.Node<T> right = left == brother ? toMerge : brother;

			// Trace with leaves 3,4,5,6: 6 and 5 become father 2, then 4 and 3 become father 1,
			// then 2 and 1 become root 0.
			long fatherIndex = (index - 1) / 2;
			int fatherArrayIndex = nodeIdIndex.get(fatherIndex);
			Boolean missingGoesLeft = null;
			// Missing routing is optional: a null or empty array leaves missingGoesLeft null.
			if (missing != null && missing.length > 0) {
				if (missing[fatherArrayIndex].equals("l")) missingGoesLeft = true;
				else if (missing[fatherArrayIndex].equals("r")) missingGoesLeft = false;
				else throw new RuntimeException("Unknown missing value: " + missing[fatherArrayIndex]);
			}
			DecisionTreeModel.Node<T> node = DecisionTreeModel.Node.node(fatherIndex, features[fatherArrayIndex], thresholds[fatherArrayIndex], left, right, missingGoesLeft);
			nodes.put(fatherIndex, node);

			// Both children are removed, so each merge shrinks the map by one.
			nodes.remove(index);
			nodes.remove(brotherIndex);
		}

		// The root is looked up by id 0.
		return nodes.get(0L);
	}

}
