/*
 * Turns a QueryAst expression tree into SQL text for one SQLDialect by appending to a single
 * StringBuilder. toSQL resets the buffer and hands the root to write(Expr), which sends each node
 * type to its own overload. A select query writes its clauses in fixed SQL order, and the dialect
 * decides limit style, join support, sampling, window frames, operators and how literals are
 * quoted. OVER clauses register named windows in the shared windows map, and writeWindows later
 * emits and clears them. Each write(String) or write(char) reports the new buffer length to
 * QueryWritingGuardian, whose scope generateSafeSQL opens around a fresh writer.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.list.TreeList;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each toSQL call resets only the output buffer; the indent depth and any pending named windows
 * stay on the instance from earlier calls.
 */
public class QuerySQLWriter implements QueryWriter {

    /**
     * Drives every dialect-specific choice below: identifier and literal quoting, operator
     * rendering, limit method, and which join, CTE and window features are allowed.
     */
    public SQLDialect dialect;
    /**
     * Is null until init runs, so every write overload needs toSQL (or init) to have been called
     * first.
     */
    StringBuilder output;

    /**
     * Tracks nesting depth for pretty-printing. Each startBlock must be matched by an endBlock, or
     * later lines come out with the wrong indent.
     */
    private static class Indenter {

        private int indentLevel = 0;

        /**
         * Appends a newline plus two spaces per level, so depth 2 gives a newline followed by four
         * spaces. This appends directly and does not go through write, so the guardian mark is not
         * updated here.
         */
        public void newLine(StringBuilder s) {
            s.append("\n");
            for (int i = 0; i < indentLevel; i++) {
                s.append("  ");
            }
        }

        public void startBlock() {
            indentLevel++;
        }

        public void endBlock() {
            indentLevel--;
        }
    }

    Indenter indenter = new Indenter();
    /**
     * Maps each window definition to its generated name. writeOverClause fills it when the dialect
     * supports named windows, and writeWindows drains it. Lookups rely on Window equality, so
     * equal windows share one name.
     */
    HashMap<QueryAst.Window, String> windows = new HashMap<QueryAst.Window, String>();

    public QuerySQLWriter(SQLDialect dialect) {
        // Only checked when assertions are enabled; otherwise a null dialect fails at its first
        // use.
        assert (dialect != null);
        this.dialect = dialect;
    }

    void init() {
        this.output = new StringBuilder();
    }

    /**
     * The guardian is opened with try-with-resources, so it is closed even when generation throws.
     * In between, every write call reports output lengths to it through its static
     * updateAboveMark.
     */
    public static String generateSafeSQL(SQLDialect dialect, QueryAst.Expr expression) {
        try (QueryWritingGuardian guardian = new QueryWritingGuardian()) {
            QuerySQLWriter writer = new QuerySQLWriter(dialect);
            return writer.toSQL(expression);
        }
    }

    @Override
    public String toSQL(QueryAst.Expr expr) {
        // Replaces the buffer so text from a previous call is not returned again.
        init();
        write(expr);
        return output.toString();
    }

    void write(QueryAst.SelectQuery query) {
        writeComment(query.comment);
        writeCTEs(query.with);

        // With the WRAP_QUERY method the limit cannot go inside the query, so the whole select is
        // nested in an outer SELECT * FROM (...). The matching close, alias and WHERE predicate
        // are written at the end, and the block opened here is ended there.
        if (dialect.getLimitMethod() == SQLDialect.LimitMethod.WRAP_QUERY && query.limit != null) {
            write("SELECT * FROM (");
            indenter.startBlock();
            indenter.newLine(output);
        }
        write("SELECT");

        if(query.distinct) {
            write(" DISTINCT");
        }
        write(' ');

        // Teradata takes TOP n without parentheses, and other TOP dialects take TOP(n). With limit
        // 10 this gives "TOP 10 " or "TOP(10) " before the select list.
        if (dialect.getLimitMethod() == SQLDialect.LimitMethod.TOP && query.limit != null) {
            if(dialect instanceof TeradataSQLDialect){
                write("TOP " + query.limit + " ");
            }else {
                write("TOP(" + query.limit + ") ");
            }
        }

        // Clauses after SELECT start on new lines one level deeper than the SELECT keyword.
        indenter.startBlock();
        writeSelectList(query.selectList);
        writeFromClause(query.from);
        writeJoinClause(query.join);
        writeConditions("WHERE", query.where, "AND");
        writeGroups(query.groupBy);
        writeConditions("HAVING", query.having, "AND");
        // Named windows used by expressions already written are emitted here, after HAVING and
        // before ORDER BY, as SQL requires for the WINDOW clause.
        writeWindows();
        writeOrders(query.orderBy);
        // Writes LIMIT or SAMPLE for dialects using those methods. TOP and WRAP_QUERY were handled
        // above, so this emits nothing for them.
        writeOrdersAndLimit(query.limit, query.orderBy);
        // Dialect-specific trailing text built from the ON conditions of outer joins; it comes
        // last, after any limit.
        writeOuterJoinSelectSettings(query.join);
        indenter.endBlock();

        // Closes the wrapper opened before SELECT. The inner query gets a fixed quoted alias, and
        // the dialect supplies a WHERE predicate that caps the row count.
        if (dialect.getLimitMethod() == SQLDialect.LimitMethod.WRAP_QUERY && query.limit != null) {
            indenter.newLine(output);
            write(") ");
            write(dialect.quoteIdentifier("__wrapped_subquery__"));
            write(" WHERE ");
            write(dialect.limitQueryUsingWhere(query.limit));
            indenter.endBlock();
        }
    }

