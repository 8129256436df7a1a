/*
 * Stores and reads the hashes that were last propagated to each target dataset partition, in four
 * tables of a separate internal database: source-dataset hashes, dataset-settings hashes,
 * recipe-code hashes and generator hashes. On first start, initDB creates the tables and an index
 * on each table's lookup key. The single-row getters fetch one stored hash by its full key, and
 * getAllPropagatedFor gathers the hashes of one target partition. propagateHashes overwrites
 * entries, and the clear methods delete them by dataset or partition. Each method runs on a
 * caller-supplied connection; propagateHashes and the clear methods commit on it.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.HashesModel.DatasetSettingsHashInfo;
import com.daltetra.dip.dao.HashesModel.GeneratorHashInfo;
import com.daltetra.dip.dao.HashesModel.PropagatedHashInfo;
import com.daltetra.dip.dao.HashesModel.RecipeCodeHashInfo;
import com.daltetra.dip.dao.HashesModel.SrcDatasetHashInfo;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring singleton; once it is constructed, init runs create() on the base service before the bean
 * is handed out.
 */
@Service
public class FlowStateInternalDB extends AbstractDSSDBService {
	/**
	 * One name serves as the database file name and as two constructor arguments of the base
	 * service.
	 */
	private static final String DB_NAME = "flow_state";
	/**
	 * initDB only builds tables when it is handed version 0, so raising this value does nothing
	 * without a matching branch there.
	 */
	private static final int SCHEMA_VERSION = 1;

	/**
	 * These are raw names; every query passes them through resolveTable before they reach SQL.
	 */
	private static final String SRC_DATASET_HASH_TABLE = "SRC_DATASET_HASH";
	private static final String DATASET_SETTINGS_HASH_TABLE = "DATASET_SETTINGS_HASH";
	private static final String RECIPE_CODE_HASH_TABLE = "RECIPE_CODE_HASH";
	private static final String GENERATOR_HASH_TABLE = "GENERATOR_HASH";

	private static final String TARGET_DS_COLUMN = "TARGET_DS";
	/**
	 * Each SchemaColumn constant is shared by several table definitions below, so changing one
	 * changes every table that lists it.
	 */
	private static final SchemaColumn TARGET_DS_SCHEMA_COLUMN = new SchemaColumn(TARGET_DS_COLUMN, Type.STRING);

	private static final String TARGET_PARTITION_COLUMN = "TARGET_PARTITION";
	private static final SchemaColumn TARGET_PARTITION_SCHEMA_COLUMN = new SchemaColumn(TARGET_PARTITION_COLUMN, Type.STRING);

	private static final String SOURCE_DS_COLUMN = "SOURCE_DS";
	private static final SchemaColumn SOURCE_DS_SCHEMA_COLUMN = new SchemaColumn(SOURCE_DS_COLUMN, Type.STRING);

	private static final String SOURCE_PARTITION_COLUMN = "SOURCE_PARTITION";
	private static final SchemaColumn SOURCE_PARTITION_SCHEMA_COLUMN = new SchemaColumn(SOURCE_PARTITION_COLUMN, Type.STRING);

	private static final String VALUE_COLUMN = "VALUE";
	private static final SchemaColumn VALUE_SCHEMA_COLUMN = new SchemaColumn(VALUE_COLUMN, Type.STRING);

	private static final String PROPAGATEDON_COLUMN = "PROPAGATEDON";
	/**
	 * Holds epoch milliseconds from System.currentTimeMillis, written when propagateHashes inserts
	 * a row.
	 */
	private static final SchemaColumn PROPAGATEDON_SCHEMA_COLUMN = new SchemaColumn(PROPAGATEDON_COLUMN, Type.BIGINT);

	private static final String REASON_COLUMN = "REASON";
	private static final SchemaColumn REASON_SCHEMA_COLUMN = new SchemaColumn(REASON_COLUMN, Type.STRING);

