/*
 * Specialises the MySQL dialect by reporting SQL99 and CTE support and identifying itself as
 * MySQL8. It removes MD5 from the inherited operators after the parent registers them, and names
 * SHA256 as the preferred hash operator.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.sql.queries.QueryUtils;

public class MySQL8Dialect extends MySQLDialect {

    public MySQL8Dialect() {
        super();
    }

    public MySQL8Dialect(boolean noDetectTimeZone) {
        super(noDetectTimeZone);
    }

    @Override
    public boolean canSQL99() {
        return true;
    }

    @Override
    public boolean supportsCTEs() { return true; }

    @Override
    public String getId() {
        return "MySQL8";
    }

    @Override
    protected void initOperators() {
        super.initOperators();
        removeOperator(QueryUtils.OperatorType.MD5);
    }

    @Override
    public QueryUtils.OperatorType getPreferredHashOperator() {
        return QueryUtils.OperatorType.SHA256;
    }
}