    private void writeOuterJoinSelectSettings(List<QueryAst.JoinClause> joins) {
        // Keeps only the joins isOuterJoin accepts and flattens their ON condition lists into one
        // list, in join order.
        List<QueryAst.Expr> outerJoinExpr = joins.stream()
                .filter(join -> isOuterJoin(join.type))
                .flatMap(join -> join.on.stream())
                .toList();
        write(dialect.getOuterJoinSelectSettings(outerJoinExpr));
    }

    private boolean isOuterJoin(QueryAst.JoinType joinType) {
        return switch (joinType) {
            case LEFT, RIGHT, FULL, NATURAL_LEFT, NATURAL_RIGHT, NATURAL_FULL -> true;
            default -> false;
        };
    }

    /**
     * Inline queries are raw SQL text and are copied verbatim, without quoting or reformatting.
     */
    void write(QueryAst.InlineQuery query) {
        write(query.sql);
    }

    /**
     * Example :
     * CASE
     * up to 6 items:   even for multiple lines in SQL
     *      WHEN spec = 1 THEN ‘jd’
     *      WHEN spec= ‘a’ THEN ‘just’
     * 7 items or more
     *      WHEN spec=1 THEN ‘jd’   WHEN spec=’a’ THEN ‘just’
     * ELSE next_element END
     */
    void write(QueryAst.CaseExpr caseExpr) {
        // CASE
        write("CASE ");
        // CASE items are indented one level below CASE; the ELSE branch and the closing END use
        // this same block.
        indenter.startBlock();
        // Strictly fewer than 7 items puts each WHEN on its own line. With 8 items all WHEN
        // branches stay on one line, separated by a single space.
        boolean oneCasePerLine = caseExpr.items.size() < 7;
        for (QueryAst.CaseExpr.WhenItem item : caseExpr.items) {
            if (oneCasePerLine) {
                indenter.newLine(output);
            } else {
                write(" ");
            }
            //      WHEN spec = 1 THEN ‘jd’
            //   or WHEN spec=1 THEN ‘jd’   WHEN spec=’a’ THEN ‘just’
            write("WHEN ");
            write(item.when);
            write(" THEN ");
            write(item.then);
        }
        // ELSE always goes on its own line, even when the WHEN items were kept on one line.
        if (caseExpr.elseValue != null) {
            indenter.newLine(output);
            write("ELSE ");
            write(caseExpr.elseValue);
        }
        indenter.endBlock();
        // The block is ended first, so END lines up with the text around CASE rather than with the
        // WHEN items.
        indenter.newLine(output);
        write("END");
    }

    /**
     * An empty list writes nothing. A non-empty list throws if the dialect has no WITH support,
     * then writes each CTE in "name AS (query)" form, separated by commas.
     */
    void writeCTEs(List<QueryAst.TableLike> ctes) {
        if (ctes.size() > 0) {
            if (!dialect.supportsCTEs())
                throw new QueryUtils.SQLGenerationException("SQL database does not support CTEs (WITH clause): " + dialect.getClass().getName());
            write("WITH");
            indenter.startBlock();
            for (int i = 0; i < ctes.size(); i++) {
                QueryAst.TableLike cte = ctes.get(i);
                indenter.newLine(output);
                // BEFORE puts the CTE name ahead of its body, as the WITH syntax requires.
                write(cte, AliasPosition.BEFORE);
                if (i < ctes.size() - 1) {
                    write(",");
                }
            }
            indenter.endBlock();
            // Two line breaks leave a blank line between the CTE block and the main SELECT.
            indenter.newLine(output);
            indenter.newLine(output);
        }
    }

    /**
     * An empty list becomes "*". A single item stays on the SELECT line. Two or more items each
     * start on a new line, so [a, b] gives SELECT, then a on the next line followed by a comma,
     * then b.
     */
    void writeSelectList(List<QueryAst.SelectRef> selectList) {
        boolean first = true;
        indenter.startBlock();
        if (selectList.size() == 0) {
            write("*");
        } else if (selectList.size() > 1) {
            indenter.newLine(output);
        }


        for (QueryAst.SelectRef item : selectList) {
            if (!first) {
                write(",");
                indenter.newLine(output);
            }
            // A boolean predicate used as an output column is wrapped in the CAST_BOOL_TO_COLUMN
            // operator, so the dialect renders it in a form that is valid as a column value.
            if (QueryUtils.isBooleanCondition(item.expr)) {
                write(new QueryAst.OperatorExpr(QueryUtils.OperatorType.CAST_BOOL_TO_COLUMN, item.expr));
            } else {
                write(item.expr);
            }
            // Blank aliases are skipped; non-blank ones are always quoted through the dialect.
            if (StringUtils.isNotBlank(item.alias)) {
                write(" AS ");
                write(dialect.quoteIdentifier(item.alias));
            }
            first = false;
        }
        indenter.endBlock();
    }

