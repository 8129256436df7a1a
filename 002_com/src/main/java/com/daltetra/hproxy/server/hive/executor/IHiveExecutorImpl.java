/*
 * Operations for running one Hive query inside an IHiveSession: binding session and query,
 * executing, fetching results by offset and limit, reading schema, counts and logs, and killing or
 * releasing it.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionQuery;
import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.model.hive.ResultCount;

import java.util.List;

public interface IHiveExecutorImpl {

	void initialize(IHiveSession session, ExecutionQuery executionQuery);

	boolean executeQuery();

	/**
	 * Fetch results, but return at most limitRows after the offsetRows-th row
	 */
	ExecutionResults fetchResults (long offsetRows, long limitRows);

	String getLogOutput();
	
	void kill();

	void release();

	List<ColumnSchema> getSchema();

	String getLogTail();

	ResultCount countResults(long limit);

	long getMostAdvancedFetcherPosition();

	void injectLogMessage(String message);
}
