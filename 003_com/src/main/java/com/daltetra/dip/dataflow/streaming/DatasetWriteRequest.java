package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.output.Output;

public class DatasetWriteRequest {
	public enum Method {
		STREAM,
		FILE,
	}

	public String fullDatasetName;
	
	public String partitionSpec;
	
	public String activityId;

	public Schema dataSchema;

	/**
	 * Used only in FILE mode, where it must name an existing regular file.
	 */
	public String dataFilePath;

	public Method method = Method.STREAM;
	
	public Output.WriteMode writeMode = Output.WriteMode.OVERWRITE;

}
