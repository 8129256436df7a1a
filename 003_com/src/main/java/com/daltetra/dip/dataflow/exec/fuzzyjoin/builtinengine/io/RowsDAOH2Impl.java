package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.h2.DatasetToH2Loader;
import com.daltetra.dip.dataflow.exec.h2.H2DB;
import com.daltetra.dip.dataflow.exec.h2.H2dbFactory;
import com.daltetra.dip.dataflow.exec.joinlike.InputDescBase;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.H2V2SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.base.Joiner;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * H2 implementation of the {@link IRowsDAO} interface.
 * This class duplicates data in the H2 database from the left and right dataset (additional memory usage).
 */
public class RowsDAOH2Impl implements IRowsDAO {

    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    protected JobAuthCtxService jobAuthCtxService;
    @Autowired
    H2dbFactory h2dbFactory;

    private static final String TABLE_NAME_WITH_INDEX = "TABLE_%d";
    private H2DB database;
    private DatasetToH2Loader loader;
    private final H2SQLDialect h2SQLDialect = new H2V2SQLDialect();
    private final Map<Integer, Map<String, Type>> tableColumnTypesByTableId = new HashMap<>();

    /**
     * The order of these steps matters. Autowiring fills jobAuthCtxService, which makeLoader
     * needs. initDatabase uses the loader and sets database. createIndex and createMatchFlags then
     * work on that database.
     */
    public RowsDAOH2Impl(final JobActivity activity, final FuzzyJoinRecipePayloadParams payload) throws Exception {
        SpringUtils.getInstance().autowire(this);

        try {
            makeLoader(activity, jobAuthCtxService.getAuthCtx());
            initDatabase(activity, payload);
            createIndex();
            createMatchFlags();
        } catch (Exception e) {
            logger.error("Input datasets could not be loaded inside H2 database", e);
            if (loader != null) {
                close();
            }
            throw e;
        }
    }

    /**
     * Gets a row
     *
     * @param table    the table input id where we want to retrieve the row
     * @param indexRow the index of the row we want to retrieve
     * @return the row as a map of column names to values
     * @throws SQLException if the index is not found
     */
    @Override
    public Map<String, String> getRow(final int table, final int indexRow) throws SQLException {
        final Map<String, String> row = new HashMap<>();
        // INDEX_ROW_<table> is added by createIndex and holds values from 1 to the row count, so
        // the first loaded row has index 1.
        final String sql = String.format("SELECT * FROM TABLE_%d WHERE INDEX_ROW_%d = ?", table, table);

        try (PreparedStatement st = database.getConn().prepareStatement(sql)) {
            st.setInt(1, indexRow);
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData data = rs.getMetaData();
                // If no row has this index, next() returns false and reading the columns in
                // fillRow throws SQLException, which is logged and rethrown below.
                rs.next();
                fillRow(table, rs, data, row);
            }
        } catch (SQLException e) {
            logger.error("Row index does not exist", e);
            throw e;
        }

