/*
 * Contract for a forward cursor over result rows: position, skip, paged fetch and close.
 */
package com.daltetra.hproxy.sandbox.hive.executor;

import com.daltetra.hproxy.model.hive.ExecutionResults;

public interface IResultFetcher {
	int getCurrentRowIndex();
	void skip(long n);
	ExecutionResults fetch(long n);
	void close();
}