	private static final String RECIPE_ID_COLUMN = "RECIPE_ID";
	private static final SchemaColumn RECIPE_ID_SCHEMA_COLUMN = new SchemaColumn(RECIPE_ID_COLUMN, Type.STRING);

	private static final String GENERATOR_ID_COLUMN = "GENERATOR_ID";
	private static final SchemaColumn GENERATOR_ID_SCHEMA_COLUMN = new SchemaColumn(GENERATOR_ID_COLUMN, Type.STRING);

	/**
	 * The order of this array is the order of the INSERT parameters in propagateHashes (1 =
	 * TARGET_DS … 7 = REASON); reordering it means renumbering the setters there.
	 */
	private static final SchemaColumn SRC_DATASET_HASH_COLUMNS[] = {
			TARGET_DS_SCHEMA_COLUMN, 
			TARGET_PARTITION_SCHEMA_COLUMN, 
			SOURCE_DS_SCHEMA_COLUMN, 
			SOURCE_PARTITION_SCHEMA_COLUMN, 
			VALUE_SCHEMA_COLUMN, 
			PROPAGATEDON_SCHEMA_COLUMN, 
			REASON_SCHEMA_COLUMN
	};

	/**
	 * Same layout minus the source columns; INSERT parameters run 1 = TARGET_DS to 5 = REASON.
	 */
	private static final SchemaColumn DATASET_SETTINGS_HASH_COLUMNS[] = {
			TARGET_DS_SCHEMA_COLUMN, 
			TARGET_PARTITION_SCHEMA_COLUMN, 
			VALUE_SCHEMA_COLUMN, 
			PROPAGATEDON_SCHEMA_COLUMN, 
			REASON_SCHEMA_COLUMN
	};

	/**
	 * RECIPE_ID sits third, so it is INSERT parameter 3 and the hash is parameter 4.
	 */
	private static final SchemaColumn RECIPE_CODE_HASH_COLUMNS[] = {
			TARGET_DS_SCHEMA_COLUMN, 
			TARGET_PARTITION_SCHEMA_COLUMN, 
			RECIPE_ID_SCHEMA_COLUMN, 
			VALUE_SCHEMA_COLUMN, 
			PROPAGATEDON_SCHEMA_COLUMN, 
			REASON_SCHEMA_COLUMN
	};

	/**
	 * Mirrors the recipe layout with GENERATOR_ID third.
	 */
	private static final SchemaColumn GENERATOR_HASH_COLUMNS[] = {
			TARGET_DS_SCHEMA_COLUMN, 
			TARGET_PARTITION_SCHEMA_COLUMN, 
			GENERATOR_ID_SCHEMA_COLUMN, 
			VALUE_SCHEMA_COLUMN, 
			PROPAGATEDON_SCHEMA_COLUMN, 
			REASON_SCHEMA_COLUMN
	};

	/**
	 * Public, unmodifiable list of the four table names in the order they are created.
	 */
	public static final List<String> TABLES = ImmutableList.of(SRC_DATASET_HASH_TABLE, DATASET_SETTINGS_HASH_TABLE, RECIPE_CODE_HASH_TABLE, GENERATOR_HASH_TABLE);

