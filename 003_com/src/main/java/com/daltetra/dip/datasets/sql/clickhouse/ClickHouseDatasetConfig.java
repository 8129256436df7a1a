/*
 * Holds ClickHouse-specific settings on top of the shared SQL config: a table engine string and an
 * ordered list of columns, each with a name and a primary flag.
 */
package com.daltetra.dip.datasets.sql.clickhouse;

import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

import java.io.Serializable;
import java.util.List;

public class ClickHouseDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {

	private static final long serialVersionUID = 1L;
	
	public String engine;

	public List<OrderByColumn> orderByColumns;

	public static class OrderByColumn implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public boolean primary;
	}

}