    /**
     * BEFORE gives the CTE form "alias AS (...)" and AFTER gives the FROM/JOIN form "(...) alias".
     * Callers passing null get neither, so subquery aliases are dropped, while Table and variable
     * references still print theirs.
     */
    private enum AliasPosition {
        BEFORE, AFTER
    }

    /**
     * Writes any table-like source. The alias placement only affects subqueries, inline queries
     * and combined sets; plain tables and variable references always append the alias after the
     * name.
     */
    void write(QueryAst.TableLike tableLike, AliasPosition aliasPosition) {
        if (tableLike instanceof QueryAst.Table) {
            QueryAst.Table table = (QueryAst.Table) tableLike;
            write(dialect.getQuotedTableFullName(table.catalog, table.schema, table.name));
            if (StringUtils.isNotBlank(table.alias)) {
                write(' ');
                write(dialect.quoteIdentifier(table.alias));
            }
            if (table.sample != null) {
                // Sampling is only written inline when the dialect places the sample clause in
                // FROM; any other location throws rather than producing misplaced SQL.
                if (dialect.getRandomSampleClauseLocation(table.sample.samplingMethod, table.sample.seed) != SQLDialect.RandomSampleClauseLocation.FROM) {
                    throw new QueryUtils.SQLGenerationException("SQL database " + dialect.getClass().getSimpleName() + " does not support sampling method in the from clause: " + table.sample.samplingMethod);
                }
                // The sample clause goes on its own line, one level deeper than the table name.
                indenter.startBlock();
                indenter.newLine(output);
                write(dialect.getRandomSampleClause(table.sample));
                indenter.endBlock();
            }
        } else if (tableLike instanceof QueryAst.TableVariableReference) {
            // A variable reference prints its raw variable text. An alias is added only when one
            // was set explicitly.
            QueryAst.TableVariableReference variableRef = (QueryAst.TableVariableReference) tableLike;
            write(variableRef.getVar());
            if (variableRef.hasExplicitAlias()) {
                write(' ');
                write(dialect.quoteIdentifier(variableRef.getAlias()));
            }
        } else if (tableLike instanceof QueryAst.SelectQuery) {
            QueryAst.SelectQuery subquery = (QueryAst.SelectQuery) tableLike;
            if (StringUtils.isNotBlank(subquery.alias) && aliasPosition == AliasPosition.BEFORE) {
                write(dialect.quoteIdentifier(subquery.alias));
                write(" AS ");
                write(' ');
            }
            write('(');
            indenter.startBlock();
            indenter.newLine(output);
            // Recurses into the full select writer, so the nested query gets its own clauses,
            // including its own WINDOW clause.
            write(subquery);
            indenter.newLine(output);
            write(')');
            if (StringUtils.isNotBlank(subquery.alias) && aliasPosition == AliasPosition.AFTER) {
                write(' ');
                write(dialect.quoteIdentifier(subquery.alias));
            }
            indenter.endBlock();
        } else if (tableLike instanceof QueryAst.InlineQuery) {
            QueryAst.InlineQuery inlineSubquery = (QueryAst.InlineQuery) tableLike;
            if (StringUtils.isNotBlank(inlineSubquery.alias) && aliasPosition == AliasPosition.BEFORE) {
                write(dialect.quoteIdentifier(inlineSubquery.alias));
                // Some dialects need the column list in a CTE header. In that case it is written
                // as "alias (col1, col2) AS (...)", with each name quoted. If no column names are
                // known, only the separating space is written.
                if (dialect.requiresColumnNamesInCTEs()) {
                    write(' ');
                    if (inlineSubquery.columnNames != null && inlineSubquery.columnNames.size() > 0) {
                        write('(');
                        indenter.startBlock();
                        indenter.newLine(output);
                        boolean first = true;
                        for (String columnName : inlineSubquery.columnNames) {
                            if (!first) {
                                write(',');
                            }
                            write(' ');
                            write(dialect.quoteIdentifier(columnName));
                            first = false;
                        }
                        indenter.newLine(output);
                        write(')');
                        indenter.endBlock();
                    }
                }
                write(" AS ");
                write(' ');
            }
            write('(');
            indenter.startBlock();
            indenter.newLine(output);
            write(inlineSubquery);
            indenter.newLine(output);
            write(')');
            if (StringUtils.isNotBlank(inlineSubquery.alias) && aliasPosition == AliasPosition.AFTER) {
                write(' ');
                write(dialect.quoteIdentifier(inlineSubquery.alias));
            }
            indenter.endBlock();
        } else if (tableLike instanceof QueryAst.CombinedTableLikes) {
            QueryAst.CombinedTableLikes combined = (QueryAst.CombinedTableLikes) tableLike;
            boolean first = true;
            if (StringUtils.isNotBlank(tableLike.getAlias())) {
                if (aliasPosition == AliasPosition.BEFORE) {
                    write(dialect.quoteIdentifier(tableLike.getAlias()));
                    write(" AS ");
                }
                write('(');
                indenter.startBlock();
                indenter.newLine(output);
            }
            for (QueryAst.TableLike tl : combined.tables) {
                if (!first) {
                    indenter.newLine(output);
                    write(getSqlOperator(combined.operator));
                    indenter.newLine(output);
                }
                if (tl instanceof QueryAst.SelectQuery) {
                    write((QueryAst.SelectQuery) tl);
                } else {
                    // A null alias position means nested subquery members lose their own aliases,
                    // which cannot appear inside a set operation anyway.
                    write(tl, null);
                }
                first = false;
            }
            if (StringUtils.isNotBlank(tableLike.getAlias())) {
                indenter.endBlock();
                indenter.newLine(output);
                write(')');
                if (aliasPosition == AliasPosition.AFTER) {
                    write(' ');
                    write(dialect.quoteIdentifier(tableLike.getAlias()));
                }
            }

        }
    }

