/*
 * Describes one database table reached through a named connection, from its identifying key to its
 * structural and partitioning details, along with user-facing description and tags. Every list
 * starts empty rather than null.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;

import java.util.ArrayList;
import java.util.List;

public class ExternalTable  {
	public String connectionType;
	public DatabaseObjectKey key;
	public String type;
	public String remarks;
	public List<SQLDatabaseMetadataRetriever.Column> columns = new ArrayList<>();
	public List<SQLDatabaseMetadataRetriever.Index> indexes = new ArrayList<>();
	public List<SQLDatabaseMetadataRetriever.ForeignKey> foreignKeys = new ArrayList<>();
	public boolean isPartitioned;
	public List<SQLDatabaseMetadataRetriever.Column> partitionColumns = new ArrayList<>();
	
	public String description;
	public List<String> tags = new ArrayList<>();
	
	public ExternalTable() {
	}
	
	/**
	 * Only the key is built here; type, remarks and connectionType remain null.
	 */
	public ExternalTable(String connectionName, String catalog, String schema, String name) {
		this.key = new DatabaseObjectKey(connectionName, catalog, schema, name);
	}
	
	/**
	 * The typeName argument is stored in type. The column, index, foreign key and partition lists
	 * stay empty for the caller to fill.
	 */
	public ExternalTable(DatabaseObjectKey key, String connectionType, String remarks, String typeName) {
		this.key = key;
		
		this.type = typeName;
		this.remarks = remarks;
		this.connectionType = connectionType;
	}

}
