/*
 * Contract for closable handlers that list, test and clear partitions; MAX_PARTITIONS reads
 * dku.datasets.maxPartitions, default 500000, once when the interface initializes.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.partitioning.Partition;

import java.util.List;

public interface PartitionableHandler extends AutoCloseable {
	long MAX_PARTITIONS = ApplicationConfigurator.getParams().getLongParam("dku.datasets.maxPartitions", 500000);

	List<Partition> listPartitions() throws Exception;

	boolean partitionExists(Partition partition) throws Exception;

	void clearPartitions(List<Partition> partitions) throws Exception;
}