    /**
     * Writes an inline window body such as (PARTITION BY a, b ORDER BY c ASC NULLS FIRST ROWS
     * BETWEEN ...). Either part may be missing, and the space between them is written only when
     * both are present.
     */
    private void write(QueryAst.Window w) {
        boolean first = true;
        boolean partitioned = w.partitionExpressions != null && w.partitionExpressions.size() > 0;
        boolean ordered = w.orderExpressions != null && w.orderExpressions.size() > 0;

        write('(');
        if (partitioned) {
            write("PARTITION BY ");
            for (QueryAst.Expr p : w.partitionExpressions) {
                if (!first) {
                    write(", ");
                }
                write(p);
                first = false;
            }
        }
        if (partitioned && ordered) {
            write(' ');
        }
        if (ordered) {
            write("ORDER BY ");
            for (int i = 0; i < w.orderExpressions.size(); i++) {
                if (i > 0) {
                    write(", ");
                }
                // Time-based windows on Oracle order by the expression cast to a date, so the time
                // range frame applies to date values.
                if (w.dateDiffUnit != null && dialect instanceof OracleSQLDialect) {
                    // Oracle: time-based windows order on the expression cast to a date
                    ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
                    ExpressionBuilder eb = ef.expr(w.orderExpressions.get(i)).castToDate();
                    write(eb.expr);
                } else {
                    write(w.orderExpressions.get(i));
                }
                write(' ');
                // A null orderTypes list means every key sorts ascending. When the list is
                // present, it must be at least as long as orderExpressions.
                QueryAst.OrderType o = w.orderTypes != null ? w.orderTypes.get(i) : null;
                write(o == QueryAst.OrderType.DESC ? "DESC" : "ASC");
                // Nulls sort at the low end: ASC gives NULLS FIRST and DESC gives NULLS LAST, so
                // the position of nulls follows the sort direction.
                if (dialect.supportsNullsOrdering()) {
                    write(" NULLS ");
                    write(o == QueryAst.OrderType.DESC ? "LAST" : "FIRST");
                }
            }
        }
        // The frame is written only when a mode is set; both bounds pass their direction text,
        // PRECEDING or FOLLOWING, as the role.
        if (w.frameMode != null) {
            write(' ');
            // ROWS or RANGE
            write(w.frameMode.toString());
            write(" BETWEEN ");
            writeWindowFrameBound(w.frameStart, w.getFrameStartDirection().toString(), w.dateDiffUnit);
            write(" AND ");
            writeWindowFrameBound(w.frameEnd, w.getFrameEndDirection().toString(), w.dateDiffUnit);
        }
        write(')');
    }

    /**
     * Picks one of four bound forms and checks dialect support first for each. With null, role
     * PRECEDING gives "UNBOUNDED PRECEDING". With "0.0" it gives "CURRENT ROW". With "3" and no
     * unit it gives "3 PRECEDING". With a unit, the dialect's timeRange text is followed by the
     * role.
     */
    private void writeWindowFrameBound(String bound, String role, WindowRecipePayloadParams.DateDiffUnit dateDiffUnit) {
        if (bound == null) {
            //UNBOUNDED PRECEDING or UNBOUNDED FOLLOWING
            if (!dialect.supportsWindowUnboundedFrame())
                throw new QueryUtils.SQLGenerationException("SQL database does not support unbounded frame in a window clause: " + dialect.getClass().getSimpleName());
            write("UNBOUNDED ");
            write(role);
        } else if ("0".equals(bound) || "0.0".equals(bound) || "-0.0".equals(bound) || "CURRENT ROW".equals(bound)) {
            //CURRENT ROW
            if (!dialect.supportsWindowCurrentRowFrame())
                throw new QueryUtils.SQLGenerationException("SQL database does not support current row bound in a window clause: " + dialect.getClass().getSimpleName());
            write("CURRENT ROW");
        } else if (dateDiffUnit != null) {
            //<TIME> PRECEDING or <TIME> FOLLOWING
            if (!dialect.supportsWindowTimeRangeFrame())
                throw new QueryUtils.SQLGenerationException("SQL database does not support time frame in a window clause: " + dialect.getClass().getSimpleName());
            write(dialect.timeRange(bound, dateDiffUnit.toString()));
            write(' ');
            write(role);
        } else {
            // <NUMBER> PRECEDING or <NUMBER> FOLLOWING
            if (!dialect.supportsWindowNormalRangeFrame())
                throw new QueryUtils.SQLGenerationException("SQL database does not support normal frame in a window clause: " + dialect.getClass().getSimpleName());
            write(bound);
            write(' ');
            write(role);
        }
    }

