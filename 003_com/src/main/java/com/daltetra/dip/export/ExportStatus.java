/*
 * Plain data holder for one export: parameters, identifiers, job state, timing, written and total
 * record counts, error text, log tail, target file and export method, all in public fields that
 * other code reads and writes directly.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.utils.SmartLogTail;

public class ExportStatus {
	public ExportParams params;
	public String exportId;
	public String futureId;
	public String userId;
	public JobState state;
	public long startDate;
	public long endDate;
	public long writtenBytes;
	public long writtenRecords;
	public long totalRecords;
	public String errorMessage;
	public ExportInput.InputDescription inputDescription;
	public SmartLogTail logTail;
	public String targetFile;
	public FutureResponse<?> futureResponse;
	public String realFutureId;
	public FutureResponse<?> realFutureResponse;
	public ExportMethod exportMethod;

	/**
	 * Five ways an export can run; the chosen one is kept in exportMethod.
	 */
	public enum ExportMethod {
		FORMATTER_TO_FILE,
		FORMATTER_STREAM,
		CUSTOM_TO_FILE,
		CUSTOM_MANAGED,
		DATASET
	}
}
