/*
 * Adapts a plugin-supplied CustomSQLDialect to the GenericSQLDialect contract. Each override does
 * one of three things: it returns a fixed value from the CustomJavaDialectDesc descriptor,
 * forwards to the plugin dialect, or falls back to the inherited generic behaviour. Optional
 * features are marker sub-interfaces of CustomSQLDialect, such as index, temporary table, window,
 * date operation and type mapping. An instanceof check against them decides whether a feature is
 * reported as supported and whose implementation runs. Several plugin methods signal "not handled"
 * by returning false or null, which also routes the call to super. Both fields are set once in the
 * constructor, which also registers any extra operators the plugin supplies.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.plugin.CustomSQLDialect;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.sql.regex.RegexDatabaseSupport;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomJavaDialect extends GenericSQLDialect {

    /**
     * The plugin implementation; its runtime type decides which optional capability interfaces,
     * and so which overrides below, take effect.
     */
    private final CustomSQLDialect dialect;
    /**
     * Descriptor whose flags and constants are returned directly by the simple getters below, with
     * no plugin call involved.
     */
    private final CustomJavaDialectDesc desc;

    public CustomJavaDialect(CustomSQLDialect dialect, CustomJavaDialectDesc desc) {
        this.dialect = dialect;
        this.desc = desc;
        // Extra operators are registered during construction, so they are in place before this
        // dialect is used to generate any query.
        initExtraOperators();
    }

    // === MISC ========================================================================================================

    private void initExtraOperators() {
        // The plugin returns operators as plain Objects; only QueryUtils.AbstractOperator
        // instances are registered, and any other entry is logged and skipped instead of failing
        // construction.
        for (Object op : dialect.getExtraOperators()) {
            if (op instanceof QueryUtils.AbstractOperator) {
                addOperator((QueryUtils.AbstractOperator) op);
            } else {
                logger.warn("Operator not added, because type is not an AbstractOperator : " + op.getClass().getCanonicalName());
            }
        }
    }

    // === OUTPUT TYPE MAPPING =========================================================================================
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // A type-mapping plugin receives only the dataset's params, not the Dataset itself.
        if(dialect instanceof CustomSQLDialect.TypeMappingAbleDialect) {
            return ((CustomSQLDialect.TypeMappingAbleDialect)dialect).getSQLType(schemaColumn, dataset.getParams());
        } else {
            return super.getSQLType(schemaColumn, dataset);
        }
    }

    // === CONSTANTS ===================================================================================================

    @Override
    public int getIdentifiersMaxLength() {
        return desc.identifiersMaxLength;
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return desc.maxPossibleVarcharLen;
    }

    @Override
    public boolean supportsCommitAndRollback() {
        return desc.supportsCommitAndRollback;
    }

    @Override
    public boolean needsDoubleNormalization() {
        return desc.needsDoubleNormalization;
    }

    @Override
    public boolean supportsCTEs() {
        return desc.supportsCTEs;
    }

    @Override
    public boolean requiresColumnNamesInCTEs() {
        return desc.requiresColumnNamesInCTEs;
    }

    @Override
    public boolean needsTruncateBeforeDropTemporaryTable() {
        // Without temporary-table capability this reports false, so no truncate is issued before a
        // temporary table is dropped.
        if(dialect instanceof CustomSQLDialect.TemporaryTableAbleDialect) {
            return ((CustomSQLDialect.TemporaryTableAbleDialect) dialect).needsTruncateBeforeDropTemporaryTable();
        } else {
            return false;
        }
    }

    @Override
    public boolean supportsIndexing() {
        // Indexing support is inferred only from implementing IndexAbleDialect; no descriptor flag
        // is consulted.
        return dialect instanceof CustomSQLDialect.IndexAbleDialect;
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        if(dialect instanceof CustomSQLDialect.TemporaryTableAbleDialect) {
            return ((CustomSQLDialect.TemporaryTableAbleDialect) dialect).supportsIndexingOnTemporaryTables();
        } else {
            return false;
        }
    }

    @Override
    public String getCreateIndexStatement(String indexName, SQLUtils.SQLTable table, String quotedFieldsList) {
        if(dialect instanceof CustomSQLDialect.IndexAbleDialect) {
            return ((CustomSQLDialect.IndexAbleDialect)dialect).getCreateIndexStatement(indexName, table, quotedFieldsList);
        } else {
            return super.getCreateIndexStatement(indexName, table, quotedFieldsList);
        }
    }

    @Override
    public String getIdentifierQuoteChar() {
        // A blank descriptor value (null, empty or whitespace only, per StringUtils.isNotBlank)
        // falls back to the inherited quote character; any non-blank value is used exactly as
        // given.
        return StringUtils.isNotBlank(desc.identifierQuoteChar) ? desc.identifierQuoteChar : super.getIdentifierQuoteChar();
    }
    
    @Override
    public String getStringQuoteChar() {
        return StringUtils.isNotBlank(desc.stringQuoteChar) ? desc.stringQuoteChar : super.getStringQuoteChar();
    }

    @Override
    public String useUTCTimezone() {
        // The same blank-value fallback applies to the command that switches the session to UTC.
        return StringUtils.isNotBlank(desc.useUTCTimezoneCommand) ? desc.useUTCTimezoneCommand : super.useUTCTimezone();
    }

    @Override
    public boolean hasCaseInsensitiveColumns() {
        return desc.hasCaseInsensitiveColumns;
    }

    @Override
    public RegexDatabaseSupport.RegexSupportStatus supportsRegExpReplaceExpressions(String origPattern, String groupRef) {
        // Regex replacement is reported as unsupported for every custom dialect, whatever pattern
        // or group reference is passed.
        return RegexDatabaseSupport.RegexSupportStatus.nok("Regex support not known for custom dialects");
    }

    @Override
    public boolean canSQL99() {
        // SQL99 capability is tied to window support: only a WindowAbleDialect plugin reports it.
        return dialect instanceof CustomSQLDialect.WindowAbleDialect;
    }

    @Override
    public boolean supportsNamedWindows() {
        if(dialect instanceof CustomSQLDialect.WindowAbleDialect) {
            return ((CustomSQLDialect.WindowAbleDialect)dialect).supportsNamedWindows();
        } else {
            return false;
        }
    }

    @Override
    public boolean supportsGreatest() {
        return desc.supportsGreatest;
    }

    @Override
    public boolean isNaturalJoinImplicitlyInner() {
        return desc.isNaturalJoinImplicitlyInner;
    }

    @Override
    public boolean needsToHaveTrailingSemicolonsRemoved() {
        return desc.needsToHaveTrailingSemicolonsRemoved;
    }

    @Override
    public SQLDialect.DefaultUnquotedCase getDefaultUnquotedCaseForTables() {
        return desc.defaultUnquotedCase;
    }

    @Override
    public SQLDialect.NaturalJoinSupport getNaturalJoinSupport() {
        return desc.naturalJoinSupport;
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // A null from the plugin means "use the defaults". Single-line and multi-line comments,
        // and single- and double-quoted strings without escape handling, are then treated as
        // regions where semicolons do not split statements.
        QuotedPortionFinderFactory[] finders = dialect.getSemicolonExclusionPortionFinders();
        if (finders != null) {
            return finders;
        } else {
            return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
            };
        }
    }

    @Override
    public boolean tableExists(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, String catalog, String schema, String table, String projectKey) throws Exception {
        // Catalog and schema are first resolved and expanded against the connection and project. A
        // blank schema is then passed to the plugin as null, while the AuthCtx is not passed on.
        if(dialect instanceof CustomSQLDialect.TableExistsAbleDialect tableExistsAbleDialect) {
            SQLUtils.SQLTable tableConf = SQLUtils.resolveAndExpandSQLCatalogAndSchema(connData, projectKey, catalog, schema);
            return tableExistsAbleDialect.tableExists(conn, tableConf.getCatalog(), tableConf.getSchemaNullIfBlank(), table);
        } else {
            return super.tableExists(authCtx, connData, conn, catalog, schema, table, projectKey);
        }
    }

    // === READ / WRITE / CONVERSION ===================================================================================

    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
        // The plugin returns true when it has bound the parameter itself; false lets the generic
        // binding handle this type and value.
        if (!dialect.fill(ps, dssType, colIdx, dssStrVal)) {
            super.fill(ps, dssType, colIdx, dssStrVal);
        }
    }

    @Override
    public void fillWithEmpty(PreparedStatement ps, Dataset dataset, Type dssType, int colIdx) throws SQLException {
        // Same contract as fill: false from the plugin means the generic empty-value binding runs,
        // and the plugin sees only the dataset's params.
        if (!dialect.fillWithEmpty(ps, dataset.getParams(), dssType, colIdx)) {
            super.fillWithEmpty(ps, dataset, dssType, colIdx);
        }
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        // The plugin first states, through handlesGetValue, whether it converts this SQL type and
        // DSS type pair. Only then is its conversion used, and it receives the column's type
        // rather than the whole SchemaColumn.
        Type dssType = schemaColumn.getType();
        if (dialect.handlesGetValue(sqlType, dssType)) {
            return dialect.getValueAsDSSString(rs, sqlType, colIdx, dssType, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        } else {
            return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // The SQL precision is ignored; the plugin decides from the type name alone.
        return dialect.lacksTimezoneInfo(sqlTypeName);
    }

    /**
     * The size is ignored and the query comes back unchanged, so no row limit is applied by this
     * dialect.
     */
    @Override
    public String getLimitedQuery(String query, long size) {
        // NOT IMPLEMENTABLE !
        return query;
    }

    @Override
    public boolean supportsResultSetMetadataOnPreparedStatement(String query) {
        // The query text is not examined; support depends only on the plugin implementing the
        // capability interface.
        return dialect instanceof CustomSQLDialect.ResultSetMetadataOnPreparedStatementAbleDialect;
    }

    @Override
    public String alterQueryForResultSetMetadataOnPreparedStatement(String sql) {
        if(dialect instanceof CustomSQLDialect.ResultSetMetadataOnPreparedStatementAbleDialect) {
            return ((CustomSQLDialect.ResultSetMetadataOnPreparedStatementAbleDialect)dialect).alterQueryForResultSetMetadataOnPreparedStatement(sql);
        } else {
            // Without the capability, the SQL is returned untouched.
            return sql;
        }
    }

    @Override
    public ResultSetMetaData getResultSetMetadataOnPreparedStatement(PreparedStatement stmt) throws Exception {
        if(dialect instanceof CustomSQLDialect.ResultSetMetadataOnPreparedStatementAbleDialect) {
            return ((CustomSQLDialect.ResultSetMetadataOnPreparedStatementAbleDialect)dialect).getResultSetMetadataOnPreparedStatement(stmt);
        } else {
            // The fallback is the plain JDBC PreparedStatement.getMetaData call.
            return stmt.getMetaData();
        }
    }

    @Override
    public boolean isSchemaAware() {
        return desc.isSchemaAware;
    }

    // === TASKS =======================================================================================================

    @Override
    public void executePostConnectTasks(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn) throws SQLException {
        // The plugin receives the connection wrapper and the connection's params; connData itself
        // is not passed on.
        dialect.executePostConnectTasks(conn, connData.getConnection().getParams());
    }

    // === SQL TYPES ===================================================================================================

    @Override
    public String getColumnExpressionForBoolean(String refQuoted) {
        // Null from the plugin means it has no boolean expression for this reference, so the
        // generic one is used.
        String customBooleanExpr = dialect.getColumnExpressionForBoolean(refQuoted);
        return customBooleanExpr != null ? customBooleanExpr : super.getColumnExpressionForBoolean(refQuoted);
    }

    /**
     * This method generates the conversion from one type to another, it should respect dialect conversion rules
     * @param ref the column
     * @param prevType the type of the column
     * @param desiredType the desired type
     * @param forceLen the desired varchar length, in case the desired type is a text type
     * @return the cast expression
     */
    @Override
    protected String cast(String ref, Type prevType, Type desiredType, int forceLen) {
        // The plugin's cast is not given the previous type; a null result falls back to the
        // generic cast, which does receive prevType.
        String customExpr = dialect.cast(ref, desiredType, forceLen);
        return customExpr != null ? customExpr : super.cast(ref, prevType, desiredType, forceLen);
    }

    // === TEMPORARY TABLE =============================================================================================

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String schemaStringComma) {
        // Temporary-table creation, creation from a select, and random naming all share the same
        // capability check and fall back to super.
        if(dialect instanceof CustomSQLDialect.TemporaryTableAbleDialect) {
            return ((CustomSQLDialect.TemporaryTableAbleDialect) dialect).createTemporaryTable(table, schemaStringComma);
        } else {
            return super.createTemporaryTable(table, schemaStringComma);
        }
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectQuery) {
        if(dialect instanceof CustomSQLDialect.TemporaryTableAbleDialect) {
            return ((CustomSQLDialect.TemporaryTableAbleDialect) dialect).createTemporaryTableAs(table, selectQuery);
        } else {
            return super.createTemporaryTableAs(table, selectQuery);
        }
    }

    @Override
    public String getSafeRandomTemporaryTableName(String base) {
        if(dialect instanceof CustomSQLDialect.TemporaryTableAbleDialect) {
            return ((CustomSQLDialect.TemporaryTableAbleDialect) dialect).getSafeRandomTemporaryTableName(base);
        } else {
            return super.getSafeRandomTemporaryTableName(base);
        }
    }

    // === ERROR HANDLING ==============================================================================================

    @Override
    public void failIfInvalidColumnIdentifier(String id) {
        // Identifier validation is chosen by a descriptor flag, not a capability interface, so the
        // plugin method runs only when the descriptor opts in.
        if (desc.knowsHowToFailIfInvalidColumnIdentifier) {
            dialect.failIfInvalidColumnIdentifier(id);
        } else {
            super.failIfInvalidColumnIdentifier(id);
        }
    }

    // === WRITE METHODS ===============================================================================================

    @Override
    public void setDefaultLengthForSchemaColumn(AbstractSQLConnection connection, Dataset dataset, Schema schema, List<SchemaColumn> keyColumns, InfoMessage.InfoMessages warnings) {
        // The plugin variant receives only the schema; connection, dataset, key columns and
        // warnings are not passed on, so it cannot add warnings here.
        if (dialect instanceof CustomSQLDialect.DefaultLenghtAbleDialect) {
            ((CustomSQLDialect.DefaultLenghtAbleDialect) dialect).setDefaultLengthForSchemaColumn(schema);
        } else {
            super.setDefaultLengthForSchemaColumn(connection, dataset, schema, keyColumns, warnings);
        }
    }

    // === DATE OPERATIONS =============================================================================================

    @Override
    public String datePartExpression(String dateRef, DatePart part) {
        // All five date methods share this pattern: a DateOperationAbleDialect plugin builds the
        // expression, otherwise the generic SQL is produced.
        if(dialect instanceof CustomSQLDialect.DateOperationAbleDialect) {
            return ((CustomSQLDialect.DateOperationAbleDialect) dialect).datePartExpression(dateRef, part);
        } else {
            return super.datePartExpression(dateRef, part);
        }
    }

    @Override
    public String timeRange(String range, String tsExpression) {
        if(dialect instanceof CustomSQLDialect.DateOperationAbleDialect) {
            return ((CustomSQLDialect.DateOperationAbleDialect) dialect).timeRange(range, tsExpression);
        } else {
            return super.timeRange(range, tsExpression);
        }
    }

    @Override
    public String dateTrunc(String dateRef, DateRounding rounding) {
        if(dialect instanceof CustomSQLDialect.DateOperationAbleDialect) {
            return ((CustomSQLDialect.DateOperationAbleDialect) dialect).dateTrunc(dateRef, rounding);
        } else {
            return super.dateTrunc(dateRef, rounding);
        }
    }

    @Override
    public String dateonlyTrunc(String dateRef, DateRounding rounding) {
        if(dialect instanceof CustomSQLDialect.DateOperationAbleDialect) {
            return ((CustomSQLDialect.DateOperationAbleDialect) dialect).dateonlyTrunc(dateRef, rounding);
        } else {
            return super.dateonlyTrunc(dateRef, rounding);
        }
    }

    @Override
    public String datetimenotzTrunc(String dateRef, DateRounding rounding) {
        if(dialect instanceof CustomSQLDialect.DateOperationAbleDialect) {
            return ((CustomSQLDialect.DateOperationAbleDialect) dialect).datetimenotzTrunc(dateRef, rounding);
        } else {
            return super.datetimenotzTrunc(dateRef, rounding);
        }
    }

    // === DATABASE FEATURES && CAPABILITIES ===========================================================================

    @Override
    public boolean supportsInDatabaseCharts() {
        // In-database chart support comes from the descriptor flag alone.
        return desc.supportsInDatabaseCharts;
    }

    @Override
    public String getId() {
        // The dialect id is taken from the descriptor, not from the plugin class.
        return desc.id;
    }

    /**
     * Static logger shared by all instances; its only use here is warning about rejected extra
     * operators.
     */
    private static Logger logger = Logger.getLogger("dip.custom.java.dialect");
}
