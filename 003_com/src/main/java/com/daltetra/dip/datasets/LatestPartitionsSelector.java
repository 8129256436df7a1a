/*
 * Returns up to n partitions of a dataset or managed folder. Each overload builds a handler, lists
 * its partitions, fails on an empty list, sorts the list with PartitioningUtils.sort with its flag
 * set to true, and keeps the head. The handler is closed by try-with-resources before the method
 * returns.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;

public class LatestPartitionsSelector {
	/** Returns the n latest partitions of the dataset */
	public static List<Partition> select(AuthCtx authCtx, Dataset dataset, int n) throws Exception {
		try(DatasetHandler handler =  DatasetHandlerFactory.build(authCtx, dataset)){
			List<Partition> partitions = handler.listPartitions();
			if (partitions.isEmpty()){
				throw new IllegalArgumentException("Cannot evaluate latest partition of " + dataset.getName() + ": no partition is available");
			}
			List<Partition> sorted = PartitioningUtils.sort(partitions, true);
			// When n is at least the partition count the whole sorted list is returned, so n = 10
			// with 3 partitions gives all 3; n = 0 gives an empty sublist.
			if (sorted.size() <= n){
				return sorted;
			}else{
				// subList gives a view of the sorted list, not a copy.
				return sorted.subList(0, n);
			}
		}
	}

	/** Returns the n latest partitions of the managed folder */
	public static List<Partition> select(AuthCtx authCtx, ManagedFolder folder, int n) throws Exception {
		// The folder builds its own handler, which is cast to ManagedFolderHandler; the rest
		// matches the dataset overload.
		try(ManagedFolderHandler handler = (ManagedFolderHandler) folder.buildHandler(authCtx)){
			List<Partition> partitions = handler.listPartitions();
			if (partitions.isEmpty()){
				throw new IllegalArgumentException("Cannot evaluate latest partition of " + folder.getName() + ": no partition is available");
			}
			List<Partition> sorted = PartitioningUtils.sort(partitions, true);
			if (sorted.size() <= n){
				return sorted;
			}else{
				return sorted.subList(0, n);
			}
		}
	}

}
