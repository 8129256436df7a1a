/*
 * Specialises the shared endpoint comparator for DatabricksServingEndpointBase, the remote view
 * that computeBasicCheck compares against, and passes the local endpoint to the superclass.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointBase;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;

import org.jspecify.annotations.NonNull;

public class DatabricksEndpointComparator extends AbstractDatabricksEndpointComparator<DatabricksServingEndpointBase> {
    public DatabricksEndpointComparator(@NonNull DatabricksEndpoint endpoint) {
        super(endpoint);
    }
}
