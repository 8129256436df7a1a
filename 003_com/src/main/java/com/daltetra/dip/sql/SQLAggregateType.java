/*
 * Plain enum of aggregation kinds, with no fields or methods.
 */
package com.daltetra.dip.sql;

public enum SQLAggregateType {
    MIN, MAX, COUNT, DISTINCT, SUM, CONCAT, CONCAT_DISTINCT, AVG, MEDIAN, STDDEV, MODE, 
    FIRST, LAST, FIRST_NOTNULL, LAST_NOTNULL,
    
    RETRIEVE,
    LEAD, LAG, LEAD_DIFF, LAG_DIFF
}
