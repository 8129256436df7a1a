/*
 * Creates a QuotedPortionFinder bound to one query string.
 */
package com.daltetra.dip.sql.queries;

public interface QuotedPortionFinderFactory {
    QuotedPortionFinder build(String query);
}
