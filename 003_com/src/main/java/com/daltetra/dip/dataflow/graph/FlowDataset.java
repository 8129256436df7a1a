/*
 * Dataset node of the flow graph, identified by its full name and optionally backed by an
 * in-memory forced dataset. Every loader returns the forced dataset when one is present; otherwise
 * it resolves the full name to a location and reads it through the supplied DatasetsDAO. The
 * behaviour getters and isVirtualizable fetch that DAO from Spring themselves.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.DatasetLocUtils;

import java.io.IOException;

public class FlowDataset extends FlowComputable implements FlowPartitionable {

	private String datasetFullName;
	/**
	 * When set, this replaces every DAO read in this class.
	 */
	private Dataset forcedDataset;
	
	public Dataset getOrNull(DatasetsDAO dao) throws IOException {
		if (forcedDataset != null)
			return forcedDataset;
		
		SerializedDataset sd = dao.getOrNull(DatasetLocUtils.resolveFull(datasetFullName)) ;
		// A missing dataset yields null rather than an error.
		if (sd == null)
			return null;
		else
			return Dataset.fromSerialized(sd);
	}
	
	public Dataset getMandatory(DatasetsDAO dao) throws IOException {
		if (forcedDataset != null)
			return forcedDataset;
		
		// Unlike getOrNull, this expects the dataset to exist; the DAO's getMandatory decides what
		// happens when it is absent.
		SerializedDataset sd = dao.getMandatory(DatasetLocUtils.resolveFull(datasetFullName));
		return Dataset.fromSerializedUnsafe(sd) ;
	}
	
	public Dataset getMandatoryUnsafe(DatasetsDAO dao) throws IOException {
		if (forcedDataset != null)
			return forcedDataset;
		
		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(datasetFullName);
		SerializedDataset sds = dao.getMandatoryUnsafe(loc);
		return Dataset.fromSerializedUnsafe(sds);
	}
	
	public SerializedDataset getSerializedMandatoryUnsafe(DatasetsDAO dao) throws IOException {
		if (forcedDataset != null)
			return forcedDataset.getModel();
		
		return dao.getMandatoryUnsafe(DatasetLocUtils.resolveFull(datasetFullName));
	}

	@Override
	public String toString() {
		return "<FD:" + datasetFullName + "/>";
	}
	
	@Override
	public String getFullName() {
		// The name is read live from the forced dataset rather than from the copy taken at
		// construction.
		if (forcedDataset != null)
			return forcedDataset.getFullName();
		else {
			assert(datasetFullName != null);
			return datasetFullName;
		}
	}
	
	public FlowDataset(String datasetFullName) {
		super(FCType.DATASET);
		this.datasetFullName = datasetFullName;                
	}

	public FlowDataset(Dataset forcedDataset) {
		super(FCType.DATASET);
		this.forcedDataset = forcedDataset;
		// The name is copied so that toString also shows a name for forced datasets.
		this.datasetFullName = forcedDataset.getFullName();
	}

	@Override
	public String getFullId() {
		return getFullName();
	}

	@Override
	public SerializedDataset.RebuildBehavior getRebuildBehavior() throws IOException {
		// Looks up the DAO bean on each call and loads the whole dataset just to read one flow
		// option.
		DatasetsDAO dao = SpringUtils.getBean(DatasetsDAO.class);
		return getMandatoryUnsafe(dao).getFlowOptions().rebuildBehavior;
	}

    @Override
    public SerializedDataset.CrossProjectBuildBehaviour getCrossProjectBehavior() throws IOException {
        DatasetsDAO dao = SpringUtils.getBean(DatasetsDAO.class);
        return getMandatoryUnsafe(dao).getFlowOptions().crossProjectBuildBehavior;
    }

	public boolean isVirtualizable() throws IOException {
		if (forcedDataset != null)
			return forcedDataset.getFlowOptions().virtualizable;
		SerializedDataset sds = SpringUtils.getBean(DatasetsDAO.class).getMandatoryUnsafe(DatasetLocUtils.resolveFull(datasetFullName));
		return sds.flowOptions.virtualizable;
	}

	@Override
	public Partitionable getPartitioned(DatasetsDAO datasetsDAO) throws IOException {
		return getMandatoryUnsafe(datasetsDAO);
	}

	@Override
	public boolean isPartitionable() {
		return true;
	}
	
}
