/*
 * Serves an already collected list of explain-plan lines as a one-column string result set named
 * "plan". A single cursor is shared by skip and fetch. Each fetch starts where the previous call
 * left off.
 */
package com.daltetra.hproxy.sandbox.hive.executor;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionResults;

import java.util.ArrayList;
import java.util.List;

public class ExplainPlanResultFetcher  implements IResultFetcher {
	private final List<String> lines;
	private int index;
	private final List<ColumnSchema> schema;

	public ExplainPlanResultFetcher(List<String> lines) {
		this.lines = lines;
		this.index = 0;
		this.schema = new ArrayList<>();
		schema.add(new ColumnSchema().withName("plan").withType("string"));
	}

	@Override
	public int getCurrentRowIndex() {
		return index;
	}

	@Override
	public void skip(long n) {
		index += n;
	}

	@Override
	public ExecutionResults fetch(long n) {
		ExecutionResults res = new ExecutionResults();
		res.columns = schema;
		res.firstRowOffset = index;
		res.rows = new ArrayList<>();
		// Stops at whichever comes first, the end of the lines or n rows. For example, with 10
		// lines, index 8 and n=5, the loop returns 2 rows and leaves index at 10; an index already
		// past the end yields an empty page.
		while((index < lines.size()) && (res.rows.size() < n)) {
			res.rows.add(new String[] {lines.get(index)});
			index ++;
		}
		return res;
	}

	@Override
	public void close() {
	}
}
