/*
 * Adapts the Postgres-like dialect to PostgreSQL with PostGIS by mapping schema column types to
 * SQL declarations and back, turning JDBC values into strings, and registering operator
 * translators that build SQL text from query expression trees. initOperators first runs the
 * parent's registration, then adds or re-registers operators here, and ends with
 * initRegexpOperators. Geometry cells returned as hex WKB are decoded through one shared JTS
 * reader into WKT text, and geo operators cast their arguments to geometry or geography. The write
 * side produces INSERT ... ON CONFLICT upserts with a matching unique index, empty copies of
 * target tables, and COMMENT statements.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.WKBReader;

public class PostgreSQLDialect extends PostgresLikeSQLDialect {

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.postgresql");
    /**
     * Shared by all instances; geometries it builds use floating precision and SRID 4326, and
     * getValueAsDSSString uses it to decode geo cells.
     */
    public static final WKBReader WKB_READER = new WKBReader(new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326));

    /**
     * Read from application parameters when each dialect instance is created, defaulting to true;
     * getSQLType uses it to declare GEOPOINT and GEOMETRY columns as geography rather than
     * geometry.
     */
    boolean useGeography = DKUApp.getParams().getBoolParam("dku.datasets.postgresql.postgis.useGeography", true);

    public static class PostgreSQLDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {
        private static final long serialVersionUID = 1L;

        public enum WriteWithCopyBadDataBehavior {
            NOVERIFY_ERROR,
            ERROR,
            DISCARD_CELL
        }

        /**
         * Only the default, NOVERIFY_ERROR, is set here; the field is read outside this class.
         */
        public PostgreSQLDatasetConfig.WriteWithCopyBadDataBehavior writeWithCopyBadDataBehavior = PostgreSQLDatasetConfig.WriteWithCopyBadDataBehavior.NOVERIFY_ERROR;
    }

    @Override
    public boolean supportsCaseInsensitivityRegExp() {
        return true;
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Each mapping gives the schema type, the JDBC type code, and the column declaration,
        // followed by further JDBC type codes passed in for the same mapping; any type not listed
        // falls through to the parent dialect.
        switch (schemaColumn.getType()) {
            case TINYINT: return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint");
            case FLOAT: return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "real", Types.REAL, Types.NUMERIC);
            case DOUBLE: return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double precision", Types.REAL, Types.NUMERIC);
            case DATE: return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", Types.DATE, Types.TIMESTAMP);
            case DATEONLY: return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE);
            case DATETIMENOTZ: return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestamp", Types.DATE, Types.TIMESTAMP_WITH_TIMEZONE);
            case STRING:
                // A length of -1 means no maximum. Lengths up to 10 * 1024 * 1024 = 10485760 give
                // a bounded column, so 255 becomes varchar(255); -1 or 20000000 falls through to
                // text.
                if (schemaColumn.getMaxLength() != -1 && schemaColumn.getMaxLength() <= 10 * 1024 * 1024) {
                    return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(" + schemaColumn.getMaxLength() + ")", Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR);
                } else {
                    return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "text", Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR);
                }
            case GEOPOINT:
                // Point and general geometry columns get the same declaration, chosen by
                // useGeography.
                return new DSSTypeSQLMapping(Type.GEOPOINT, Types.OTHER, useGeography ? "geography" : "geometry", Types.VARCHAR, Types.LONGVARCHAR, Types.NVARCHAR);
            case GEOMETRY:
                return new DSSTypeSQLMapping(Type.GEOMETRY, Types.OTHER, useGeography ? "geography" : "geometry", Types.VARCHAR, Types.LONGVARCHAR, Types.NVARCHAR);
            default: return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public void executePostConnectTasks(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn) throws SQLException {
        // A null or empty path skips the statement. Otherwise the path is inserted verbatim, so it
        // must already be valid search_path syntax, for example a,b giving SET search_path TO a,b.
        if (connData.getSchemaSearchPath() != null && connData.getSchemaSearchPath().length() > 0) {
            SQLUtils.safeExec(conn, "SET search_path TO " + connData.getSchemaSearchPath());
        }
    }

    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        String ret = expr;
        // Upper-casing with the English locale keeps the declaration stable under locales such as
        // Turkish that map i differently. sqlType is used only by the final generic CAST branch.
        String sqlType = getSQLType(requestedType, maxLength, ret).sqlDecl.toUpperCase(Locale.ENGLISH);
        if (requestedType == Type.BOOLEAN && exprType == Type.STRING) {
                // A string that is NULL or empty after a cast to VARCHAR(100) yields NULL.
                // Anything else yields the result of a case-insensitive regex match (~*) against
                // booleanTrueValuesRegex, anchored at both ends, so only a full match gives true.
                return "CASE WHEN (" + expr + ") IS NULL OR CAST("+expr+" AS VARCHAR(100)) = '' THEN NULL ELSE CAST(" + expr +" AS VARCHAR(100)) ~* '^" + booleanTrueValuesRegex + "$' END";
        } else if (requestedType == Type.STRING && (exprType == Type.GEOMETRY || exprType == Type.GEOPOINT)) {
            // Geo values requested as strings are rendered as WKT text by ST_ASTEXT.
            return "ST_ASTEXT("+ expr + ")";
        } else if (requestedType == Type.DATE && exprType == Type.DATEONLY ) {
            // A date-only value is first turned into a timestamp at midnight; AT TIME ZONE 'UTC'
            // then reads that timestamp as UTC and gives a timestamptz.
            return "(CAST(" + ret + " AS TIMESTAMP) AT TIME ZONE 'UTC')";
        } else if (requestedType == Type.DATE && exprType == Type.DATETIMENOTZ ) {
            // A timestamp without zone is read as UTC in the same way, with no intermediate cast.
            return "(" + ret + " AT TIME ZONE 'UTC')";
        } else {
            // PostgreSQL has no type called DOUBLE, so a bare DOUBLE declaration is rewritten
            // before the generic CAST.
            if (sqlType.equals("DOUBLE"))  sqlType = "DOUBLE PRECISION";
            return "CAST(" + ret + " AS " + sqlType + ")";
        }
    }

    @Override
    public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {

        // PostGIS types are read as geometries
        if ("geometry".equals(sqlTypeName) || "geography".equals(sqlTypeName)) {
            // This check runs before the JDBC type code is looked at, so geometry and geography
            // columns both come back as GEOMETRY and never as GEOPOINT.
            return new SchemaColumn(name, Type.GEOMETRY);
        }

        return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        String result;
        // Binary cells always become null. OTHER cells are read as strings, and any other code
        // defers to the parent dialect.
        switch (sqlType) {
            case Types.BINARY:
                result = null;
                break;
            case Types.OTHER:
                final String stringValue = rs.getString(colIdx);
                // Decoding is tried only when the schema column is a geo type and the cell is not
                // null; non-geo OTHER values such as json are returned exactly as the driver gives
                // them.
                if (schemaColumn.getType().isGeo() && stringValue != null){
                    try {
                        // The hex string is turned into WKB bytes, parsed, and written back out as
                        // WKT, so a stored point comes out in a form like POINT (x y).
                        result = WKB_READER.read(WKBReader.hexToBytes(stringValue)).toText();
                    } catch (Exception e) {
                        logger.warnV(e, "Failed to parse WKB geometry: %s", stringValue);
                        // On any parse failure a warning is logged and the raw string is kept, so
                        // one bad cell does not fail the whole read.
                        result = stringValue;
                    }
                } else {
                    result = stringValue;
                }
                break;
            default:
                result = super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
        return result;
    }

    @Override
    protected void initOperators() {
        super.initOperators();

        // Takes a temporal expression, an amount and a unit name, and scales a one-unit interval
        // by the amount. For example, column d with amount 3 and unit day gives (d + 3 * interval
        // '1 day').
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.DATE_ADD, QueryUtils.Arity.TERNARY) {

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String datetimeNoTz = toSQLNoBrackets(args[0]);
                String addIntLong = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                Type dssType = args[0].outputType != null ? args[0].outputType.dssType : null;
                // When the first argument carries no output type, it is handled as DATE, so the
                // uncast form is produced.
                if (dssType == null) dssType = Type.DATE;
                //See comment in Type.DATEONLY. The timestamp+interval operator makes the date type explode,
                //so we cast it to the DATE and lose all the time in the data in the process...
                if (dssType == Type.DATEONLY) {
                    return "CAST((" + datetimeNoTz + " + " + addIntLong + " * interval " + quoteString("1 " + unit) + ") AS DATE)";
                } else {
                    return "(" + datetimeNoTz + " + " + addIntLong + " * interval " + quoteString("1 " + unit) + ")";
                }
            };

        });


        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.MODE, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                // MODE is emitted as PostgreSQL's ordered-set aggregate and returns the most
                // frequent value of the argument.
                return "MODE() WITHIN GROUP (ORDER BY " + toSQLNoBrackets(args[0]) + ")";
            }
        });

        // Operator for geographical measures
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_AREA, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                // The area is computed on the geometry type, so its units follow the coordinate
                // system of the value rather than being metres.
                return String.format("ST_AREA(%s::geometry)", geometry);
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_CENTROID, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                return String.format("ST_CENTROID(%s::geometry)", geometry);
            }
        });


        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_DISTANCE, QueryUtils.Arity.BINARY) {
            public String apply (QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                final String geometry1 = toSQLNoBrackets(args[0]);
                final String geometry2 = toSQLNoBrackets(args[1]);
                // Both sides are cast to geography, so the distance is measured on the spheroid in
                // metres.
                return String.format("ST_DISTANCE(%s::geography, %s::geography)", geometry1, geometry2);
            }
        });


        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_LENGTH, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                // %<s reuses the previous argument, so the one geometry expression fills all four
                // places. Polygons and multipolygons get their perimeter; every other shape gets
                // its length.
                return String.format("CASE WHEN (ST_GEOMETRYTYPE(%s::geometry)='ST_Polygon' OR ST_GEOMETRYTYPE(%<s::geometry)='ST_MultiPolygon') THEN ST_PERIMETER(%<s::geometry) ELSE ST_LENGTH(%<s::geometry) END", geometry);
            }
        });


        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.NOW, "CURRENT_TIMESTAMP", QueryUtils.Arity.NO_ARG) {

            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);
                // Only the SQL keyword is emitted; this shape takes no arguments, and the standard
                // function name is also passed to the constructor.
                return "CURRENT_TIMESTAMP";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.NULL, QueryUtils.Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs){
                // Accepts zero, one or two arguments: none gives a bare NULL, one gives a type,
                // and two give a type plus a maximum length.
                return nArgs < 3;
            }

            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);
                if (args.length == 0) {
                    return "NULL";
                } else {
                    final Type type = getParamAs(args[0], Type.class);
                    // With no length argument, -1 is passed, which is the no-maximum value that
                    // getSQLType also uses.
                    final Integer maxLength = args.length > 1 ? getParamAs(args[1], Integer.class) : -1;
                    // The expression type passed is null, so none of cast's special branches match
                    // and the result is always the generic CAST of NULL to the requested type.
                    return PostgreSQLDialect.this.cast("NULL", null, type, maxLength);
                }
            }
        });


        // ST_BEYOND reuses the same template with NOT placed before the function name, so it
        // yields NOT ST_DWITHIN(a::geography, b::geography, d).
        addDistanceBasedOperator(QueryUtils.OperatorType.ST_DWITHIN, "ST_DWITHIN");
        addDistanceBasedOperator(QueryUtils.OperatorType.ST_BEYOND, "NOT ST_DWITHIN");

        // All the binary spatial predicates share one template that casts both sides to geometry
        // and fills in a missing SRID.
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_WITHIN, "ST_WITHIN");
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_EQUALS, "ST_EQUALS");
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_CONTAINS, "ST_CONTAINS");
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_CROSSES, "ST_CROSSES");
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_TOUCHES, "ST_TOUCHES");
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_DISJOINT, "ST_DISJOINT");
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_OVERLAPS, "ST_OVERLAPS");
        addGeometryBinaryOperator(QueryUtils.OperatorType.ST_INTERSECTS, "ST_INTERSECTS");


        //Operator for geographical transformation

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_SIMPLIFY, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                final String toleranceDistance = toSQLNoBrackets(args[1]);
                // The topology-preserving variant is used so that simplified polygons stay valid,
                // and the result is returned as WKT text.
                return String.format("ST_ASTEXT(ST_SIMPLIFYPRESERVETOPOLOGY(%s::geometry, %s))", geometry, toleranceDistance);
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_ENVELOPE, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                return String.format("ST_ASTEXT(ST_ENVELOPE(%s::geometry))", geometry);
            }
        });

        // Empty or null geometries give '', valid ones are kept, invalid ones are repaired keeping only their polygons
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_MAKEVALID, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                // %1$s repeats the single argument, so its SQL text appears six times in the
                // output. Extract type 3 keeps the polygon parts of the repaired collection.
                return String.format(" CASE \n" +
                        "      WHEN (%1$s IS NULL OR %1$s::text = '') THEN ''\n" +
                        "      WHEN ST_ISVALID(%1$s::geometry) THEN ST_ASTEXT(%1$s::geometry)\n" +
                        "      WHEN (ST_ISEMPTY(ST_CollectionExtract(ST_MAKEVALID(%1$s::geometry),3))) THEN ''\n" +
                        "      ELSE (ST_ASTEXT(ST_CollectionExtract(ST_MAKEVALID(%1$s::geometry),3)))\n" +
                        "     END ", geometry);
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_BUFFER, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                // The second argument is read without a length check, so at least a geometry and a
                // distance must be given.
                final String distance = toSQLNoBrackets(args[1]);
                // Used when no third argument is passed: eight segments per quarter circle.
                String quadrantSegment = "8";
                if (args.length == 3) {
                    quadrantSegment = toSQLNoBrackets(args[2]);
                }
                // A buffer that collapses to nothing, for example a negative distance on a small
                // polygon, gives POLYGON EMPTY, and NULLIF turns that into NULL.
                return String.format("NULLIF(ST_ASTEXT(ST_BUFFER(%s::geometry,%s,%s)),'POLYGON EMPTY')", geometry, distance, quadrantSegment);
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ST_TRANSFORM, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);

                final String geometry = toSQLNoBrackets(args[0]);
                final String sourceSRID = toSQLNoBrackets(args[1]);
                final String targetSRID = toSQLNoBrackets(args[2]);
                // The input first gets the source SRID stamped on it, replacing any it had, and is
                // then reprojected to the target SRID and returned as WKT.
                return String.format("ST_ASTEXT(ST_TRANSFORM(ST_SETSRID(%s::geometry, %s), %s))", geometry, sourceSRID, targetSRID);
            }
        });


        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.RAND, "RAND", QueryUtils.Arity.NARY) {

            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                // Only zero or two arguments are accepted, so the final branch of apply is reached
                // only if this check is bypassed.
                return nArgs == 0 || nArgs == 2;
            }


            @Override
            public String apply(QueryAst.Expr[] args) throws QueryUtils.SQLGenerationException {
                validateNumberOfParameters(args);

                if (args == null || args.length == 0) {
                    // With no arguments, RANDOM() returns a double in the range [0, 1).
                    return "RANDOM()";
                } else if (args.length == 2) {
                    final String min = "CAST(" + toSQLNoBrackets(args[0]) + " AS BIGINT)";
                    final String max = "CAST(" + toSQLNoBrackets(args[1]) + " AS BIGINT)";
                    // Gives an integer in [min, max), so max itself is never produced. For
                    // example, with min 1 and max 7, a draw of 0.99 gives FLOOR(5.94) = 5 and a
                    // result of 6. When min equals max, the result is always min.
                    return String.format("%1$s + CAST(FLOOR(RANDOM() * (%2$s - %1$s)) AS BIGINT)", min, max);
                } else {
                    return super.apply(args);
                }
            };
        });

        addGenericFunction(QueryUtils.OperatorType.REVERSE_STR, "REVERSE", QueryUtils.Arity.UNARY);
        // The generic character-from-code function maps to PostgreSQL's CHR.
        addGenericFunction(QueryUtils.OperatorType.CHAR, "CHR", QueryUtils.Arity.UNARY);

        // Regex operators are registered last through a separate protected method, so a subclass
        // can replace just this group.
        initRegexpOperators();
    }

    /**
     * Both operators hand the whole argument array to the dialect's shared regex generators,
     * passing in the function object they come from.
     */
    protected void initRegexpOperators() {
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                return PostgreSQLDialect.this.generateRegExpReplace(this, args);
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEXP_SUBSTR, "REGEXP_SUBSTR", QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                return PostgreSQLDialect.this.generateRegExpSubstr(this, args);
            }
        });
    }

    /**
     * @param operator The operator to define
     * @param sqlFunction the sql function to call
     * Add a sql function checking whether two points are within a certain distance.
     */
    private void addDistanceBasedOperator(final QueryUtils.OperatorType operator,  final String sqlFunction) {
        // Expects two geometries and a distance; the geography casts make the distance a number of
        // metres.
        addOperator(new QueryUtils.Function(this, operator, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);
                return String.format("%s(%s::geography, %s::geography, %s)", sqlFunction, toSQLNoBrackets(args[0]), toSQLNoBrackets(args[1]), toSQLNoBrackets(args[2]));
            }
        });
    }


    /**
     * @param operator The operator to define
     * @param sqlFunction the sql function to call
     * Add a sql function applied to two geometries
     */
    private void addGeometryBinaryOperator(final QueryUtils.OperatorType operator, final String sqlFunction) {
        addOperator(new QueryUtils.Function(this, operator, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);
                // Each argument goes through set4326IfMissingSRID before the outer geometry cast.
                return String.format("%s(%s::geometry, %s::geometry)", sqlFunction, set4326IfMissingSRID(args[0]), set4326IfMissingSRID(args[1]));
            }

            /**
             * @param expr expression for a geometry
             * Sets the SRID to 4326 when ST_SRID of the expression returns 0 (no SRID defined).
             */
            private String set4326IfMissingSRID(QueryAst.Expr expr) {
                final String geomExpr = String.format("%s::geometry", toSQLNoBrackets(expr));
                // NULLIF turns an SRID of 0 into NULL and COALESCE then picks 4326, while any
                // other SRID, such as 2154, is kept. The argument's SQL is emitted twice.
                return String.format("ST_SETSRID(%s, COALESCE(NULLIF(ST_SRID(%s), 0), 4326))", geomExpr, geomExpr);
            }
        });
    }

    @Override
    public boolean supportsNamedWindows() {
        return false;
    }

    @Override
    public boolean supportRetrieveTableRowCount() {
        // Enables the row-count lookup in retrieveTableRowCount below.
        return true;
    }

    @Override
    public boolean requiresStrictTypeComparison() {
        return true;
    }

    @Override
    public String cleanupColumnName(String columnName) {
        // Column names are returned unchanged.
        return columnName;
    }

    @Override
    public String escapeSchemaOrTableNameForJDBCMetadataQuerying(String identifier) {
        if (identifier == null) return null;
        // Backslashes are doubled before underscores are escaped. In the reverse order, the
        // backslash added before each underscore would be doubled as well. For example, my_tab\x
        // becomes my\_tab\\x.
        identifier = identifier.replaceAll("\\\\", "\\\\\\\\");
        return identifier.replace("_", "\\_");
    }

    @Override
    public DatasetRecordCount retrieveTableRowCount(SQLConnectionProvider.SQLConnectionData connectionData, SQLConnectionProvider.SQLConnectionWrapper conn, SQLUtils.SQLTable sqlTable) throws SQLException {
        // The quoted full name is bound as a parameter and cast to regclass, so PostgreSQL
        // resolves it to the table's oid. reltuples is the planner's stored estimate, which is why
        // the count is marked approximate.
        String tableOid = getQuotedTableFullName(sqlTable);
        String query = "SELECT reltuples::bigint FROM pg_class WHERE oid = ?::regclass;";
        try (PreparedStatement statement = conn.prepareStatement(query)) {
            statement.setString(1, tableOid);
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    if(rs.next()) {
                        return DatasetRecordCount.approximate(rs.getLong(1));
                    }
                }
            }
        }
        // Reached when the statement returns no result set or no matching row.
        return null;
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return -1;
    }

    @Override
    public String getId() {
        return "PostgreSQL";
    }

    @Override
    public String captureGroup(int group) {
        // Produces the backreference form used in PostgreSQL replacement strings, for example
        // group 2 giving \2.
        return "\\" + group;
    }

    @Override
    public SQLDialect.UpsertWriter getUpsertWriter() {
        return new SQLDialect.UpsertWriter() {
            @Override
            public String generate(SQLDialect.UpsertSpec spec) {
                // The keys are copied into a new list so partition dimensions can be appended
                // without changing spec.keys.
                List<String> upsertKeys = spec.keys.stream()
                        .collect(Collectors.toList());

                // Override default behaviour to handle partitioned table
                if (spec.scheme != null && spec.scheme.isPartitioned()) {
                    // For partitioned tables, the dimension columns join the conflict target, and
                    // this must match the column list of the unique index built by
                    // getUniqueConstraintWriter.
                    upsertKeys.addAll(spec.scheme.getDimensionNames());
                }
                List<String> keysSql =  upsertKeys.stream()
                        .map(c -> quoteIdentifier(c))
                        .collect(Collectors.toList());

                List<String> targetFields = spec.columns.stream()
                        .map(c -> quoteIdentifier(c))
                        .collect(Collectors.toList());

                List<String> setCommands = new ArrayList<>();
                for (String c : spec.columns) {
                    // Every column in spec.columns, including key columns, is overwritten from the
                    // EXCLUDED row on conflict.
                    setCommands.add(String.format("%s = EXCLUDED.%s", quoteIdentifier(c), quoteIdentifier(c)));
                }

                // A source that does not begin with SELECT (the check is case-sensitive) is
                // treated as a FROM target and wrapped in a SELECT of the target columns. This
                // changes spec itself, so a second call finds SELECT and does not wrap it again.
                if (!spec.sourceSelect.startsWith("SELECT")) {
                    spec.sourceSelect = String.format("SELECT %s FROM %s", targetFields.stream().collect(Collectors.joining(", ")), spec.sourceSelect);
                }
                String indexWhere = "";
                if (spec.scheme != null && spec.scheme.isPartitioned()) {
                    // The partition filter becomes the index predicate of ON CONFLICT, so only
                    // rows of the target partition are used for conflict matching.
                    indexWhere = String.format("WHERE %s", spec.targetPartitionFilter.toSQL(PostgreSQLDialect.this));
                }
                // Produces a statement such as INSERT INTO t ("id", "v") SELECT ... AS "src" ON
                // CONFLICT ("id") DO UPDATE SET "id" = EXCLUDED."id", "v" = EXCLUDED."v".
                return String.format("INSERT INTO %s (%s)\n%s AS \"src\" \nON CONFLICT (%s) %s\nDO UPDATE SET %s", getQuotedTableFullName(spec.target), targetFields.stream().collect(Collectors.joining(", ")), spec.sourceSelect, keysSql.stream().collect(Collectors.joining(", ")), indexWhere, setCommands.stream().collect(Collectors.joining(", ")));
            }
            @Override
            public boolean usesIndex() {
                // Upserts rely on a unique index over the conflict columns, which is created by
                // getUniqueConstraintWriter.
                return true;
            }
            @Override
            public boolean canUpsertConcurrently() {
                return true;
            }
        };
    }

    @Override
    public SQLDialect.UpdateSelectWriter getUpdateSelectWriter() {
        return new SQLUtils.UpdateFromUpdateSelectWriter(this, false, false);
    }

    @Override
    public SQLDialect.UniqueConstraintWriter getUniqueConstraintWriter() {
        return new SQLDialect.UniqueConstraintWriter() {

            @Override
            public String generateCreate(UpsertSpec spec) {
                List<String> upsertKeys = spec.keys.stream()
                    .collect(Collectors.toList());
                if (spec.scheme != null && spec.scheme.isPartitioned()) {
                    upsertKeys.addAll(spec.scheme.getDimensionNames());
                }
                List<String> targetKeys = upsertKeys.stream()
                    .map(k -> String.format("%s", quoteIdentifier(k))).collect(Collectors.toList());
                // The index name is taken from spec.index's table part as a bare identifier.
                // PostgreSQL creates an index in its table's schema, which is why generateDrop
                // names it with the fully qualified name.
                return String.format("CREATE UNIQUE INDEX %s ON %s (%s)", quoteIdentifier(spec.index.getTable()), getQuotedTableFullName(spec.target), targetKeys.stream().collect(Collectors.joining(", ")));
            }

            @Override
            public String generateDrop(UpsertSpec spec) {
                return String.format("DROP INDEX IF EXISTS %s", getQuotedTableFullName(spec.index));
            }
        };
    }

    @Override
    public SQLDialect.MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        return new SQLUtils.RegularTableMaterializedTemporaryTableWriter(this, true) {

            @Override
            protected String generateCTASTemp(String tempFullName, String targetFullName, String fieldsDef) {
                // WITH NO DATA copies only the target's column structure, leaving the temporary
                // table empty; fieldsDef is not used.
                return String.format("CREATE TABLE %s AS SELECT * FROM %s WITH NO DATA", tempFullName, targetFullName);
            }
        };
    }

    @Override
    public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
        // The description is truncated and then quoted, with quoteDescriptionOrEmpty handling an
        // absent description.
        return "COMMENT ON TABLE " + getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name) + " IS "
                + quoteDescriptionOrEmpty(truncateDescription(description, tableKey.name, true));
    }

    @Override
    public String generateColumnCommentStatementQuery(DatabaseObjectKey tableKey, SchemaColumn column) {
        // The column comment is built the same way from column.comment, addressed through the
        // fully qualified column name.
        return "COMMENT ON COLUMN " + getQuotedColumnFullName(tableKey.catalog, tableKey.schema, tableKey.name, column.getName()) + " IS "
                + quoteDescriptionOrEmpty(truncateDescription(column.comment, column.getName(), false)) + ";";
    }

    @Override
    public boolean supportsWriteSQLComment() {
        // Tells callers that the two COMMENT statements above may be issued for this dialect.
        return true;
    }

}
