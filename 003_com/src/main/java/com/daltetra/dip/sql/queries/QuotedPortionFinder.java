/*
 * Position-based lookups for quoted segments, and possibly comments, in query text.
 */
package com.daltetra.dip.sql.queries;

public interface QuotedPortionFinder {
    int findStart(int pos);

    int startSegmentLength(int pos);

    int findEnd(int pos);

    boolean findsComments();
}