    /**
     * Names are assigned from the map size before insertion: the first distinct window gets
     * sql_window, the second sql_window_1, the third sql_window_2. A window already in the map
     * reuses its name. Dialects without named windows get the full definition inline.
     */
    private void writeOverClause(QueryAst.Window window) {
        if (window != null) {
            write(" OVER ");
            if (dialect.supportsNamedWindows()) {
                if (windows.get(window) == null) {
                    windows.put(window, "sql_window" + (windows.keySet().size() == 0 ? "" : ("_" + windows.keySet().size())));
                }
                write(windows.get(window));
            } else {
                write(window);
            }
        }
    }

    /**
     * Writes "WINDOW name AS (...)" for every registered window, on separate lines when there are
     * several, then replaces the map so the next query starts with none. Entries come out in
     * HashMap iteration order, not in the order they were registered.
     */
    private void writeWindows() {
        if (windows.keySet().size() > 0) {
            indenter.newLine(output);
            write("WINDOW ");
            indenter.startBlock();

            boolean first = true;
            if (windows.keySet().size() > 1) {
                indenter.newLine(output);
            }
            for (QueryAst.Window w : windows.keySet()) {
                if (!first) {
                    write(',');
                    indenter.newLine(output);
                }
                write(windows.get(w));
                write(" AS ");
                write(w);
                first = false;
            }
            indenter.endBlock();
            windows = new HashMap<QueryAst.Window, String>();
        }
    }

    /**
     * A missing source writes the dialect's empty-FROM text after a space instead of a FROM
     * keyword. Otherwise FROM starts a new line and any alias follows the source.
     */
    void writeFromClause(QueryAst.TableLike from) {
        if (from == null) {
            logger.trace("No from clause in the SQL query");
            write(' ');
            write(dialect.emptyFromClause());
        } else {
            indenter.newLine(output);
            write("FROM ");
            write(from, AliasPosition.AFTER);
            if (from instanceof QueryAst.WithComment) {
                write(' ');
                // The trailing "--" comment runs to the end of the line. This works because every
                // following clause starts with a newline.
                writeCommentNoEOL(((QueryAst.WithComment) from).getComment());
            }
        }
    }

    /**
     * Each join goes on its own line. A missing type throws, as does a natural join the dialect
     * cannot express: NONE rejects all natural types, and INNER_ONLY rejects the outer ones.
     */
    void writeJoinClause(List<QueryAst.JoinClause> joins) {
        for (QueryAst.JoinClause join : joins) {
            indenter.newLine(output);
            if (join.type == null)
                throw new QueryUtils.SQLGenerationException("No join type specified");

            if (dialect.getNaturalJoinSupport() == SQLDialect.NaturalJoinSupport.NONE) {
                switch (join.type) {
                    case NATURAL_LEFT:
                    case NATURAL_RIGHT:
                    case NATURAL_FULL:
                    case NATURAL_INNER:
                        throw new QueryUtils.SQLGenerationException("This SQL engine does not support natural joins");
                }
            }
            if (dialect.getNaturalJoinSupport() == SQLDialect.NaturalJoinSupport.INNER_ONLY) {
                switch (join.type) {
                    case NATURAL_LEFT:
                    case NATURAL_RIGHT:
                    case NATURAL_FULL:
                        throw new QueryUtils.SQLGenerationException("This SQL engine only supports INNER natural joins");
                }
            }

            switch (join.type) {
                case LEFT:
                    write("LEFT JOIN ");
                    break;
                case RIGHT:
                    write("RIGHT JOIN ");
                    break;
                case FULL:
                    write("FULL OUTER JOIN ");
                    break;
                case NATURAL_LEFT:
                    write("NATURAL LEFT JOIN ");
                    break;
                case NATURAL_RIGHT:
                    write("NATURAL RIGHT JOIN ");
                    break;
                case NATURAL_FULL:
                    write("NATURAL FULL JOIN ");
                    break;
                case NATURAL_INNER:
                    // Some dialects treat a bare NATURAL JOIN as inner, and others need the
                    // explicit INNER keyword.
                    write(dialect.isNaturalJoinImplicitlyInner()
                        ? "NATURAL JOIN "
                        : "NATURAL INNER JOIN ");
                    break;
                case LEFT_ANTI:
                    write("LEFT ANTI JOIN ");
                    break;
                case RIGHT_ANTI:
                    write("RIGHT ANTI JOIN ");
                    break;
                case INNER:
                    write("INNER JOIN ");
                    break;
                case CROSS:
                    write("CROSS JOIN ");
                    break;
            }

            write(join.tableLike, AliasPosition.AFTER);
            // ON conditions are indented under the joined table. They are written only for types
            // whose requiresOnClause is set and only when at least one condition exists; they are
            // joined by the clause's own operator.
            indenter.startBlock();
            if (join.type.requiresOnClause && (join.on != null) && (join.on.size() > 0)) {
                writeConditions("ON", join.on, join.operatorBetweenConditions);
            }
            indenter.endBlock();
        }
    }

