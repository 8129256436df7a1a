/*
 * Request and response shapes for catalog lookups: listing databases, getting a table, listing
 * tables by pattern, listing partitions and getting one partition. Queries hold only names.
 * Responses carry a found flag where a single lookup may miss, and partition responses also carry
 * their table.
 */
package com.daltetra.dip.hive.catalog;

import java.util.ArrayList;
import java.util.List;

public class IntercomAPIModel {
	/**
	 * Has no fields, since listing databases takes no parameters.
	 */
	public static class ListDatabasesQuery {
		
	}

	public static class ListDatabasesResponse {
		public List<String> databases = new ArrayList<String>();
	}

	
	public static class GetTableQuery {
		public String dbName;
		public String tableName;
	}

	public static class GetTableResponse {
		public boolean found;
		public DSSHiveCatalogTable table;
	}
	
	public static class ListTablesQuery {
		public String dbName;
		public String tablesPattern;
	}

	public static class ListTablesResponse {
		/**
		 * Unlike the other lists here, this one starts null.
		 */
		public List<DSSHiveCatalogTable> tables;
	}
	
	public static class ListPartitionsQuery {
		public String dbName;
		public String tableName;
	}

	public static class ListPartitionsResponse {
		public DSSHiveCatalogTable table;
		public List<DSSHiveCatalogPartition> partitions = new ArrayList<DSSHiveCatalogPartition>();
	}
	
	public static class GetPartitionQuery {
		public String dbName;
		public String tableName;
		public String hivePartitionName;
	}

	public static class GetPartitionResponse {
		public boolean found;
		public DSSHiveCatalogTable table;
		public DSSHiveCatalogPartition partition;
	}
}
