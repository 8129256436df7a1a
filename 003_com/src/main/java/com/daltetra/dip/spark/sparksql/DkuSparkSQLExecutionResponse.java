/*
 * Response from a Spark SQL execution: statement identifier, result schema, iterator flags, a
 * batch of rows as string lists, and an error left null unless the request failed.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Schema;

import java.util.ArrayList;
import java.util.List;

public class DkuSparkSQLExecutionResponse {
	public String statementIdentifier;
	public Schema schema = new Schema();
	public boolean iteratorIsReady;
	public boolean hasNext;
	public List<List<String>> rows = new ArrayList<List<String>>();
	public SerializedError error = null;
}
