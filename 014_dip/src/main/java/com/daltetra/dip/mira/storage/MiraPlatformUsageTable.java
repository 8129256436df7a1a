/*
 * Defines the PLATFORM_USAGE table and the SQL that writes and removes its rows. ensureSchema
 * creates the table and an index for agent time lookups. The prepare and add-to-batch methods only
 * fill batches, and the caller executes them. Deleting an interaction's rows and then inserting
 * its usages replaces that interaction's data, with one row per platform usage of a log row.
 */
package com.daltetra.dip.mira.storage;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MiraPlatformUsageTable {
	static final String NAME = "PLATFORM_USAGE";
	static final String INFRA_ID = "infra_id";
	static final String AGENT_ID = "agent_id";
	static final String INTERACTION_ID = "interaction_id";
	static final String BEGIN_TIME = "begin_time";
	static final String USAGE_TYPE = "usage_type";
	static final String UNIT = "unit";
	static final String QUANTITY = "quantity";
	
	/**
	 * The storage reader joins and groups on these same name constants, so renaming one changes
	 * both the schema and the reader's queries.
	 */
	private static final List<ColumnDefinition> TABLE_COLUMNS = List.of(
		requiredColumn(INFRA_ID, SQLiteType.TEXT),
		requiredColumn(AGENT_ID, SQLiteType.TEXT),
		requiredColumn(INTERACTION_ID, SQLiteType.TEXT),
		requiredColumn(BEGIN_TIME, SQLiteType.TEXT),
		requiredColumn(USAGE_TYPE, SQLiteType.TEXT),
		requiredColumn(UNIT, SQLiteType.TEXT),
		requiredColumn(QUANTITY, SQLiteType.REAL)
	);
	/**
	 * begin_time and quantity are left out, so two usages of the same interaction with the same
	 * usage_type and unit share one identity.
	 */
	private static final List<String> IDENTITY_COLUMNS = List.of(INFRA_ID, AGENT_ID, INTERACTION_ID, USAGE_TYPE, UNIT);
	/**
	 * The index key order matches the reader's equality filter on infra_id and agent_id followed
	 * by its range on begin_time.
	 */
	private static final List<String> AGENT_TIME_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, BEGIN_TIME);
	/**
	 * No usage_type or unit filter is applied, so one execution removes every usage row of the
	 * interaction.
	 */
	private static final String DELETE_ROWS = "DELETE FROM " + NAME + " WHERE "
			+ INFRA_ID + " = ? AND "
			+ AGENT_ID + " = ? AND "
			+ INTERACTION_ID + " = ?";
	private static final String INSERT_ROWS = "INSERT INTO " + NAME + " ("
			+ String.join(", ", INFRA_ID, AGENT_ID, INTERACTION_ID, BEGIN_TIME, USAGE_TYPE, UNIT, QUANTITY)
			+ ") VALUES (?, ?, ?, ?, ?, ?, ?)";
	
	void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
		createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
		createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
	}
	
	PreparedStatement prepareDeleteRows(SQLConnectionWrapper connection) throws SQLException {
		return connection.prepareStatement(DELETE_ROWS);
	}
	
	PreparedStatement prepareInsertRows(SQLConnectionWrapper connection) throws SQLException {
		return connection.prepareStatement(INSERT_ROWS);
	}
	
	/**
	 * One delete entry is added per log row, however many usages it has. Running this batch before
	 * the insert batch replaces an interaction's usage instead of duplicating it.
	 */
	void addDeleteToBatch(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
		statement.setString(1, row.infraId());
		statement.setString(2, row.agentId());
		statement.setString(3, row.interactionId());
		statement.addBatch();
	}
	
	/**
	 * One insert entry is added per usage, and a log row with no usages adds none. The index
	 * restarts at 0 for each usage. The unit is stored by name(), which the reader parses back
	 * with valueOf.
	 */
	void addInsertsToBatch(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
		for (MiraPlatformUsage usage : row.platformUsages()) {
			int i = 0;
			statement.setString(++i, row.infraId());
			statement.setString(++i, row.agentId());
			statement.setString(++i, row.interactionId());
			statement.setString(++i, row.beginTime());
			statement.setString(++i, usage.usageType());
			statement.setString(++i, usage.unit().name());
			statement.setDouble(++i, usage.quantity());
			statement.addBatch();
		}
	}
	
	/**
	 * Removes every usage row of one agent and returns the affected row count reported by
	 * executeUpdate.
	 */
	public long delete(SQLConnectionWrapper connection, String infraId, String agentId) throws SQLException {
		String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setString(1, infraId);
			statement.setString(2, agentId);
			return statement.executeUpdate();
		}
	}
	
	/**
	 * Same as delete, but across all agents of the infra.
	 */
	public long deleteForInfra(SQLConnectionWrapper connection, String infraId) throws SQLException {
		String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setString(1, infraId);
			return statement.executeUpdate();
		}
	}
}
