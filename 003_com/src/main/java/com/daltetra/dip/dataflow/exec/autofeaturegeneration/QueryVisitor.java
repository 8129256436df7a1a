/*
 * Holds the state shared by visitors that turn the relationship graph into SQL. That state covers
 * the dialect, the identifier length limit, the catalog and schema of the primary dataset's table,
 * and lists of queries to run before and after the select query. Subclasses register intermediate
 * nodes as views with registerNewSQLView, which records each view in the maps given to the
 * constructor so it can be read like an input dataset. generateSqlViewQueries adds the matching
 * create and drop statements. The maps are changed in place, so the caller sees every view added.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public abstract class QueryVisitor implements Visitor {
    protected final SQLDialect dialect;

    protected final Integer identifierMaxLength;

    protected final AutoFeatureGenerationRecipePayloadParams params;

    // Map of the node ids to the name of the SQL view created for them
    @VisibleForTesting
    Map<Integer, String> viewNameByDataset;

    // Queries run before and after the select query
    protected final List<String> preSelectQueries;
    protected final List<String> postSelectQueries;

    protected String selectQuery;

    protected final Map<String, Dataset> datasetsMap;
    protected final Map<String, SQLTable> sqlTablesMap;

    // The database name. Not escaped.
    protected final @Nullable String catalog;
    // The database schema. Not escaped.
    protected final @Nullable String databaseSchema;


    /**
     * checkInput runs before the table lookups so a missing primary dataset fails with a clear
     * message instead of a null dereference. Every view then uses the primary table's catalog and
     * schema.
     */
    protected QueryVisitor(AutoFeatureGenerationRecipePayloadParams params, SQLDialect dialect, Map<Integer, String> viewNameByDataset, Map<String, Dataset> datasetsMap, Map<String, SQLTable> sqlTablesMap) {

        this.dialect = dialect;
        identifierMaxLength = FeatureUtils.getIdentifierMaxLength(dialect);
        this.datasetsMap = datasetsMap;
        this.sqlTablesMap = sqlTablesMap;

        String primaryDatasetName = params.getPrimaryDataset().name;

        checkInput(primaryDatasetName);
        catalog = sqlTablesMap.get(primaryDatasetName).getCatalog();
        databaseSchema = sqlTablesMap.get(primaryDatasetName).getSchemaNullIfBlank();

        this.viewNameByDataset = viewNameByDataset;
        this.params = params;
        preSelectQueries = new ArrayList<>();
        postSelectQueries = new ArrayList<>();
    }

    protected List<String> getPreSelectQueries() {
        return preSelectQueries;
    }

    protected List<String> getPostSelectQueries() {
        return postSelectQueries;
    }
    protected String getSelectQuery() {
        return selectQuery;
    }

    protected void generateSqlViewQueries(String viewName, String sqlQuery) {
        // On Spark, only a temporary view is created and no drop is queued. Other dialects create
        // a named view and put its drop at the front of the post-select list, so views are dropped
        // in reverse order of creation.
        if (dialect instanceof SparkSQLDialect sparkSQLDialect) {
            preSelectQueries.add(sparkSQLDialect.createTemporaryViewAs(dialect.getQuotedTableFullName(catalog, databaseSchema, viewName), sqlQuery));
        } else {
            preSelectQueries.add(getCreateViewInstruction(viewName) + sqlQuery);
            postSelectQueries.add(0, getDropViewInstruction(viewName));
        }
    }

    protected String getCreateViewInstruction(String viewName) {
        return dialect.getCreateViewInstruction(catalog, databaseSchema, viewName);
    }

    protected String getDropViewInstruction(String viewName) {
        return dialect.getDropViewInstruction(catalog, databaseSchema, viewName);
    }

    /**
     * Records the view under the node id and adds it to both lookup maps, so a later checkInput on
     * the view name passes and the view's schema is the node's.
     */
    protected void registerNewSQLView(RelationshipGraph.Node node, String viewName) {
        viewNameByDataset.put(node.getId(), viewName);
        addViewToSqlTables(viewName);
        addViewToSources(viewName, createDatasetFromView(node));
    }

    protected void addViewToSources(String viewName, Dataset dataset) {
        datasetsMap.put(viewName, dataset);
    }

    protected void addViewToSqlTables(String viewName) {
        sqlTablesMap.put(viewName, new SQLTable(catalog, databaseSchema, viewName));
    }

    /**
     * The dataset carries only the node's schema; no other property is set on it.
     */
    protected Dataset createDatasetFromView(RelationshipGraph.Node node) {
        Dataset dataset = new Dataset();
        dataset.setSchema(node.getSchema());
        return dataset;
    }

    /**
     * Both maps are checked so that later lookups by this name find an entry in each.
     */
    protected void checkInput(String datasetName) {
        if(!datasetsMap.containsKey(datasetName)) {
            throw ErrorContext.iae(String.format("Failed to retrieve the input dataset '%s': dataset is null", datasetName));
        }
        if(!sqlTablesMap.containsKey(datasetName)) {
            throw ErrorContext.iae(String.format("Failed to retrieve the input SQL table '%s': table is null", datasetName));
        }
    }
}
