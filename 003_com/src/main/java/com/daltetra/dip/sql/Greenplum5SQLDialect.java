/*
 * Greenplum 5 variant: it reports NULLS ordering and strict type comparison, turns off backslash
 * doubling and has its own id.
 */
package com.daltetra.dip.sql;

public class Greenplum5SQLDialect extends GreenplumSQLDialect {

    @Override
    public boolean supportsNullsOrdering() { return true; }

    @Override
    public boolean needsBackslashDoubling() {
        return false;
    }

    @Override
    public String getId() {
        return "Greenplum5";
    }

    @Override
    public boolean requiresStrictTypeComparison() {
        return true;
    }
}