    /**
     * An empty group list writes nothing. Otherwise expressions follow GROUP BY on one line,
     * separated by ", ".
     */
    void writeGroups(List<QueryAst.GroupClause> groups) {
        if (groups.size() > 0) {
            indenter.newLine(output);
            write("GROUP BY ");
            boolean first = true;
            for (QueryAst.GroupClause group : groups) {
                if (!first) {
                    write(", ");
                }
                write(group.expr);
                first = false;
            }
        }
    }

    /**
     * An explicit nullOrder decides the nulls position: DESC gives LAST, and anything else gives
     * FIRST. Without one, it follows the sort direction, so DESC with no nullOrder gives "x DESC
     * NULLS LAST".
     */
    void writeOrders(List<QueryAst.OrderClause> orders) {
        if (!orders.isEmpty()) {
            indenter.newLine(output);
            write("ORDER BY ");
            boolean first = true;
            for (QueryAst.OrderClause order : orders) {
                if (!first) {
                    write(", ");
                }
                write(order.expr);
                write(' ');
                write(order.orderType == QueryAst.OrderType.DESC ? "DESC" : "ASC");
                if (dialect.supportsNullsOrdering()) {
                    write(" NULLS ");
                    if (order.nullOrder != null) {
                        write(order.nullOrder == QueryAst.OrderType.DESC ? "LAST" : "FIRST");
                    } else {
                        write(order.orderType == QueryAst.OrderType.DESC ? "LAST" : "FIRST");
                    }
                }
                first = false;
            }
        }
    }

    /**
     * An empty list writes nothing. One condition is written bare. Several are each wrapped in
     * parentheses and joined on new lines, so [a=1, b=2] with AND gives "WHERE (a=1)", then "AND
     * (b=2)" on the next line. The parentheses keep an OR inside a condition from mixing with the
     * joining operator.
     */
    void writeConditions(String keyword, List<QueryAst.Expr> conditions, String operatorBetweenConditions) {
        if (!conditions.isEmpty()) {
            indenter.newLine(output);
            write(keyword);
            write(' ');
            indenter.startBlock();
            boolean first = true;
            for (QueryAst.Expr condition : conditions) {
                if (!first) {
                    indenter.newLine(output);
                    write(operatorBetweenConditions + " ");
                }
                if (conditions.size() == 1) {
                    write(condition);
                } else {
                    write('(');
                    write(condition);
                    write(')');
                }
                first = false;
            }
            indenter.endBlock();
        }
    }


    /**
     * Writes LIMIT or SAMPLE clause
     */
    void writeOrdersAndLimit(Long maxNbRecords, List<QueryAst.OrderClause> orders) {
        if (dialect.getLimitMethod() == SQLDialect.LimitMethod.LIMIT && maxNbRecords != null) {
            indenter.newLine(output);
            write("LIMIT " + maxNbRecords);
        } else if (dialect.getLimitMethod() == SQLDialect.LimitMethod.SAMPLE && maxNbRecords != null) {
            indenter.newLine(output);
            write("SAMPLE " + maxNbRecords);
        } else if (dialect instanceof ImpalaSQLDialect && orders.size() > 0) {
            indenter.newLine(output);
            write("LIMIT " + ((ImpalaSQLDialect)dialect).getDefaultLimit());
        }
    }

    /**
     * Adds the dialect's row-limit predicate. It starts a WHERE clause or extends an existing one
     * with AND, depending on the flag, and writes nothing when no limit is given.
     */
    void writeLimitInWhere(Long maxNbRecords, boolean alreadyHasWhereClause) {
        if (maxNbRecords != null) {
            indenter.newLine(output);
            if (!alreadyHasWhereClause) {
                write("WHERE ");
            } else {
                write("AND ");
            }
            write(dialect.limitQueryUsingWhere(maxNbRecords));
        }
    }

    void writeComment(String comment) {
        if (StringUtils.isNotBlank(comment)) {
            write("-- " + comment);
            // The line break ends the "--" comment, so it cannot swallow the SQL that follows.
            indenter.newLine(output);
        }
    }

    void writeCommentNoEOL(String comment) {
        if (StringUtils.isNotBlank(comment)) {
            write("-- " + comment);
        }
    }

