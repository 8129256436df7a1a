package com.daltetra.dip.sql;

/*
 * Databricks Lakebase is nearly vanilla PostgreSQL behind a fully-managed instance, so PostgreSQLDialect is reused as is
 */
public class DatabricksLakebaseSQLDialect extends PostgreSQLDialect {
}
