package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.output.Output;

public class DatasetWriteRequest {
	public enum Method {
		STREAM,
		FILE,
		STREAM_CONTINUOUS,
	}

	/**
	 * What is written: a dataset (fullDatasetName) or a streaming endpoint
	 * (fullStreamingEndpointId).
	 */
	public FlowComputable.FCType targetType = FlowComputable.FCType.DATASET;

	public String fullDatasetName;

	public String fullStreamingEndpointId;
	
	public String partitionSpec;
	
	public String activityId;

	public Schema dataSchema;

	/**
	 * Used only in FILE mode, where it must name an existing regular file.
	 */
	public String dataFilePath;

	public Method method = Method.STREAM;
	
	public Output.WriteMode writeMode = Output.WriteMode.OVERWRITE;

	/**
	 * When set, names the files written, instead of generated names.
	 */
	public String fixedId;

	/**
	 * Tell apart the continuous writers of one target: sessions with the same target, sourceId and
	 * splitId are the same writer.
	 */
	public String sourceId;

	public int splitId;

}