    /**
     * Dispatches on the runtime type. SelectQuery, InlineQuery and CombinedTableLikes are checked
     * before the generic TableLike branch, which writes only the source name or alias, for example
     * when a table is used as an expression. Any unrecognized type throws.
     */
    void write(QueryAst.Expr expr) {
        if (expr instanceof QueryAst.Column)
            write((QueryAst.Column) expr);
        else if (expr instanceof QueryAst.CaseExpr)
            write((QueryAst.CaseExpr) expr);
        else if (expr instanceof QueryAst.ConstExpr)
            write((QueryAst.ConstExpr) expr);
        else if (expr instanceof QueryAst.InlineExpr)
            write((QueryAst.InlineExpr) expr);
        else if (expr instanceof QueryAst.ListExpr)
            write((QueryAst.ListExpr) expr);
        else if (expr instanceof QueryAst.Comment)
            write((QueryAst.Comment) expr);
        else if (expr instanceof QueryAst.OperatorExpr)
            write((QueryAst.OperatorExpr) expr);
        else if (expr instanceof QueryAst.SelectQuery)
            write((QueryAst.SelectQuery) expr);
        else if (expr instanceof QueryAst.InlineQuery)
            write((QueryAst.InlineQuery) expr);
        else if (expr instanceof QueryAst.CombinedTableLikes)
            write((QueryAst.CombinedTableLikes) expr, null);
        else if (expr instanceof QueryAst.TableLike)
            writeName((QueryAst.TableLike) expr);
        else
            throw new QueryUtils.SQLGenerationException("Cannot write Expr of type " + expr.getClass().getName());
    }

    /**
     * Every string append reports the new buffer length to the guardian.
     */
    void write(String str) {
        output.append(str);
        QueryWritingGuardian.updateAboveMark(output.length());
    }

    void write(char c) {
        output.append(c);
        QueryWritingGuardian.updateAboveMark(output.length());
    }

    /**
     * Window keys embedded in the expression text are replaced by inline window definitions. The
     * text is kept as a list of strings and Window objects, split once per key. With "SUM(x) OVER
     * W1" and key W1, the list becomes ["SUM(x) OVER ", window], and the output is the text
     * followed by the window in parentheses.
     */
    private void write(QueryAst.InlineExpr ie) {
        if (ie.windows != null) {
            // Split the inline expression on each window key, inserting the window in place of the key
            TreeList tree = new TreeList();
            tree.add(0, ie.expr);
            for (String key : ie.windows.keySet()) {
                // The index skips past the pieces just inserted, so they are not searched again
                // for the same key; Window entries are skipped by the instanceof test.
                for (int i = 0; i < tree.size(); i++) {
                    if (tree.get(i) instanceof String) {
                        String str = (String) tree.get(i);
                        if (str.contains(key)) {
                            tree.remove(i);
                            String[] parts = str.split("\\Q" + key + "\\E"); // literal, case sensitive split
                            for (int p = 0; p < parts.length; p++) {
                                tree.add(i++, parts[p]);
                                // split drops trailing empty strings, so a key at the very end is
                                // detected with endsWith; otherwise a window is inserted between
                                // consecutive parts.
                                if (p + 1 < parts.length || str.endsWith(key)) {
                                    tree.add(i++, ie.windows.get(key));
                                }
                            }
                        }
                    }
                }
            }
            for (Object e : tree) {
                if (e instanceof QueryAst.Window) {
                    // These windows are always written inline, even for dialects that support
                    // named windows.
                    write((QueryAst.Window) e);
                } else {
                    write((String) e);
                }
            }
        } else {
            write(ie.expr);
        }
    }

    private void write(QueryAst.Comment cmt) {
        write("-- " + cmt.value);
    }

    /**
     * Prefers the alias and otherwise uses the fully qualified table name. Other source kinds
     * without an alias produce no text.
     */
    void writeName(QueryAst.TableLike tableLike) {
        if (StringUtils.isNotBlank(tableLike.getAlias())) {
            write(dialect.quoteIdentifier(tableLike.getAlias()));
        } else if (tableLike instanceof QueryAst.Table) {
            QueryAst.Table table = (QueryAst.Table) tableLike;
            write(dialect.getQuotedTableFullName(table.catalog, table.schema, table.name));
        }
    }

    /**
     * A blank name becomes NULL. A column on a table is prefixed with the table's alias or full
     * name, and "*" is kept unquoted so it stays a wildcard.
     */
    void write(QueryAst.Column col) {
        if (StringUtils.isNotBlank(col.name)) {
            if (col.table != null) {
                writeName(col.table);
                write('.');
            }
            if ("*".equals(col.name)) {
                write('*');
            } else {
                write(dialect.quoteIdentifier(col.name));
            }
        } else {
            write("NULL");
        }
    }

