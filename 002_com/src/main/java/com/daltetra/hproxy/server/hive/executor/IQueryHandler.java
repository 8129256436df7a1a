package com.daltetra.hproxy.server.hive.executor;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionQuery;
import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.model.hive.QueryStatus;
import com.daltetra.hproxy.model.hive.ResultCount;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Per-query lifecycle: executes, records state and timing, serves results through futures, and
 * ends with kill or release.
 */
interface IQueryHandler {

	/*
	 * Query preparing and execution
	 */

	/** Start query execution */
	void startExecution();

	/** Metadata of the columns returned by query */
	List<ColumnSchema> getSchema();

	/** Returns an asynchronous view on the query count */
	Future<Long> getLowerBoundOnCount();

	/** Returns an asynchronous view on the query result */
	Future<ExecutionResults> fetchResult(long offsetRows, long limitRows);

	/** Returns future count of query results */
	Future<ResultCount> countResults(long limit);

	/** Kill the query */
	void kill();

	/** Release the query */
	void release();

	/** Reason why the query died */
	String getDeathReason();

	/** Returns the tail of the log */
	String getLogTail();

	/** Query id */
	String getIdentifier();

	/*
	 * State change
	 */

	void setMaxIdleTime(long timeout);

	long getMaxIdleTime();

	void updateLastUsedTime();

	long getStartTime();

	long getLastUsedTime();

	long getFinishTime();

	QueryStatus.HiveQueryState getState();

	/**
	 * Moves the query state forward; waitForNextState returns at once when the state is already
	 * final.
	 */
	void update();

	/**
	 * Wait until the query leaves its current state.
	 * Will wait at most "timeoutInMilli" milliseconds
	 */
	QueryStatus.HiveQueryState waitForNextState(long timeoutInMilli) throws InterruptedException;

	ExecutionQuery getQuery();

	void injectLogMessage(String message);

	boolean isFetching();
}
