package com.daltetra.dip.sql;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * SQL dialect for Athena V3, listing only tables and views.
 */
public class Athena3SQLDialect extends AthenaSQLDialect {

    /**
     * Always TABLE and VIEW, whatever the reason.
     */
    @Override
    public List<String> getTableTypesWithoutOverrides(SQLDialect.GetTableTypesReason reason) {
        return Lists.newArrayList("TABLE", "VIEW");
    }

    /**
     * includeSystemTables is ignored; the list is the same either way.
     */
    @Override
    public List<String> getTableTypesForConnectionDump(boolean includeSystemTables) {
        return Lists.newArrayList("TABLE", "VIEW");
    }

}