    /**
     * Converts a literal to SQL by its Java type. Strings shaped like timestamps become date
     * literals unless the output type is explicitly STRING. Numbers are written as-is. Joda date
     * types are formatted in UTC before the dialect quotes them.
     */
    void write(QueryAst.ConstExpr expr) {
        Object value = expr.value;
        if (value == null) {
            write("NULL");
        } else if (value instanceof String) {

            String strValue = (String) value;
            boolean explicitelyWantsString = expr.outputType != null && expr.outputType.dssType == Type.STRING;
            // The screener only checks the leading "yyyy-MM-ddTHH:mm:ss" shape, so parsing can
            // still fail; such strings fall back to plain string quoting.
            // "2017-01-01T10:00:00.000Z" is written through quoteDate as "2017-01-01 10:00:00",
            // and any fraction of a second is dropped.
            if (strValue != null && !explicitelyWantsString && isoFormatScreener.matcher(strValue).matches()) {
                try {
                    DateTime date = isoFormatter.parseDateTime(strValue);
                    String sqlTime = sqlFormatter.print(date);
                    // For Spark, an output type flagged to use the current time zone switches to
                    // the Delta partition-value quoting.
                    if (this.dialect instanceof SparkSQLDialect && expr.outputType != null && expr.outputType.useCurrentTZForQuoteDate){
                        write(((SparkSQLDialect)this.dialect).quoteDateAsDeltaPartitionValue(sqlTime));
                    }else {
                        write(dialect.quoteDate(sqlTime));
                    }
                } catch (IllegalArgumentException e) {
                    write(dialect.quoteString(strValue));
                }
            } else if (strValue != null && !explicitelyWantsString && sqlFormatScreener.matcher(strValue).matches()) {
                // String dates in a non-ISO form, such as: 2017-01-01 00:00:00+0000
                try {
                    // Strings shaped like "yyyy-MM-dd HH:mm:ss..." are passed unchanged to the
                    // dialect's zone-less datetime quoting.
                    write(dialect.quoteDatetimeNoTz(strValue));
                } catch (IllegalArgumentException e) {
                    write(dialect.quoteString(strValue));
                }
            } else {
                write(dialect.quoteString((String) value));
            }

        } else if (value instanceof Number) {
            write(value.toString());
        } else if (value instanceof DateTime) {
            write(dialect.quoteDate(sqlFormatter.print((DateTime) value)));
        } else if (value instanceof LocalDate) {
            write(dialect.quoteDateOnly(sqlDateFormatter.print((LocalDate) value)));
        } else if (value instanceof LocalDateTime) {
            // A LocalDateTime is read as a UTC wall-clock time and printed in the same UTC
            // pattern, so its fields are written unchanged.
            write(dialect.quoteDatetimeNoTz(sqlFormatter.print(((LocalDateTime) value).toDateTime(DateTimeZone.UTC).getMillis())));
        } else if (value instanceof Boolean) {
            write(dialect.booleanRepr((Boolean) value));
        } else if (value instanceof Pattern) {
            // Serializing a pattern for a regex operation
            write(dialect.quoteString(value.toString()));
        } else {
            throw new QueryUtils.SQLGenerationException("SQL Write error: cannot write value of type " + value.getClass());
        }
    }


    /**
     * Items are separated by a bare comma with no space, so an empty list gives "()".
     */
    void write(QueryAst.ListExpr expr) {
        write("(");
        boolean first = true;
        for (QueryAst.Expr item : expr.items) {
            if (!first) {
                write(",");
            }
            write(item);
            first = false;
        }
        write(")");
    }

    void write(QueryAst.OperatorExpr expr) {
        // The dialect checks the operator against its window before anything is written.
        // applyOperator then returns the complete operator text, and any OVER clause is appended
        // after it.
        dialect.checkWindowForAnalyticFunction(expr.op, expr.window);
        QueryAst.Expr[] args = expr.args.toArray(new QueryAst.Expr[0]);
        write(dialect.applyOperator(expr.op, args));
        writeOverClause(expr.window);
    }

    /**
     * UNION and UNION ALL are spelled by the dialect, which may use different syntax; any other
     * set operator is written as its enum constant text.
     */
    private String getSqlOperator(QueryAst.QuerySetOperator operator) {
        switch (operator) {
            case UNION:
                return getOperatorFromDialect(QueryUtils.OperatorType.UNION).name;
            case UNION_ALL:
                return getOperatorFromDialect(QueryUtils.OperatorType.UNION_ALL).name;
            default:
                return operator.toString();
        }
    }

    private QueryUtils.AbstractOperator getOperatorFromDialect(QueryUtils.OperatorType operator) {
        QueryUtils.AbstractOperator sqlOperator = dialect.getOperator(operator);
        // Operators the dialect does not define fail here with the operator and the dialect id,
        // instead of writing "null" into the SQL.
        if (sqlOperator == null) {
            throw new IllegalStateException(String.format("Operator %s is not supported on %s database", operator, dialect.getId()));
        }
        return sqlOperator;
    }

    /**
     * Both screeners check only the date-time prefix and accept any suffix, such as fractions or
     * offsets. The ISO form uses 'T' between date and time; the SQL form uses a space.
     */
    public static final Pattern isoFormatScreener = Pattern.compile("^[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.*$");
    public static final Pattern sqlFormatScreener = Pattern.compile("^[0-9]{4}\\-[0-9]{2}\\-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.*$");
    /**
     * Every formatter below is pinned to UTC, so the literals written do not depend on the JVM's
     * default time zone.
     */
    public static final DateTimeFormatter isoFormatter = DKUtils.getISODateFormatter().withZoneUTC();
    public static final DateTimeFormatter sqlFormatter = DKUtils.getDateFormatter("yyyy-MM-dd HH:mm:ss").withZoneUTC();
    public static final DateTimeFormatter sqlFormatterMilli = DKUtils.getDateFormatter("yyyy-MM-dd HH:mm:ss.SSSSSSSSS").withZoneUTC();
    public static final DateTimeFormatter sqlDateFormatter = DKUtils.getDateFormatter("yyyy-MM-dd").withZoneUTC();

    /**
     * Shared logger; this writer only uses it to trace queries that have no FROM clause.
     */
    static Logger logger = Logger.getLogger("dku.sql.writer");
}
