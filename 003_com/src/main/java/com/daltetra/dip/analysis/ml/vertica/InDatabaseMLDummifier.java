/*
 * Builds dummy (one-hot) columns for a categorical column of a SQL table by asking the database
 * for its distinct values. getValues wraps the optionally filtered table in a subquery, counts
 * rows per value, keeps at most the 100 most frequent values, and turns each into a DummyVariable
 * whose alias has no quotes, is lowercase and does not clash with earlier aliases. The instance
 * holds the connection, dialect, table and auth context given to the constructor. The constructor
 * autowires VariablesService, which getValues needs to expand variables in the generated SQL.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class InDatabaseMLDummifier {
    
    /**
     * Result of getValues: the dummy columns to create and whether a catch-all column is wanted.
     */
    public static class DummyVariables {
        public List<DummyVariable> values = new ArrayList<InDatabaseMLDummifier.DummyVariable>();
        public boolean addOthers;
    }
    
    public static class DummyVariable {
        public String column;
        public String value;
        public String alias;
    }
    
    @Autowired
    VariablesService variablesService;
    
    /**
     * Upper bound on distinct values fetched; reaching it is treated as a high-cardinality column.
     */
    private static final long MAX_CARDINALITY = 100;
    
    /**
     * When true, the least frequent value gets no column, so rows with that value are the ones
     * where all of the column's dummies are zero.
     */
    private static final boolean DROP_LAST = true;
    
    private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
    private String connectionName;
    private InDatabaseMLHelper.SQLTableWithFilter table;
    private SQLDialect dialect;
    private AuthCtx authCtx;
    
    /**
     * variablesService is only set by the autowire call at the end, so getValues depends on this
     * constructor having run.
     */
    public InDatabaseMLDummifier(String connectionName, SQLDialect dialect, InDatabaseMLHelper.SQLTableWithFilter table, AuthCtx authCtx) {
        this.connectionName = connectionName;
        this.dialect = dialect;
        this.table = table;
        this.authCtx = authCtx;
        SpringUtils.getInstance().autowire(this);
    }
    
    public DummyVariables getValues(String columnName, String projectKey) throws Exception {
        SelectQueryBuilder innerQb = new SelectQueryBuilder();
        innerQb.from(table.schemaName, table.tableName, null);
        // The filter goes into the inner query so the per-value counts only include filtered rows.
        if (FilterDescUtils.willFilter(table.filter)) {
            QueryGenerationUtils.preFilter(innerQb, table.filter, dialect, null, false);
        }
        
        // Outer query: one row per distinct value with its row count, sorted by count descending,
        // with equal counts ordered by the value's hash, and cut to MAX_CARDINALITY rows; only the
        // first column, the value, is read back.
        SelectQueryBuilder qb = new SelectQueryBuilder();
        qb.select(ef.col(columnName).distinct());
        qb.select(ef.count("*"),"value_occurences");
        qb.from(innerQb, "dku_inner_tbl");
        qb.group(columnName);
        qb.order("value_occurences", QueryAst.OrderType.DESC);
        ExpressionBuilder hash = ef.col(columnName).hash();
        qb.order(hash, QueryAst.OrderType.DESC);
        qb.select(hash);
        qb.limit(MAX_CARDINALITY);
        String sql = qb.toSQL(dialect);
        
        VariablesContext vc = variablesService.getContext(projectKey);
        QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(connectionName, vc.expand(sql), authCtx, projectKey);
        DummyVariables ret = new DummyVariables();
        for (String[] row : res.rows) {
            DummyVariable dummy = new DummyVariable();
            dummy.column = columnName;
            dummy.value = row[0];
            // The alias is computed against the aliases already added, so two values that become
            // equal after sanitizing still get distinct names.
            dummy.alias = getSafeDummyVariableName(ret.values, columnName, dummy.value);
            ret.values.add(dummy);
        }
        // Exactly 100 rows counts as over the limit, since the query cannot tell whether more
        // values exist beyond it.
        if (res.rows.size() >= MAX_CARDINALITY) {
            logger.warn("Categorical variable '"+columnName+"' has more than "+MAX_CARDINALITY+" values. Dummy encoding might be inefficient or fail.");
            ret.addOthers = true;
        }
        if (ret.addOthers) {
            ret.addOthers = false;
        } else {
            // Example: values a (50 rows), b (30), c (5) give dummies for a and b only; a single
            // value is never dropped.
            if (DROP_LAST && ret.values.size() > 1) {
                ret.values.remove(ret.values.size() - 1);
            }
        }
        
        return ret;
    }
    
    /**
     * Builds the alias of the null-value column; a name longer than 128 characters is cut to its
     * first 120 characters followed by "..." and a generated suffix. Unlike
     * getSafeDummyVariableName, quotes are kept and case is not changed.
     */
    public static String getSafeDummyOthersName(String columnName) {
        String name = "Dummy:" + columnName + ":null";
        if (name.length() > 128) {
            name = name.substring(0, 120) + "..." + SecretKeyGenerator.generate(5);
        }
        return name;
    }
    
    /**
     * Replaces double and single quotes with underscores in both column and value, prefixes
     * "Dummy:", and cuts names longer than 120 characters to 113 characters plus "_" and a
     * generated suffix. A null value appears as the text "null" through string concatenation.
     * Example: column City and value New "York" give dummy:city:new _york_ before the uniqueness
     * step.
     */
    private static String getSafeDummyVariableName(List<DummyVariable> existing, String columnName, String value) {
        if (value != null && value.contains("\"")) {
            value = value.replace('"', '_');
        }
        if (value != null && value.contains("'")) {
            value = value.replace('\'', '_');
        }
        if (columnName.contains("\"")) {
            columnName = columnName.replace('"', '_');
        }
        if (columnName.contains("'")) {
            columnName = columnName.replace('\'', '_');
        }
        String name = "Dummy:" + columnName + ":" + value;
        if (name.length() > 120) {
            name = name.substring(0, 113) + "_" + SecretKeyGenerator.generate(5);
        }
        // Lowercasing happens before deduplication, so names differing only in case reach the
        // transmogrifier already equal.
        name = name.toLowerCase();
        StringTransmogrifier st = new StringTransmogrifier();
        // Every alias already produced is registered so the result differs from all of them.
        for (DummyVariable e: existing) {
            st.addAlreadyTransmogrified(e.alias);
        }
        return st.transmogrify(name);
    }
    
    private static Logger logger = Logger.getLogger("dku.doctor.sql");
}
