package com.daltetra.dip.sqlnotebooks;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SQLNotebookQuery {
    
    public QueryMode mode;
    
    public String id;
    public long runOn;
    
    /**
     * The defaults add a limit to statements, split at semicolons, prepare statements, use legacy
     * unquoted variable expansion and inherit the "default" configuration.
     */
    public static class QuerySettings {
        public boolean addLimitToStatement = true;
        public boolean statementsOutOfTransaction;
        public String inheritConf = "default";
        public List<SimpleKeyValue> extraConf = Lists.newArrayList();

        public boolean addDkuUdf = false;
        public QueryStatementsParsingMode statementsParseMode = QueryStatementsParsingMode.SPLIT;
        public QueryStatementsExecutionMode statementsExecutionMode = QueryStatementsExecutionMode.PREPARED;
        public VariableExpansionMode variableExpansionMode = VariableExpansionMode.LEGACY_UNQUOTED;

    }

    /**
     * Stays at -1 until it is set.
     */
    public long runIn = -1;

    public String runBy;
    public String connection;

    public JobState state = JobState.NOT_STARTED;
    
    public String futureId;
    public String hash;
    public String hiveQueryId;

    public QuerySettings querySettings = new QuerySettings();

    // Keep track of both the original SQL and of the last expanded SQL
    private String sql;
    private String expandedSql;

    /**
     * The expansion is redone on every call and overwrites the cache, so expandedSql always
     * reflects the last context used.
     */
    public String getExpandedSql(VariablesContext vc) {
        expandedSql = vc.expand(sql);
        return expandedSql;
    }

    public String getUnexpandedSQL() {
        return sql;
    }

    /**
     * This does not clear expandedSql, which keeps the old expansion until getExpandedSql is
     * called again.
     */
    public void updateUnexpandedSQL(String updatedSQL) {
        this.sql = updatedSQL;
    }

    /**
     * The comparison is null-safe. For example, if sql is "select 1" and expandedSql is "select
     * 1", expandedSql becomes null. If both are null, nothing changes.
     */
    public void compactSql() {
        if (StringUtils.equals(expandedSql, sql)) {
            expandedSql = null;
        }
    }

    /**
     * The inverse of compactSql: a null expansion is taken to mean "same as sql" and is filled
     * back in.
     */
    public void expandSql() {
        if (expandedSql == null) {
            expandedSql = sql;
        }
    }

    public enum QueryMode {
        SQL, HIVE;
    }

    public enum QueryStatementsParsingMode {
        SPLIT /* Execute statements individually, splitting at statement-level semicolons */,
        RAW /* Execute statements all together, no splitting at semicolons */
    }
    public enum QueryStatementsExecutionMode {
        PREPARED /* prepare the statements and execute them  */,
        UNPREPARED /*  statements are assumed to be valid */
    }
    public enum VariableExpansionMode {
        LEGACY_UNQUOTED_ALL_CONNECTIONS,
        LEGACY_UNQUOTED,
        SQL_RECIPE_COMPATIBLE
    }

}
