/*
 * Builds a map of variables that describe a dataset's table, schema, catalog, database or query,
 * for use where SQL text refers to the dataset. A DatasetVariableUsageContext carries the auth
 * context, the dataset and a label used in messages, and it decides each variable's key. Its
 * InRecipeVariableUsageContext subclass, made through its Builder, keys by the dataset smart
 * reference instead, and also writes a second key indexed by recipe role.
 * getSQLVariablesForDataset checks which kind of dataset it has and opens a handler where one is
 * needed. It sends every value through putVariable, which writes one key for a plain context and
 * two keys for an in-recipe one.
 */
package com.daltetra.dip.dataflow.utils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreSynchronizationUtils;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DatasetVariablesUtils {

    private static final DKULogger logger = DKULogger.getLogger(DatasetVariablesUtils.class);

    /**
     * Keys each variable as the variable type, a colon and the dataset's plain name; the usage
     * label is only used to start log and error messages.
     */
    public static class DatasetVariableUsageContext {
        protected final AuthCtx authCtx;
        protected final Dataset dataset;
        protected final String usageLabel;

        public DatasetVariableUsageContext(
            final AuthCtx authCtx, final Dataset dataset, final String usageLabel
        ) {
            this.authCtx = authCtx;
            this.dataset = dataset;
            this.usageLabel = usageLabel;
        }

        /**
         * For a dataset named orders and the type tbl, this gives tbl:orders.
         */
        public String generateVariableName(final String variableType) {
            return variableType + (":" + dataset.getName());
        }

        public AuthCtx getAuthCtx() { return authCtx; }
        public Dataset getDataset() { return dataset; }
        public String getUsageLabel() { return usageLabel;}
    }

    /**
     * Context for a dataset used inside a recipe. The role and index give recipe-local names, the
     * smart reference replaces the plain name in the main key, and the two flags control how query
     * datasets are handled.
     */
    public static class InRecipeVariableUsageContext extends DatasetVariableUsageContext {
        private final String role;
        private final int indexInRole;
        private final String datasetSmartRef;
        private final boolean recipeOnlySupportsSingleSelectStatement;
        private final boolean isForHiveValidation;

        public InRecipeVariableUsageContext(
            final AuthCtx authCtx, final Dataset dataset, final String usageLabel,
            final boolean isForHiveValidation, final boolean recipeOnlySupportsSingleSelectStatement,
            final String role, final int indexInRole, final String datasetSmartRef
        ) {
            super(authCtx, dataset, usageLabel);
            this.role = role;
            this.indexInRole = indexInRole;
            this.datasetSmartRef = datasetSmartRef;
            this.recipeOnlySupportsSingleSelectStatement = recipeOnlySupportsSingleSelectStatement;
            this.isForHiveValidation = isForHiveValidation;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Example: role input, index 0 and type tbl give input:tbl:0, whichever dataset fills that
         * slot.
         */
        public String generateRecipeIndexedName(final String variableType) {
            return role + (":" + variableType + ":" + indexInRole);
        }

        /**
         * Uses the smart reference rather than the plain name, so tbl with reference ref gives
         * tbl:ref.
         */
        @Override
        public String generateVariableName(final String variableType) {
            return variableType + (":" + datasetSmartRef);
        }

        public int getIndexInRole() { return indexInRole; }
        public boolean onlySupportsSingleSelectStatement() { return recipeOnlySupportsSingleSelectStatement; }
        public boolean isForHiveValidation() { return isForHiveValidation; }

        public static class Builder {
            private AuthCtx authCtx;
            private Dataset dataset;
            private String usageLabel;
            private boolean isForHiveValidation = false;
            /**
             * With this default a recipe context is strict: a query dataset that is not exactly
             * one SELECT causes an error unless this is set to false.
             */
            private boolean onlySupportsSingleSelectStatement = true;
            private String role;
            private int indexInRole;
            private String datasetSmartRef;

            public Builder withAuthCtx(final AuthCtx authCtx){ this.authCtx = authCtx; return this; }
            public Builder withDataset(final Dataset dataset){ this.dataset = dataset; return this; }
            public Builder withUsageLabel(final String usageLabel){ this.usageLabel = usageLabel; return this; }
            public Builder withIsForHiveValidation(final boolean isForHiveValidation){ this.isForHiveValidation = isForHiveValidation; return this; }
            public Builder withOnlySupportsSingleSelectStatement(final boolean onlySupportsSingleSelectStatement){ this.onlySupportsSingleSelectStatement = onlySupportsSingleSelectStatement; return this; }
            /**
             * Role and index are set together because generateRecipeIndexedName needs both; if
             * this is never called, role stays null and the index stays 0.
             */
            public Builder withIndexInRole(final String role, final int indexInRole){ this.role = role; this.indexInRole = indexInRole; return this; }
            public Builder withDatasetSmartRef(final String datasetSmartRef){ this.datasetSmartRef = datasetSmartRef; return this; }

            public InRecipeVariableUsageContext build() {
                return new InRecipeVariableUsageContext(authCtx, dataset, usageLabel, isForHiveValidation, onlySupportsSingleSelectStatement, role, indexInRole, datasetSmartRef);
            }
        }

    }

    /**
     * Returns an empty map when the dataset matches none of the handled kinds. Each branch is
     * tested on its own and writes through putVariable, so a later matching branch would overwrite
     * an earlier tbl key.
     */
    public static Map<String, String> getSQLVariablesForDataset(
        final DatasetVariableUsageContext usageContext
    ) throws IOException, DKUSecurityException {
        final AuthCtx authCtx = usageContext.getAuthCtx();
        final Dataset dataset = usageContext.getDataset();
        final String usageLabel = usageContext.getUsageLabel();
        final Map<String, String> result = new HashMap<>();

        // SQL table datasets: the handler resolves the concrete table, and its dialect quotes the
        // names. try-with-resources closes the handler. Catalog and schema are added only when not
        // blank, so a table without them yields just tbl.
        if (DatasetInspector.isSQLTable(dataset)) {
            try (AbstractSQLTableDatasetHandler dh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                SQLUtils.SQLTable table = dh.getResolvedTable();
                SQLDialect dialect = dh.getDialect();
                putVariable(result, usageContext, "tbl", dialect.getQuotedTableFullName(table));
                if (StringUtils.isNotBlank(table.getCatalog()))
                    putVariable(result, usageContext, "catalog", dialect.quoteIdentifier(table.getCatalog()));
                if (StringUtils.isNotBlank(table.getSchemaNullIfBlank()))
                    putVariable(result, usageContext, "schema", dialect.quoteIdentifier(table.getSchemaNullIfBlank()));
            }
        }

        // Query datasets are tested on the dataset model rather than the dataset itself. The query
        // is split using the dialect's semicolon exclusion finders instead of splitting on every
        // semicolon.
        if(DatasetInspector.isSQLQuery(dataset.getModel())) {
            try (AbstractSQLDatasetHandler dh = (AbstractSQLDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                SQLDialect dialect = dh.getDialect();
                AbstractSQLDatasetHandler.AbstractSQLConfig config = dh.getResolvedAbstractConfig();
                Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
                if(StringUtils.isBlank(config.query)) {
                    logger.warn(usageLabel + ": query dataset " + dh.getDataset().getFullName() + " is empty, not adding it to variables");
                    // TODO: Should we add it as an empty string instead? This would be making the job fail instead.
                } else {
                    String[] statements = splitter.split(config.query);
                    final int selectIndex = SQLUtils.findLastSelectStatement(statements, splitter);
                    // Only a query made of exactly one statement, which is also the last SELECT,
                    // is exposed; a script with setup statements before its SELECT fails this
                    // test.
                    if(statements.length == 1 && selectIndex == 0) {
                        String queryNoSemiColon = splitter.stripComments(statements[0]);
                        if (usageContext instanceof InRecipeVariableUsageContext) {
                            InRecipeVariableUsageContext inRecipeUsageContext = (InRecipeVariableUsageContext)usageContext;
                            // The alias lets the wrapped query act as a table. For index 1 and
                            // dataset sales it is dku__query_1_sales, quoted by the dialect, so
                            // two query inputs get distinct aliases.
                            final String queryAlias = "dku__query_" + inRecipeUsageContext.getIndexInRole() + "_" + dh.getDataset().getName();
                            String queryTable = ("(\n" + queryNoSemiColon + "\n) as " + dialect.quoteIdentifier(queryAlias));
                            // For Hive validation, the tbl variable is the bare dataset name
                            // instead of the wrapped subquery.
                            if (inRecipeUsageContext.isForHiveValidation()) {
                                queryTable = dh.getDataset().getName();
                            }
                            putVariable(result, usageContext, "tbl", queryTable);
                        }
                        // The query variable is set for both kinds of context, while tbl is set
                        // only inside a recipe.
                        putVariable(result, usageContext, "query", queryNoSemiColon);
                    } else {
                        // A recipe context that requires a single SELECT stops the caller with an
                        // error; every other context only logs a warning and leaves the query
                        // variables out.
                        if (usageContext instanceof InRecipeVariableUsageContext &&
                            ((InRecipeVariableUsageContext)usageContext).onlySupportsSingleSelectStatement()
                        ) {
                            throw ErrorContext.ice(usageLabel + ": query dataset " + dh.getDataset().getFullName() + " must only contain a SELECT statement to be usable in SQL recipe.");
                        } else {
                            logger.warn(usageLabel + ": query dataset " + dh.getDataset().getFullName() + " doesn't just contain a SELECT statement, not adding it to variables");
                            // TODO: Should we add it as an empty string instead? This would be making the job fail instead.
                        }
                    }
                }
            }
        }

        // HDFS datasets count only when metastore synchronization is requested; Hive tables always
        // count. Here tbl is the unquoted table name, and the schema is exposed as db when it is
        // not blank.
        if( (DatasetInspector.isHDFSDataset(dataset) && MetastoreSynchronizationUtils.synchronizationRequested(authCtx, dataset).requested) ||
            DatasetInspector.isHiveTable(dataset)) {
            final SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
            putVariable(result, usageContext, "tbl", tableRef.getTable());
            if (StringUtils.isNotBlank(tableRef.getSchemaNullIfBlank()))
                putVariable(result, usageContext, "db", tableRef.getSchemaNullIfBlank());
        }

        return result;
    }

    /**
     * Writes the value under the context's main key and, for an in-recipe context, also under the
     * role-indexed key, so callers can use either name.
     */
    private static void putVariable(
        final Map<String, String> result, final DatasetVariableUsageContext usageContext,
        final String variableType, final String value
    ) {
        result.put(usageContext.generateVariableName(variableType), value);
        if (usageContext instanceof InRecipeVariableUsageContext) {
            InRecipeVariableUsageContext inRecipeUsageContext = (InRecipeVariableUsageContext)usageContext;
            result.put(inRecipeUsageContext.generateRecipeIndexedName(variableType), value);
        }
    }

}