	public FlowStateInternalDB() {
		// The database file is looked up by DB_NAME; schema version 1 is what the base service is
		// told to expect.
		super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, true);
	}

	@PostConstruct
	public void init() throws SQLException {
		create();
	}

	@Override
	protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
		try {
			// Only a brand-new database (version 0) gets tables; for any other version this method
			// changes nothing.
			if (currentSchemaVersion == 0) {
				try (final Statement st = conn.createStatement()) {
					createTable(SRC_DATASET_HASH_TABLE, SRC_DATASET_HASH_COLUMNS, null, st);
					createTable(DATASET_SETTINGS_HASH_TABLE, DATASET_SETTINGS_HASH_COLUMNS, null, st);
					createTable(RECIPE_CODE_HASH_TABLE, RECIPE_CODE_HASH_COLUMNS, null, st);
					createTable(GENERATOR_HASH_TABLE, GENERATOR_HASH_COLUMNS, null, st);

					// Each index covers exactly the columns the matching lookup and delete
					// statements filter on, e.g. four columns for source hashes and two for
					// settings hashes.
					String[] colNames = {TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, SOURCE_DS_COLUMN, SOURCE_PARTITION_COLUMN};
					createAnonymousIndex(SRC_DATASET_HASH_TABLE, colNames, st);

					colNames = new String[]{TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN};
					createAnonymousIndex(DATASET_SETTINGS_HASH_TABLE, colNames, st);

					colNames = new String[]{TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, RECIPE_ID_COLUMN};
					createAnonymousIndex(RECIPE_CODE_HASH_TABLE, colNames, st);
					
					colNames = new String[]{TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, GENERATOR_ID_COLUMN};
					createAnonymousIndex(GENERATOR_HASH_TABLE, colNames, st);
				}
			}
		} catch (CodedSQLException e) {
			// Already-coded errors pass through unchanged so their code is not replaced by the
			// generic one below.
			throw e;
		} catch (SQLException e) {
			// Any other SQL failure is wrapped with the miscellaneous internal-DB code, keeping
			// the text of the whole cause chain.
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
		}
	}

	/**
	 * Instance field initializers run after the superclass constructor, so resolveTable and
	 * getDialect see whatever it set. Placeholders follow the wheres order: target dataset, target
	 * partition, source dataset, source partition.
	 */
	private final String getSrcDatasetHash = SimpleSelectQueryBuilder.selectAll().
			from(resolveTable(SRC_DATASET_HASH_TABLE), "SRC_DATASET_HASH").
			wheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, SOURCE_DS_COLUMN, SOURCE_PARTITION_COLUMN).toSQL(getDialect());

	public SrcDatasetHashInfo getPropagatedDatasetHash(DSSDBConnection conn, String targetDS, String targetPartition, String sourceDS, String sourcePartition) throws SQLException {
		final PreparedStatement ps = getPreparedStatement(conn, getSrcDatasetHash);

		ps.setString(1, targetDS);
		ps.setString(2, targetPartition);
		ps.setString(3, sourceDS);
		ps.setString(4, sourcePartition);

		ps.execute();
		try (ResultSet rs = ps.getResultSet()) {
			// Only the first matching row is read; with no match the method returns null, so
			// callers must check for it.
			if (rs.next()) {
				// The key fields come from the arguments, not the row; only VALUE, PROPAGATEDON
				// and REASON are read from the result.
				return new SrcDatasetHashInfo(targetDS, targetPartition, sourceDS, sourcePartition, rs.getString(VALUE_COLUMN), rs.getLong(PROPAGATEDON_COLUMN), rs.getString(REASON_COLUMN));
			} else {
				return null;
			}
		}
	}

	/**
	 * Looks up by target dataset and partition only, two placeholders in that order.
	 */
	private final String getDatasetSettings = SimpleSelectQueryBuilder.selectAll().
			from(resolveTable(DATASET_SETTINGS_HASH_TABLE), "DATASET_SETTINGS_HASH").
			wheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN).toSQL(getDialect());

	public DatasetSettingsHashInfo getPropagatedTargetSettingsHash(DSSDBConnection conn, String targetDS, String targetPartition) throws SQLException {
		final PreparedStatement ps = getPreparedStatement(conn, getDatasetSettings);

		ps.setString(1, targetDS);
		ps.setString(2, targetPartition);

		ps.execute();
		try (ResultSet rs = ps.getResultSet()) {
			if (rs.next()) {
				// Returns null when the partition has no settings hash yet.
				return new DatasetSettingsHashInfo(targetDS, targetPartition, rs.getString(VALUE_COLUMN), rs.getLong(PROPAGATEDON_COLUMN), rs.getString(REASON_COLUMN));
			} else {
				return null;
			}
		}
	}

	/**
	 * Third placeholder is RECIPE_ID, bound to the recipe's full name.
	 */
	private final String getRecipeCode = SimpleSelectQueryBuilder.selectAll().
			from(resolveTable(RECIPE_CODE_HASH_TABLE), "RECIPE_CODE_HASH").
			wheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, RECIPE_ID_COLUMN).toSQL(getDialect());

	public RecipeCodeHashInfo getPropagatedRecipeCodeHash(DSSDBConnection conn, String targetDS, String targetPartition, String recipeFullName) throws SQLException {
		final PreparedStatement ps = getPreparedStatement(conn, getRecipeCode);

		ps.setString(1, targetDS);
		ps.setString(2, targetPartition);
		ps.setString(3, recipeFullName);

		ps.execute();
		try (ResultSet rs = ps.getResultSet()) {
			if (rs.next()) {
				return new RecipeCodeHashInfo(targetDS, targetPartition, recipeFullName, rs.getString(VALUE_COLUMN), rs.getLong(PROPAGATEDON_COLUMN), rs.getString(REASON_COLUMN));
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Third placeholder is GENERATOR_ID, bound to the task id.
	 */
	private final String getGeneratorTimestamp = SimpleSelectQueryBuilder.selectAll().
			from(resolveTable(GENERATOR_HASH_TABLE), "GENERATOR_HASH").
			wheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, GENERATOR_ID_COLUMN).toSQL(getDialect());

	public GeneratorHashInfo getPropagatedGeneratorTaskHash(DSSDBConnection conn, String targetDS, String targetPartition, String taskId) throws SQLException {
		final PreparedStatement ps = getPreparedStatement(conn, getGeneratorTimestamp);

		ps.setString(1, targetDS);
		ps.setString(2, targetPartition);
		ps.setString(3, taskId);

		ps.execute();
		try (ResultSet rs = ps.getResultSet()) {
			if (rs.next()) {
				// The task id argument fills the generator-id field of the result; null comes back
				// when nothing is stored.
				return new GeneratorHashInfo(targetDS, targetPartition, taskId, rs.getString(VALUE_COLUMN), rs.getLong(PROPAGATEDON_COLUMN), rs.getString(REASON_COLUMN));
			} else {
				return null;
			}
		}
	}

	/** Replaces the stored hashes with the given ones. All changes are committed together once every
	    hash has been written, so callers only see them if propagateHashes returned successfully. */
	public void propagateHashes(DSSDBConnection conn, List<PropagatedHashInfo> list) throws SQLException {
		// Start time for the duration logged after the commit.
		long before = System.currentTimeMillis();
		logger.infoV("Starting to propagate %d hashes", list.size());

		// All eight statements are prepared once and reused for every list entry;
		// try-with-resources closes them however the method exits.
		try (PreparedStatement deleteSrc = conn.prepareNonPersistedStatement(
				DeleteQueryBuilder.deleteFrom(resolveTable(SRC_DATASET_HASH_TABLE)).
				withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, SOURCE_DS_COLUMN, SOURCE_PARTITION_COLUMN).
				toSql(getDialect())); 

				PreparedStatement insertSrcDataset = conn.prepareNonPersistedStatement(
						InsertQueryBuilder.insertInto(resolveTable(SRC_DATASET_HASH_TABLE)).addColumns(SRC_DATASET_HASH_COLUMNS).toSQL(getDialect())); 

				PreparedStatement deleteSettings = conn.prepareNonPersistedStatement(
						DeleteQueryBuilder.deleteFrom(resolveTable(DATASET_SETTINGS_HASH_TABLE)).
						withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN).
						toSql(getDialect())); 

				PreparedStatement insertDatasetSettings = conn.prepareNonPersistedStatement(
						InsertQueryBuilder.insertInto(resolveTable(DATASET_SETTINGS_HASH_TABLE)).addColumns(DATASET_SETTINGS_HASH_COLUMNS).toSQL(getDialect())); 

				PreparedStatement deleteRecipeCode = conn.prepareNonPersistedStatement(
						DeleteQueryBuilder.deleteFrom(resolveTable(RECIPE_CODE_HASH_TABLE)).
						withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, RECIPE_ID_COLUMN).
						toSql(getDialect())); 

				PreparedStatement insertRecipeCode = conn.prepareNonPersistedStatement(
						InsertQueryBuilder.insertInto(resolveTable(RECIPE_CODE_HASH_TABLE)).addColumns(RECIPE_CODE_HASH_COLUMNS).toSQL(getDialect())); 

				PreparedStatement deleteGenerator = conn.prepareNonPersistedStatement(
						DeleteQueryBuilder.deleteFrom(resolveTable(GENERATOR_HASH_TABLE)).
						withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN, GENERATOR_ID_COLUMN).
						toSql(getDialect())); 

				PreparedStatement insertGenerator = conn.prepareNonPersistedStatement(
						InsertQueryBuilder.insertInto(resolveTable(GENERATOR_HASH_TABLE)).addColumns(GENERATOR_HASH_COLUMNS).toSQL(getDialect()))) {
			// Each entry is routed by its runtime type to its own table; an entry of none of the
			// four types is skipped without error, and the first matching branch wins.
			for (final PropagatedHashInfo phi: list) {
				if (phi instanceof SrcDatasetHashInfo) {
					SrcDatasetHashInfo src = (SrcDatasetHashInfo) phi;
					deleteSrc.setString(1, src.targetDS);
					deleteSrc.setString(2, src.targetPartition);
					deleteSrc.setString(3, src.sourceDS);
					deleteSrc.setString(4, src.sourcePartition);
					// Deleting the key before inserting keeps one row per key. With two recipe
					// entries for (A, p1, r) carrying h1 then h2, the second delete removes h1, so
					// only h2 remains.
					deleteSrc.execute();

					insertSrcDataset.setString(1, src.targetDS);
					insertSrcDataset.setString(2, src.targetPartition);
					insertSrcDataset.setString(3, src.sourceDS);
					insertSrcDataset.setString(4, src.sourcePartition);
					insertSrcDataset.setString(5, src.propagatedHash);
					// The stored timestamp is the current time at insert, not any timestamp
					// carried by the entry.
					insertSrcDataset.setLong(6, System.currentTimeMillis());
					insertSrcDataset.setString(7, src.reason);
					insertSrcDataset.execute();
				} else if (phi instanceof DatasetSettingsHashInfo) {
					DatasetSettingsHashInfo ds = (DatasetSettingsHashInfo) phi;
					deleteSettings.setString(1, ds.targetDS);
					deleteSettings.setString(2, ds.targetPartition);
					// Settings rows are keyed on target dataset and partition alone, so a new
					// settings hash replaces any earlier one for that partition.
					deleteSettings.execute();

					insertDatasetSettings.setString(1, ds.targetDS);
					insertDatasetSettings.setString(2, ds.targetPartition);
					insertDatasetSettings.setString(3, ds.propagatedHash);				
					insertDatasetSettings.setLong(4, System.currentTimeMillis());
					insertDatasetSettings.setString(5, ds.reason);
					insertDatasetSettings.execute();
				} else if (phi instanceof RecipeCodeHashInfo) {
					RecipeCodeHashInfo rc = (RecipeCodeHashInfo) phi;
					deleteRecipeCode.setString(1, rc.targetDS);
					deleteRecipeCode.setString(2, rc.targetPartition);
					deleteRecipeCode.setString(3, rc.recipeFullName);
					// The recipe full name is both a delete key and insert parameter 3.
					deleteRecipeCode.execute();

					insertRecipeCode.setString(1, rc.targetDS);
					insertRecipeCode.setString(2, rc.targetPartition);
					insertRecipeCode.setString(3, rc.recipeFullName);
					insertRecipeCode.setString(4, rc.propagatedHash);
					insertRecipeCode.setLong(5, System.currentTimeMillis());
					insertRecipeCode.setString(6, rc.reason);
					insertRecipeCode.execute();
				} else if (phi instanceof GeneratorHashInfo) {
					GeneratorHashInfo gh = (GeneratorHashInfo) phi;
					deleteGenerator.setString(1, gh.targetDS);
					deleteGenerator.setString(2, gh.targetPartition);
					deleteGenerator.setString(3, gh.taskId);
					// The task id is both a delete key and insert parameter 3.
					deleteGenerator.execute();

					insertGenerator.setString(1, gh.targetDS);
					insertGenerator.setString(2, gh.targetPartition);
					insertGenerator.setString(3, gh.taskId);
					insertGenerator.setString(4, gh.propagatedHash);				
					insertGenerator.setLong(5, System.currentTimeMillis());
					insertGenerator.setString(6, gh.reason);
					insertGenerator.execute();
				}
			}
			// Reached only after every entry was written; if any statement throws, the exception
			// leaves the method before this commit. An empty list still commits and logs.
			conn.commit();
			logger.infoV("Hashes propagated in %d ms", System.currentTimeMillis() - before);
		} 
	}

	/**
	 * Collects hashes from the source-dataset, recipe-code and generator tables for one target
	 * partition, in that order; settings hashes are not read here. Nothing is committed or rolled
	 * back.
	 */
	public List<PropagatedHashInfo> getAllPropagatedFor(DSSDBConnection conn, String targetDS, String targetPartition) throws SQLException {
		final List<PropagatedHashInfo> list = new ArrayList<PropagatedHashInfo>();

		// Both placeholders in every query are target dataset then target partition.
		String[] whereColumns = {TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN};
		try (final PreparedStatement getAllSrcDataset = conn.prepareNonPersistedStatement(
				SimpleSelectQueryBuilder.selectAll().
				from(resolveTable(SRC_DATASET_HASH_TABLE), "SRC_DATASET_HASH").
				wheres(whereColumns).toSQL(getDialect()));

				final PreparedStatement getAllRecipeCode = conn.prepareNonPersistedStatement(
						SimpleSelectQueryBuilder.selectAll().
						from(resolveTable(RECIPE_CODE_HASH_TABLE), "RECIPE_CODE_HASH").
						wheres(whereColumns).toSQL(getDialect()));

				final PreparedStatement getAllGenerator = conn.prepareNonPersistedStatement(
						SimpleSelectQueryBuilder.selectAll().
						from(resolveTable(GENERATOR_HASH_TABLE), "GENERATOR_HASH").
						wheres(whereColumns).toSQL(getDialect()))) {

			getAllSrcDataset.setString(1,  targetDS);
			getAllSrcDataset.setString(2, targetPartition);
			getAllSrcDataset.execute();
			try (final ResultSet rs = getAllSrcDataset.getResultSet()) {
				while (rs.next()) {
					// Results are the base type carrying only hash, timestamp and reason, so
					// callers cannot tell which table or key a value came from.
					list.add(new PropagatedHashInfo(rs.getString(VALUE_COLUMN), rs.getLong(PROPAGATEDON_COLUMN), rs.getString(REASON_COLUMN)));
				}				
			}
			getAllRecipeCode.setString(1, targetDS);
			getAllRecipeCode.setString(2, targetPartition);
			getAllRecipeCode.execute();
			try (final ResultSet rs = getAllRecipeCode.getResultSet()) {
				while (rs.next()) {
					// Recipe rows are appended after all source rows.
					list.add(new PropagatedHashInfo(rs.getString(VALUE_COLUMN), rs.getLong(PROPAGATEDON_COLUMN), rs.getString(REASON_COLUMN)));
				}				
			}
			
			getAllGenerator.setString(1, targetDS);
			getAllGenerator.setString(2, targetPartition);
			getAllGenerator.execute();
			try (final ResultSet rs = getAllGenerator.getResultSet()) {
				while (rs.next()) {
					// Generator rows come last, so the list order is source, recipe, generator.
					list.add(new PropagatedHashInfo(rs.getString(VALUE_COLUMN), rs.getLong(PROPAGATEDON_COLUMN), rs.getString(REASON_COLUMN)));
				}				
			}
		} 
		return list;
	}

	/**
	 * Removes every hash row whose target is the given dataset, across all four tables. Rows where
	 * the dataset appears only as a source stay.
	 */
	public void clearForDataset(DSSDBConnection conn, String fullDatasetName) throws SQLException {
		try {
			try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
					DeleteQueryBuilder.deleteFrom(resolveTable(SRC_DATASET_HASH_TABLE)).
					withParameterizedEqualWheres(TARGET_DS_COLUMN).
					toSql(getDialect()))) {
				ps.setString(1, fullDatasetName);
				ps.execute();
			}
			try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
					DeleteQueryBuilder.deleteFrom(resolveTable(RECIPE_CODE_HASH_TABLE)).
					withParameterizedEqualWheres(TARGET_DS_COLUMN).
					toSql(getDialect()))) {
				ps.setString(1, fullDatasetName);
				ps.execute();
			}
			try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
					DeleteQueryBuilder.deleteFrom(resolveTable(GENERATOR_HASH_TABLE)).
					withParameterizedEqualWheres(TARGET_DS_COLUMN).
					toSql(getDialect()))) {
				ps.setString(1, fullDatasetName);
				ps.execute();
			}
			try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
					DeleteQueryBuilder.deleteFrom(resolveTable(DATASET_SETTINGS_HASH_TABLE)).
					withParameterizedEqualWheres(TARGET_DS_COLUMN).
					toSql(getDialect()))) {
				ps.setString(1, fullDatasetName);
				ps.execute();
			}
			// One commit covers all four deletes, so on success they take effect together.
			conn.commit();
		} catch (SQLException e) {
			// Any SQL failure undoes the deletes made on this connection so far before the
			// exception is rethrown.
			conn.rollback();
			throw e;
		}
	}

	/**
	 * Same deletes as clearForDataset, but limited to the listed partitions of the dataset.
	 */
	public void clearForDatasetPartitions(DSSDBConnection conn, String fullDatasetName, List<String> partitionIds) throws SQLException {
		try {
			// Four fresh statements are prepared per partition; with ["p1", "p2"] that is eight
			// deletes before the single commit. An empty list only commits, and a repeated id just
			// deletes nothing the second time.
			for (String pid: partitionIds) {
			
				try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
						DeleteQueryBuilder.deleteFrom(resolveTable(SRC_DATASET_HASH_TABLE)).
						withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN).
						toSql(getDialect()))) {
					ps.setString(1, fullDatasetName);
					ps.setString(2, pid);
					ps.execute();
				}
				try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
						DeleteQueryBuilder.deleteFrom(resolveTable(RECIPE_CODE_HASH_TABLE)).
						withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN).
						toSql(getDialect()))) {
					ps.setString(1, fullDatasetName);
					ps.setString(2, pid);
					ps.execute();
				}
				try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
						DeleteQueryBuilder.deleteFrom(resolveTable(GENERATOR_HASH_TABLE)).
						withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN).
						toSql(getDialect()))) {
					ps.setString(1, fullDatasetName);
					ps.setString(2, pid);
					ps.execute();
				}
				try (final PreparedStatement ps = conn.prepareNonPersistedStatement(
						DeleteQueryBuilder.deleteFrom(resolveTable(DATASET_SETTINGS_HASH_TABLE)).
						withParameterizedEqualWheres(TARGET_DS_COLUMN, TARGET_PARTITION_COLUMN).
						toSql(getDialect()))) {
					ps.setString(1, fullDatasetName);
					ps.setString(2, pid);
					ps.execute();
				}
			}
			// A single commit covers all partitions, so either all listed partitions are cleared
			// or, after the rollback below, none are.
			conn.commit();
		} catch (SQLException e) {
			// Rollback before rethrowing, so a failure on a later partition also undoes the
			// deletes for earlier ones.
			conn.rollback();
			throw e;
		}
	}

	/**
	 * Static logger used by propagateHashes for its start and duration messages.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.timestamps.sql");
}
