package com.daltetra.dip.dataflow.exec.joinlike;

/**
 * One matching condition of a join between column1 and column2. Subclasses decide whether it
 * counts as an equality.
 */
public abstract class MatchingConditionBase {

    /**
     * For SQL-like join recipes, the first column in the join. For non-SQL joins,
     * the column referred to as "left".
     */
    public ColumnDesc column1;

    /**
     * For SQL-like join recipes, the second column in the join. For non-SQL joins,
     * the column referred to as "right".
     */
    public ColumnDesc column2;

    /**
     * Returns whether this is an "equality" join condition.
     */
    public abstract boolean isEqualityCondition();
}
