/*
 * Contract for a closeable handler that exposes a dataset's data and its changes separately, each
 * as partition output, a MemTable or nested string lists, plus file size and a full clear.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.output.InlineDataOutput;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.ArrayList;

public interface EditableDatasetHandler  extends AutoCloseable {
	/**
	 * Narrows AutoCloseable's close to IOException, so try-with-resources callers need only handle
	 * IOException.
	 */
	public void close() throws IOException;
	
	public InlineDataOutput buildDataOutput(Partition partition, int idx, int total, WarningsContext wc) throws Exception;
	/**
	 * Mirrors buildDataOutput with the same parameters, but for the change set.
	 */
	public InlineDataOutput buildChangesOutput(Partition partition, int idx, int total, WarningsContext wc) throws Exception;
	
	public MemTable getDataAsMemTable() throws Exception;
	public MemTable getChangesAsMemTable() throws Exception;
		
	public ArrayList<ArrayList<String>> getDataAsList() throws Exception;
	public ArrayList<ArrayList<String>> getChangesAsList() throws Exception;
	
	public long getDataFileSize();
	
	public void clearAllData() throws Exception;
}
