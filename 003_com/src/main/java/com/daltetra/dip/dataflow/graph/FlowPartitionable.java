/*
 * Lets a flow element hand over the partitionable object behind it, looked up through a datasets
 * DAO, together with its full name.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.dao.DatasetsDAO;

import java.io.IOException;

public interface FlowPartitionable {
    Partitionable getPartitioned(DatasetsDAO datasetsDAO) throws IOException;
    String getFullName();
}
