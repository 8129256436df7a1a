/*
 * Identifies a database object by connection, catalog, schema and name, with value equality over
 * all four. toKey joins the four parts with a delimiter into a string key, which toString also
 * returns. A key can be built from the four parts directly or from a SQL dataset config.
 */
package com.daltetra.dip.sql.metadata;

import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class DatabaseObjectKey {
	private static final String KEY_DELIMITER = "$%^";
	public final String connectionName;
	public final String catalog;
	public final String schema;
	public final String name;

	public String toKey() {
		// Null parts join as empty text, so connection c, null catalog, schema s and name t give
		// c$%^$%^s$%^t.
		return StringUtils.join(Arrays.asList(connectionName, catalog, schema, name), KEY_DELIMITER);
	}

	public DatabaseObjectKey(String connectionName, String catalog, String schema, String name) {
		this.connectionName = connectionName;
		this.name = name;
		// An empty catalog becomes null, so empty and null catalogs give equal objects; schema is
		// kept as given, so an empty and a null schema differ.
		this.catalog = StringUtils.defaultIfEmpty(catalog, null);
		this.schema = schema;
	}

	public DatabaseObjectKey(AbstractSQLDatasetHandler.AbstractSQLConfig config) {
		this(config.getConnection(), config.catalog, config.schema, config.table);
	}

	public String getName() {
		return name;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DatabaseObjectKey that = (DatabaseObjectKey) o;
		return Objects.equals(connectionName, that.connectionName) &&
				Objects.equals(catalog, that.catalog) &&
				Objects.equals(schema, that.schema) &&
				Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(connectionName, schema, catalog, name);
	}

	@Override
	public String toString() {
		return toKey();
	}
}