        return row;
    }

    /**
     * Counts how many lines there is
     *
     * @param table the table input id we should count rows
     * @return the number of rows inside a table
     * @throws SQLException
     */
    @Override
    public int countRows(int table) throws SQLException {
        String sql = String.format("SELECT COUNT(*) FROM TABLE_%d", table);

        int count;
        try (Statement st = database.getConn().createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            count = rs.getInt(1);
        }
        return count;
    }

    /**
     * Create an empty statement necessary to compute {@code selectAllRows()}
     *
     * @return a new empty statement
     * @throws SQLException
     */
    @Override
    public Statement createStatement() throws SQLException {
        // The caller owns this statement and must keep it open while reading the ResultSet from
        // selectAllRows, because closing a JDBC statement closes its result sets.
        return database.getConn().createStatement();
    }

    /**
     * Selects all rows inside a table in order of index
     *
     * @param table the table input id where we need to have all rows
     * @param st    a statement used to execute the queries to retrieve the rows
     * @return a resultSet iterator on the returned queries.
     * @throws SQLException
     */
    @Override
    public ResultSet selectAllRows(final int table, Statement st) throws SQLException {
        // Sorting on INDEX_ROW returns rows in load order, because createIndex numbered them with
        // ROWNUM() right after loading.
        String sql = String.format("SELECT * FROM TABLE_%d ORDER BY INDEX_ROW_%d ASC", table, table);

        return st.executeQuery(sql);
    }

    private void makeLoader(final JobActivity activity, final AuthCtx authCtx) throws Exception {
        final FlowRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        loader = new DatasetToH2Loader(authCtx, activity.warnContext, recipe.getProjectKey(), h2dbFactory.createFor(recipe.getProjectKey()));
    }

    private void initDatabase(final JobActivity activity, final FuzzyJoinRecipePayloadParams params) throws Exception {
        final List<FlowDataset> sources = activity.getSubgraph().getSourceDatasets();

        // The table id is the position of the input in virtualInputs. getRow, fillRow and the
        // other accessors take this id, and only tables 0 and 1 get index and match-flag columns.
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            InputDescBase vi = params.virtualInputs.get(i);
            logger.info(String.format("Creating table %d", i));
            Dataset dataset = ServiceUtils.getDataset(activity, datasetsDAO, vi.name);
            String tableName = getH2TableName(i);
            List<String> columnNames = listColumnNames(dataset);

            // get column types to read each row correctly
            final Map<String, Type> columnTypes = new HashMap<>();
            for (final SchemaColumn column : dataset.getSchema().columns) {
                // The schema column object itself is changed to STRING, so the GEOPOINT type is
                // also lost for any later user of this Dataset instance.
                if (column.getType().equals(Type.GEOPOINT)) {
                    // latitude, longitude
                    column.setType(Type.STRING);
                }
                columnTypes.put(column.getName(), column.getType());
            }
            // fillRow uses this map to decode typed values. Columns missing from it, such as
            // INDEX_ROW_x and MATCH_FLAG_x, are read as raw strings.
            tableColumnTypesByTableId.put(i, columnTypes);

            // Select all columns
            StreamableDatasetSelection full = StreamableDatasetSelection.full();

            if (dataset.getPartitioningSchema().isPartitioned()) {
                // vi.index selects the source dataset whose partitions apply. It can differ from
                // i, the table id.
                full.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(sources.get(vi.index)));
            }

            loader.load(dataset, full, tableName, columnNames, null);
        }

        // database is set only after every input has loaded. If any load fails, it stays null and
        // the constructor rethrows.
        this.database = loader.h2db;
    }

    private void createIndex() throws SQLException {
        try (Statement st = database.getConn().createStatement()) {
            for (int table = 0; table < 2; table++) {
                logger.info(String.format("Creating index for table %d", table));
                String tableName = getH2TableName(table);

                // This adds the column, fills it with 1..n in insertion order, then adds a unique
                // hash index for the point lookups in getRow and setRowAsMatch. For example, a
                // 3-row table gets 1, 2 and 3.
                st.execute(String.format("ALTER TABLE \"%s\" ADD INDEX_ROW_%d BIGINT", tableName, table));
                st.execute(String.format("UPDATE \"%s\" SET INDEX_ROW_%d = ROWNUM()", tableName, table));
                st.execute(String.format("CREATE UNIQUE HASH INDEX INDEX_ROW_%d ON \"%s\" (INDEX_ROW_%d)", table, tableName, table));
            }
        }
    }

    private static String getH2TableName(final int index) {
        return String.format(TABLE_NAME_WITH_INDEX, index);
    }

    private List<String> listColumnNames(final Dataset dataset) {
        final List<String> columnNames = new ArrayList<>();

        for (final SchemaColumn column : dataset.getSchema().columns) {
            columnNames.add(column.getName());
        }

        return columnNames;
    }

    @Override
    public void close() {
        try {
            // A failure on close is logged and not propagated.
            this.loader.close();
        } catch (final Exception e) {
            logger.error("Could not close H2 database properly", e);
        }
    }

    /**
     * Gets rows that did not have any match yet
     *
     * @param table the table input id where we look for unmatched rows
     * @return a list of unmatched rows
     * @throws SQLException
     */
    @Override
    public List<Map<String, String>> getUnmatchedRows(final int table) throws SQLException {
        final List<Map<String, String>> rows = new ArrayList<>();

        // All unmatched rows are loaded into memory at once. This depends on createMatchFlags
        // having set every flag to false rather than leaving it NULL.
        final String sql = String.format("SELECT * FROM TABLE_%d WHERE MATCH_FLAG_%d = false", table, table);

        try (final Statement st = database.getConn().createStatement();
             final ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData data = rs.getMetaData();
            while (rs.next()) {
                final Map<String, String> row = new HashMap<>();
                fillRow(table, rs, data, row);
                rows.add(row);
            }
        } catch (final SQLException e) {
            logger.error("Error when fetching unmatched rows", e);
            throw e;
        }

        return rows;
    }

    @Override
    public void fillRow(final int table, final ResultSet rs, final ResultSetMetaData data, final Map<String, String> row) throws SQLException {
        // table must be an id loaded by initDatabase, otherwise columnTypes is null.
        Map<String, Type> columnTypes = tableColumnTypesByTableId.get(table);

        for (int i = 1; i <= data.getColumnCount(); i++) {
            String columnName = data.getColumnName(i);
            String value;
            if (columnTypes.containsKey(columnName)) {
                SchemaColumn schemaColumn = new SchemaColumn(columnName, columnTypes.get(columnName));
                // Dates are rendered in the JVM default time zone.
                value = h2SQLDialect.getValueAsDSSString(rs, data.getColumnType(i), i, schemaColumn, true, false, DateTimeZone.getDefault());
            } else {
                // For columns INDEX_ROW_X and MATCH_FLAG_X
                value = rs.getString(i);
            }

            row.put(columnName, value);
        }
    }

    /**
     * Sets rows as a match
     *
     * @param table    the table input id where we want to set the match
     * @param indexRow the indexes of the rows to flag as matched
     * @throws SQLException
     */
    @Override
    public void setRowAsMatch(final int table, final Collection<Integer> indexRow) throws SQLException {
        // The indexes are inlined as a comma list, so [3, 7] gives "IN (3,7)".
        final String sql = String.format("UPDATE TABLE_%d SET MATCH_FLAG_%d = true WHERE INDEX_ROW_%d in (%s)", table, table, table,
                Joiner.on(",").join(indexRow));
        final SQLConnectionProvider.SQLConnectionWrapper conn = database.getConn();

        try (final Statement st = conn.createStatement()) {
            st.executeUpdate(sql);
        } catch (final SQLException e) {
            logger.error("Row index does not exist", e);
            throw e;
        }
    }

    private void createMatchFlags() throws SQLException {
        try (final Statement st = database.getConn().createStatement()) {
            for (int table = 0; table < 2; table++) {
                logger.info(String.format("Creating match flag for table %d", table));
                String tableName = getH2TableName(table);
                st.execute(String.format("ALTER TABLE \"%s\" ADD MATCH_FLAG_%d BOOLEAN", tableName, table));
                // ALTER TABLE leaves existing rows NULL, and "= false" does not match NULL in SQL,
                // so without this update getUnmatchedRows would return nothing.
                st.execute(String.format("UPDATE \"%s\" SET MATCH_FLAG_%d = false", tableName, table));
            }
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.fuzzyjoin.RowsDAO");

}
