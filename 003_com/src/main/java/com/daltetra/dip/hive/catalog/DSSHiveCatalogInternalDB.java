/*
 * Keeps a local copy of Hive catalog tables and partitions in two SQL tables, HIVE_TABLES and
 * HIVE_PARTITIONS, inside an internal database managed by AbstractDSSDBService. SQL strings are
 * built once per instance from the column arrays. Each public method acquires a connection, binds
 * parameters by position in the same order as those arrays, runs its statements, commits, and
 * wraps any plain SQLException in a CodedSQLException. Table rows hold the storage descriptor and
 * partition keys as JSON text, and partition rows link to their table only through DB_NAME and
 * TABLE_NAME. Databases have no rows of their own and are derived as the distinct DB_NAME values
 * of table rows.
 */
package com.daltetra.dip.hive.catalog;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class DSSHiveCatalogInternalDB extends AbstractDSSDBService {
    /*

    This class implements a DSS internal database that maintains an up to date
    copy of all the HMS databases, tables and partitions.

    Partitions are tied to tables and any table update should update the partitions at the same time
     */

    private static final int SCHEMA_VERSION = 1;
    /**
     * The same name is used both to locate the database file through ApplicationConfigurator and
     * as the database name passed to the base service.
     */
    private static final String DB_NAME = "hive-catalog";

    private static final String TABLES_TABLE = "HIVE_TABLES";
    private static final String PARTITIONS_TABLE = "HIVE_PARTITIONS";

    /**
     * SCHEMA_VERSION is handed to the base class, which passes the stored version to initDB so the
     * schema is created only on a fresh database.
     */
    public DSSHiveCatalogInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME,"hive-catalog", SCHEMA_VERSION, true);
    }

    /**
     * Lists both SQL table names, table rows first and partition rows second.
     */
    public static final List<String> TABLES = ImmutableList.of(
            TABLES_TABLE, PARTITIONS_TABLE
    );

    private static final String PROJECT_KEY_COLUMN = "PROJECT_KEY";
    private static final String DATASET_NAME_COLUMN = "DATASET_NAME";
    private static final String DB_NAME_COLUMN = "DB_NAME";
    private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
    private static final String STORAGE_DESCRIPTOR_COLUMN = "STORAGE_DESCRIPTOR";
    private static final String PARTITION_KEYS_COLUMN = "PARTITION_KEYS";
    private static final String PARTITION_ID_COLUMN = "PARTITION_ID";
    private static final String HIVE_PARTITION_NAME_COLUMN = "HIVE_PARTITION_NAME";
    private static final String LOCATION_COLUMN = "LOCATION";

    /**
     * The order here fixes the column order of insertTable, and doInsertTable binds parameters 1
     * to 6 by position in this order, so reordering these entries needs the same change there.
     */
    private static final SchemaColumn[] tablesColumns = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(DATASET_NAME_COLUMN, Type.STRING),
            new SchemaColumn(DB_NAME_COLUMN, Type.STRING),
            new SchemaColumn(TABLE_NAME_COLUMN, Type.STRING),
            new SchemaColumn(STORAGE_DESCRIPTOR_COLUMN, Type.STRING),
            new SchemaColumn(PARTITION_KEYS_COLUMN, Type.STRING)
    };

    /**
     * The order here fixes the column order of insertPartition; both partition inserts bind
     * parameters 1 to 5 in this order. Partition rows carry no project key or dataset name.
     */
    private static final SchemaColumn[] partitionsColumns = new SchemaColumn[]{
            new SchemaColumn(DB_NAME_COLUMN, Type.STRING),
            new SchemaColumn(TABLE_NAME_COLUMN, Type.STRING),
            new SchemaColumn(PARTITION_ID_COLUMN, Type.STRING),
            new SchemaColumn(HIVE_PARTITION_NAME_COLUMN, Type.STRING),
            new SchemaColumn(LOCATION_COLUMN, Type.STRING)
    };

    /**
     * These instance initializers run after the superclass constructor returns, so resolveTable
     * and getDialect are called on a fully built base service.
     */
    private final String insertTable = InsertQueryBuilder.insertInto(resolveTable(TABLES_TABLE ))
            .addColumns(tablesColumns)
            .toSQL(this.getDialect());

    /**
     * Deletes every row with the given database and table name, so any duplicate rows for that
     * pair are removed together.
     */
    private final String dropTable = DeleteQueryBuilder.deleteFrom(resolveTable(TABLES_TABLE ))
            .withParameterizedEqualWheres(DB_NAME_COLUMN, TABLE_NAME_COLUMN)
            .toSql(this.getDialect());

    /**
     * Parameters are bound as database name, then table name.
     */
    private final String getTable = SimpleSelectQueryBuilder.selectAll()
            .from(resolveTable(TABLES_TABLE ))
            .wheres(DB_NAME_COLUMN, TABLE_NAME_COLUMN)
            .toSQL(this.getDialect());

    private final String listTables = SimpleSelectQueryBuilder.selectAll()
            .from(resolveTable(TABLES_TABLE ))
            .wheres(DB_NAME_COLUMN)
            .toSQL(this.getDialect());

    private final String getPartitionByHivePartitionName = SimpleSelectQueryBuilder.selectAll()
            .from(resolveTable(PARTITIONS_TABLE ))
            .wheres(DB_NAME_COLUMN, TABLE_NAME_COLUMN, HIVE_PARTITION_NAME_COLUMN)
            .toSQL(this.getDialect());

    private final String listPartitions = SimpleSelectQueryBuilder.selectAll()
            .from(resolveTable(PARTITIONS_TABLE ))
            .wheres(DB_NAME_COLUMN, TABLE_NAME_COLUMN)
            .toSQL(this.getDialect());

    /**
     * Returns a row only when at least one table is recorded under the given database name, which
     * is how databaseExists decides its answer.
     */
    private final String getDatabase = SimpleSelectQueryBuilder.select(DB_NAME_COLUMN)
            .distinct()
            .from(resolveTable(TABLES_TABLE ))
            .wheres(DB_NAME_COLUMN)
            .toSQL(this.getDialect());

    /**
     * A database with no recorded tables never appears in this result.
     */
    private final String listDatabases = SimpleSelectQueryBuilder.select(DB_NAME_COLUMN)
            .distinct()
            .from(resolveTable(TABLES_TABLE ))
            .toSQL(this.getDialect());

    private final String insertPartition = InsertQueryBuilder.insertInto(resolveTable(PARTITIONS_TABLE ))
            .addColumns(partitionsColumns)
            .toSQL(this.getDialect());

    private final String dropTablePartitions = DeleteQueryBuilder.deleteFrom(resolveTable(PARTITIONS_TABLE ))
            .withParameterizedEqualWheres(DB_NAME_COLUMN, TABLE_NAME_COLUMN)
            .toSql(this.getDialect());

    /**
     * Matches on the DSS partition id rather than the Hive partition name; used by both the public
     * dropPartitionByDSSPartitionId and doDropPartition.
     */
    private final String dropPartitionByDSSPartitionId = DeleteQueryBuilder.deleteFrom(resolveTable(PARTITIONS_TABLE ))
            .withParameterizedEqualWheres(DB_NAME_COLUMN, TABLE_NAME_COLUMN, PARTITION_ID_COLUMN)
            .toSql(this.getDialect());


    /**
     * Spring calls this once the bean is built; create() comes from the base service and leads to
     * initDB.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        // Only a fresh database (stored version 0) gets tables and indexes; any other stored
        // version does nothing here, so raising SCHEMA_VERSION needs a new branch for the upgrade.
        if (currentSchemaVersion == 0) {
            try (Statement st = conn.createStatement()) {
                createTable(TABLES_TABLE, tablesColumns, null, st);
                createTable(PARTITIONS_TABLE, partitionsColumns, null, st);

                // to retrieve all the tables of a schema
                createAnonymousIndex(TABLES_TABLE, new String[]{DB_NAME_COLUMN}, st);

                // To retrieve a specific table in a schema
                createAnonymousIndex(TABLES_TABLE, new String[]{DB_NAME_COLUMN,TABLE_NAME_COLUMN}, st);

                // To retrieve a specific partition based on the DSS partition id
                createAnonymousIndex(PARTITIONS_TABLE, new String[]{DB_NAME_COLUMN,TABLE_NAME_COLUMN,PARTITION_ID_COLUMN}, st);

                // To retrieve a specific partition based on the hive partition name
                createAnonymousIndex(PARTITIONS_TABLE, new String[]{DB_NAME_COLUMN,TABLE_NAME_COLUMN, HIVE_PARTITION_NAME_COLUMN}, st);
            }
        }
    }

    /**
     * Inserts one table row and commits. Unlike the replace and update methods it does not delete
     * first, so calling it twice for the same database and table leaves two rows, and getTable
     * then reads whichever comes first.
     */
    public void createTable(DSSHiveCatalogTable table) throws CodedSQLException {
        try(DSSDBConnection conn = acquireConnection()) {
            doInsertTable(table, conn);
            conn.commit();
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Rewrites a table and its whole partition set on one connection with a single commit at the
     * end. A null or empty list leaves the table with no partitions. Every partition row takes its
     * database and table names from the table argument, not from the partition.
     */
    public void replaceTableWithPartitions(DSSHiveCatalogTable table, List<DSSHiveCatalogPartition> partitions) throws CodedSQLException {

        // Logs the full JSON of the table and all partitions at info level, so a large partition
        // list gives a large log line.
        logger.info("Replacing table with partitions: " + JSON.log(table) + " parts=" + JSON.log(partitions));

        try(DSSDBConnection conn = acquireConnection()) {

            // Both deletes run before the insert so the pair ends with exactly one table row and
            // only the partitions passed in.
            doDropTable(table, conn);
            doDropPartitions(table, conn);

            doInsertTable(table, conn);
            if(partitions != null) {
                PreparedStatement ipPS = getPreparedStatement(conn, this.insertPartition);
                for(DSSHiveCatalogPartition partition: partitions) {
                    // One prepared statement is reused for every partition, so parameters are
                    // cleared and the index restarts at 0 each turn, making the first bind
                    // position 1.
                    ipPS.clearParameters();
                    int i = 0;
                    ipPS.setString(++i, table.dbName);
                    ipPS.setString(++i, table.tableName);
                    ipPS.setString(++i, partition.partitionId);
                    ipPS.setString(++i, partition.hivePartitionName);
                    ipPS.setString(++i, partition.location);
                    // Each partition is executed as its own insert; none is visible to other
                    // connections until the commit below.
                    ipPS.execute();
                }
            }

            conn.commit();
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private void doDropPartitions(DSSHiveCatalogTable table, DSSDBConnection conn) throws SQLException {
        doDropPartitions(table.dbName, table.tableName, conn);
    }

    /**
     * Runs without committing; the caller owns the connection and commits.
     */
    private void doDropPartitions(String dbName, String tableName, DSSDBConnection conn) throws SQLException {
        int i=0;
        PreparedStatement dtpPS = getPreparedStatement(conn, this.dropTablePartitions);
        dtpPS.setString(++i, dbName);
        dtpPS.setString(++i, tableName);
        dtpPS.execute();
    }

    /**
     * Commits on its own connection; an id that matches no row deletes nothing and raises no
     * error.
     */
    public void dropPartitionByDSSPartitionId(String dbName, String tableName, String partitionId) throws CodedSQLException {

        try(DSSDBConnection conn = acquireConnection()) {
            int i=0;
            PreparedStatement dtpPS = getPreparedStatement(conn, this.dropPartitionByDSSPartitionId);
            dtpPS.setString(++i, dbName);
            dtpPS.setString(++i, tableName);
            dtpPS.setString(++i, partitionId);
            dtpPS.execute();
            conn.commit();
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Removes all partition rows of the table but keeps the table row itself.
     */
    public void dropAllPartitions(String dbName, String tableName) throws CodedSQLException {
        try(DSSDBConnection conn = acquireConnection()) {
            doDropPartitions(dbName, tableName, conn);
            conn.commit();
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Refreshes the table row and replaces only the one partition whose DSS id matches, keeping
     * the others. For example, with stored partitions p1 and p2, updating with p2 leaves p1 as it
     * was and rewrites p2's row. A null partition only refreshes the table row.
     */
    public void updateTableWithPartition(DSSHiveCatalogTable table, DSSHiveCatalogPartition partition) throws CodedSQLException {
        try(DSSDBConnection conn = acquireConnection()) {

            doDropTable(table, conn);
            doInsertTable(table, conn);

            if(partition != null) {
                // The delete by DSS partition id before the insert keeps one row per id for this
                // table; a row with the same Hive name but a different id would not be removed.
                doDropPartition(table, partition, conn);

                PreparedStatement ipPS = getPreparedStatement(conn, this.insertPartition);
                int i = 0;
                ipPS.setString(++i, table.dbName);
                ipPS.setString(++i, table.tableName);
                ipPS.setString(++i, partition.partitionId);
                ipPS.setString(++i, partition.hivePartitionName);
                ipPS.setString(++i, partition.location);
                ipPS.execute();
            }

            conn.commit();

        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Runs without committing and matches on the DSS partition id, binding database, table, then
     * id.
     */
    private void doDropPartition(DSSHiveCatalogTable table, DSSHiveCatalogPartition partition, DSSDBConnection conn) throws SQLException {
        int i=0;
        PreparedStatement dtpPS = getPreparedStatement(conn, this.dropPartitionByDSSPartitionId);
        dtpPS.setString(++i, table.dbName);
        dtpPS.setString(++i, table.tableName);
        dtpPS.setString(++i, partition.partitionId);
        dtpPS.execute();
    }

    /**
     * The storage descriptor and partition keys are stored as JSON text through JSON.json, and
     * readTable parses them back with JSON.parse. Runs without committing.
     */
    private void doInsertTable(DSSHiveCatalogTable table, DSSDBConnection conn) throws SQLException {
        int i = 0;
        PreparedStatement itPS = getPreparedStatement(conn, this.insertTable);
        itPS.setString(++i, table.projectKey);
        itPS.setString(++i, table.datasetName);
        itPS.setString(++i, table.dbName);
        itPS.setString(++i, table.tableName);
        itPS.setString(++i, JSON.json(table.sd));
        itPS.setString(++i, JSON.json(table.partitionKeys));
        itPS.execute();
    }

    private void doDropTable(DSSHiveCatalogTable table, DSSDBConnection conn) throws SQLException {
        doDropTable(table.dbName, table.tableName, conn);
    }

    /**
     * Deletes only the table row; partition rows of that table are left in place.
     */
    private void doDropTable(String dbName, String tableName, DSSDBConnection conn) throws SQLException {
        int i=0;

        PreparedStatement dtPS = getPreparedStatement(conn, this.dropTable);
        dtPS.setString(++i, dbName);
        dtPS.setString(++i, tableName);
        dtPS.execute();
    }

    /**
     * Partition rows of the table stay behind; dropAllPartitions must also be called to remove
     * them.
     */
    public void dropTable(String dbName, String tableName) throws CodedSQLException {

        try(DSSDBConnection conn = acquireConnection()) {
            doDropTable(dbName, tableName, conn);
            conn.commit();
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Reads only the first matching row. When none matches, a NotFoundException naming db.table
     * reaches the caller.
     */
    public DSSHiveCatalogTable getTable(String dbName, String tableName) throws CodedSQLException, NotFoundException {
        try(DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, this.getTable);
            ps.setString(++i, dbName);
            ps.setString(++i, tableName);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return readTable(rs);

            } else {
                throw new NotFoundException("Table not found: " + dbName + "." + tableName);
            }
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Runs the same query as getTable but returns null instead of throwing when the table is
     * missing; it also returns null when the stored project key is SQL NULL.
     */
    public String getProjectKeyOfTableOrNull(String dbName, String tableName) throws CodedSQLException {
        try(DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, this.getTable);
            ps.setString(++i, dbName);
            ps.setString(++i, tableName);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return rs.getString(PROJECT_KEY_COLUMN);
            } else {
                return null;
            }
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * True when at least one table row has this database name, false otherwise.
     */
    public boolean databaseExists(String dbName) throws CodedSQLException {
        try(DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, this.getDatabase);
            ps.setString(++i, dbName);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            return rs.next();
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Looks up by Hive partition name, reading only the first matching row, and throws
     * NotFoundException when none matches.
     */
    public DSSHiveCatalogPartition getPartitionByHivePartitionName(String dbName, String tableName, String hivePartitionName) throws CodedSQLException, NotFoundException {
        try(DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, this.getPartitionByHivePartitionName);
            ps.setString(++i, dbName);
            ps.setString(++i, tableName);
            ps.setString(++i, hivePartitionName);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return readPartition(rs);

            } else {
                throw new NotFoundException("Partition not found: " + dbName + "." + tableName + " " + hivePartitionName);
            }
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * An unknown database gives an empty list rather than an exception.
     */
    public List<DSSHiveCatalogTable> listTables(String dbName) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, this.listTables);
            ps.setString(++i, dbName);
            ps.execute();
            List<DSSHiveCatalogTable> ret = new ArrayList<>();
            ResultSet rs = ps.getResultSet();

            while (rs.next()) {
                DSSHiveCatalogTable p = readTable(rs);
                ret.add(p);
            }
            return ret;
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Nothing matching gives an empty list; this body does not raise NotFoundException.
     */
    public List<DSSHiveCatalogPartition> listPartitions(String dbName, String tableName) throws CodedSQLException, NotFoundException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, this.listPartitions);
            ps.setString(++i, dbName);
            ps.setString(++i, tableName);
            ps.execute();
            List<DSSHiveCatalogPartition> ret = new ArrayList<>();
            ResultSet rs = ps.getResultSet();

            while (rs.next()) {
                ret.add(readPartition(rs));
            }
            return ret;
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Each name appears once because the query uses DISTINCT.
     */
    public List<String> listDatabases() throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, this.listDatabases);
            ps.execute();
            List<String> ret = new ArrayList<>();
            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                ret.add(rs.getString(DB_NAME_COLUMN));
            }
            return ret;
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Columns are read by name, so the SELECT column order does not matter here. The anonymous
     * TypeToken subclass keeps the List<SchemaColumn> element type so partition keys come back
     * typed.
     */
    private DSSHiveCatalogTable readTable(ResultSet rs) throws SQLException {
        DSSHiveCatalogTable table = new DSSHiveCatalogTable();

        table.projectKey = rs.getString(PROJECT_KEY_COLUMN);
        table.datasetName = rs.getString(DATASET_NAME_COLUMN);
        table.dbName = rs.getString(DB_NAME_COLUMN);
        table.tableName = rs.getString(TABLE_NAME_COLUMN);
        table.sd = JSON.parse(rs.getString(STORAGE_DESCRIPTOR_COLUMN), DSSHiveCatalogTable.DSSHiveCatalogTableStorageDescriptor.class);
        table.partitionKeys = JSON.parse(rs.getString(PARTITION_KEYS_COLUMN), new TypeToken<List<SchemaColumn>>(){});

        return table;
    }

    /**
     * Database and table names are not copied into the result; callers already know them from
     * their query arguments.
     */
    private DSSHiveCatalogPartition readPartition(ResultSet rs) throws SQLException {
        DSSHiveCatalogPartition p = new DSSHiveCatalogPartition();
        p.location = rs.getString(LOCATION_COLUMN);
        p.partitionId = rs.getString(PARTITION_ID_COLUMN);
        p.hivePartitionName = rs.getString(HIVE_PARTITION_NAME_COLUMN);
        return p;
    }



    /**
     * Static, so it is ready before any instance method logs, even though it is declared last.
     */
    private static Logger logger = Logger.getLogger("dku.hive.catalog.db");

}
