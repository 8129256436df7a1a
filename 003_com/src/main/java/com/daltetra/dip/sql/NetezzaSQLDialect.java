/*
 * Adapts the generic SQL dialect to Netezza by overriding only what differs: column type mapping,
 * binding of DATE values, SQL text for date parts and truncation, regex back-references, size
 * limits and the operator table. Cases not matched in a switch fall through to GenericSQLDialect.
 * String column lengths are sized by delegating to RowSizeLimiter. The only instance state added
 * here is the timestamp formatter.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

@SuppressWarnings("serial")
public class NetezzaSQLDialect extends GenericSQLDialect {
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn column, Dataset dataset) {
        switch(column.getType()) {
        case TINYINT:
            return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint");
        case STRING:
            return new DSSTypeSQLMapping(Type.STRING, Types.NVARCHAR, "nvarchar(" + column.getMaxLength() + ")",
                    Types.ARRAY, Types.OTHER, Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.DATE, Types.TIMESTAMP, Types.TIME);
        default:
            return super.getSQLType(column, dataset);
        }
    }
    
    /**
     * Prints epoch milliseconds in UTC with millisecond precision, so 0 ms becomes "1970-01-01
     * 00:00:00.000". Joda formatters are immutable, so one shared instance serves every fill call.
     */
    DateTimeFormatter timestampFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    
    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal)
            throws SQLException {
        switch (dssType) {
        case DATE:
            // Dates are sent as UTC strings truncated to millisecond precision
            long timestamp = typeDate.msSinceEpoch(dssStrVal);
            // Long.MAX_VALUE is treated as the marker for unparseable input, so the marker is
            // rejected here instead of being printed as a date.
            if (timestamp == Long.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid date: " + dssStrVal);
            }
            String formatted = timestampFormatter.print(timestamp);
            // The date is bound as text through setString, not as a JDBC timestamp.
            ps.setString(colIdx, formatted);
            break;
        default:
            super.fill(ps, dssType, colIdx, dssStrVal);
            break;
        }
        
    }
    

    
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        // Each case wraps the caller's expression in parentheses inside EXTRACT, so an expression
        // such as a + b is taken as a whole. A part with no case throws NotImplementedException.
        switch(part) {
        case DAY_OF_MONTH: return "EXTRACT(DAY FROM (" + inputDateExpression + "))";
        case HOUR_OF_DAY: return "EXTRACT(HOUR FROM (" + inputDateExpression + "))";
        case MINUTE_OF_HOUR: return "EXTRACT(MINUTE FROM (" + inputDateExpression + "))";
        case SECOND_OF_MINUTE: return "EXTRACT(SECOND FROM (" + inputDateExpression + "))";
        // MOD keeps only the last three digits of the extracted value, so 12345 becomes 345.
        case MILLISECOND_OF_SECOND: return "MOD(EXTRACT(MILLISECOND FROM (" + inputDateExpression + ")), 1000)";
        case MONTH_OF_YEAR: return "EXTRACT(MONTH FROM (" + inputDateExpression + "))";
        case WEEK_OF_YEAR: return "EXTRACT(WEEK FROM (" + inputDateExpression + "))";
        case QUARTER_OF_YEAR: return "EXTRACT(QUARTER FROM (" + inputDateExpression + "))";
        case YEAR: return "EXTRACT(YEAR FROM (" + inputDateExpression + "))";
        // ISODOW asks for the ISO day of week, where Monday is 1 and Sunday is 7.
        case DAY_OF_WEEK: return "EXTRACT(ISODOW FROM (" + inputDateExpression + "))";
        case SECOND_FROM_EPOCH: return "EXTRACT(EPOCH FROM (" + inputDateExpression + "))";
        // Epoch seconds are multiplied by 1000, and the outer parentheses keep the product grouped
        // when it is embedded in a larger expression.
        case MILLIS_FROM_EPOCH: return "(EXTRACT(EPOCH FROM (" + inputDateExpression + ")) * 1000)";
        default:
            throw new NotImplementedException(String.format("Date part '%s' is not supported on Netezza", part));
                
        }
    }
    
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // The input is used as given, and no time zone conversion is applied before truncation.
        String dateAtGmt = inputDateExpression;
        switch (rounding) {
            case DAY:     return "date_trunc('DAY'," + dateAtGmt + ")";
            case HOUR:    return "date_trunc('HOUR'," + dateAtGmt + ")";
            case WEEK:    return "date_trunc('WEEK'," + dateAtGmt + ")";
            case MONTH:   return "date_trunc('MONTH'," + dateAtGmt + ")";
            case YEAR:    return "date_trunc('YEAR'," + dateAtGmt + ")";
            case QUARTER: return "date_trunc('QUARTER'," + dateAtGmt + ")";
            case MINUTE:  return "date_trunc('MINUTE'," + dateAtGmt + ")";
            case SECOND:  return "date_trunc('SECOND'," + dateAtGmt + ")";
        }
        // This line is reached only when rounding matches none of the cases. A null rounding fails
        // earlier, at the switch, with a NullPointerException.
        throw new NotImplementedException("Date trunc with unit '" + rounding.toString()
			+ "' not implemented for Netezza");
    }
    
    @Override
    public boolean supportsIndexing() {
        return false;
    }
    
    @Override 
    public String captureGroup(int group) {
    	// A group is written as a backslash followed by its number, so group 2 gives the
    	// two-character text \2.
    	return "\\" + group;
    }
    
    @Override
    public int getIdentifiersMaxLength() {
        return 127;
    }
    
    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        QuotedPortionFinderFactory[] ret = {
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META, 
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.OracleQuotedStringLiteralFinder.META,
        };
        return ret;
    }
    
    @Override
    public void setDefaultLengthForSchemaColumn(AbstractSQLConnection c, Dataset dataset, Schema schema,
            List<SchemaColumn> indexColumns, InfoMessage.InfoMessages messages) throws IllegalArgumentException {
        // Rows are budgeted at 65000 bytes with 4 bytes per character and no expansion margin. For
        // one INT and two unsized strings, the INT takes 8 bytes, leaving (65000 - 8) / 4 = 16248
        // characters. That gives 8124 per field, which is capped to 500.
        RowSizeLimiter rowSizeLimiter = new RowSizeLimiter("Netezza", DatasetCodes.WARN_DATASET_NETEZZA_SCHEMA_TOO_LARGE, 65000, 4, false);
        rowSizeLimiter.setDefaultLengthForSchemaColumn(schema, indexColumns, messages);
    }
    
    @Override
    public void initOperators() {
        // The base operators are registered first, and the two below are then added on top.
        super.initOperators();
        addGenericFunction(QueryUtils.OperatorType.STDDEV_SAMP, "STDDEV_SAMP", QueryUtils.Arity.UNARY);
        addGenericOperator(QueryUtils.OperatorType.CONCAT, "||", QueryUtils.Arity.NARY, SQLPriority.CONCAT.priority, true);
    }
    
    @Override
    protected String makeSimpleReplace(QueryUtils.AbstractOperator op,  QueryAst.Expr[] args) {
        // Needs at least three arguments, at indexes 0 to 2. Operands a, b, c give
        // "sql_functions..REPLACE(a, b, c)".
        return String.format("sql_functions..REPLACE(%1$s, %2$s, %3$s)", op.toSQLNoBrackets(args[0]), op.toSQLNoBrackets(args[1]), op.toSQLNoBrackets(args[2]));
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return 16000;
    }
    
    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }
    
    @Override
    public String getId() {
        return "Netezza";
    }
}
