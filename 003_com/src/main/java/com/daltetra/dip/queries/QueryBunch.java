/*
 * Holds a SQL script split into statements run before a main query, the main query, and statements
 * run after it. fromScript splits the script with a dialect-specific splitter and picks the main
 * query from the SELECT index that SQLUtils returns. Statements before that index become
 * preQueries and those after it become postQueries.
 */
package com.daltetra.dip.queries;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.util.List;

public class QueryBunch  {
    public List<String> preQueries = Lists.newArrayList();
    public List<String> optionalPreQueries = Lists.newArrayList();
    public List<String> postQueries = Lists.newArrayList();
    public String query;
    /**
     * Stays at -1 unless a caller sets it; fromScript never changes it.
     */
    public int selectedItemsCount = -1;
    public String namedLock = null;
    public String inputQuery = null;

    public QueryBunch() {}
    public QueryBunch(String query) { this.query = query; }

    @Override
    public QueryBunch clone() {
        // The lists are copied into new ArrayLists, so statements added to the clone do not change
        // the original's lists.
        QueryBunch ret = new QueryBunch();
        ret.preQueries = Lists.newArrayList(preQueries);
        ret.optionalPreQueries = Lists.newArrayList(optionalPreQueries);
        ret.postQueries = Lists.newArrayList(postQueries);
        ret.query = query;
        ret.selectedItemsCount = selectedItemsCount;
        return ret;
    }

    public static QueryBunch fromScript(SQLConnectionProvider.SQLConnectionData connData, String script) throws Exception {
        return fromScript(connData.getDialect(), script);
    }

    public static QueryBunch fromScript(SQLDialect dialect, String script) throws Exception {
        Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
        String[] statementSqls = splitter.split(script);

        // Example: "CREATE t; INSERT t; SELECT * FROM t; DROP t" with the SELECT at index 2 gives
        // preQueries [CREATE, INSERT], query SELECT and postQueries [DROP].
        int selectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);

        logger.info("Found " + statementSqls.length + " parts and the index of the select is " +  selectStatementIndex);

        QueryBunch ret = new QueryBunch();
        // A negative index means no SELECT was picked. The whole unsplit script then becomes the
        // query, and the pre and post lists stay empty.
        if (selectStatementIndex < 0) {
            ret.query = script;
        } else {
            for (int i = 0; i < selectStatementIndex; ++i) {
                ret.preQueries.add(statementSqls[i]);
            }
            for (int i = selectStatementIndex + 1; i < statementSqls.length; ++i) {
                ret.postQueries.add(statementSqls[i]);
            }
            ret.query = statementSqls[selectStatementIndex];
        }
        return ret;
    }
    private static DKULogger logger = DKULogger.getLogger("dku.sql");
}
