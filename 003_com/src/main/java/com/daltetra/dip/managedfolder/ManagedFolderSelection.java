/*
 * Describes which partitions of a managed folder to pick, reusing the dataset partition selection
 * method; the two factories build either an all-partitions selection or one naming a single
 * partition.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.datasets.DatasetSelection;
import com.google.common.collect.Lists;

import java.util.List;

public class ManagedFolderSelection {
	public DatasetSelection.PartitionSelectionMethod partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
	/**
	 * Stays null unless a factory sets it, so newAll leaves it null.
	 */
	public List<String> selectedPartitions;
	/**
	 * Defaults to 1; neither factory changes it.
	 */
	public int latestPartitionsN = 1;
	
	public static ManagedFolderSelection newAll() {
		ManagedFolderSelection selection = new ManagedFolderSelection();
		selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
		return selection;
	}
	
	public static ManagedFolderSelection newSinglePartition(String partitionId) {
		ManagedFolderSelection selection = new ManagedFolderSelection();
		selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
		// A mutable one-element list, so callers can add more partitions later.
		selection.selectedPartitions = Lists.newArrayList(partitionId);
		return selection;
	}

}
