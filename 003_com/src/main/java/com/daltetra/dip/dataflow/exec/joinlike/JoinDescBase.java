/*
 * Describes one join between two input positions (table1, table2) with a join type, a
 * condition-combination mode and a list of matching conditions, and maps them to a SQL AST join
 * type. sqlType picks the AST type for an output role. getJoinConditions and isEquiJoin both go
 * through requiresJoinConditions, so conditions stored in on are ignored for cross joins and for
 * modes other than AND and OR. Subclasses may override the right-limit hooks, which here report no
 * limit.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class JoinDescBase<M extends MatchingConditionBase> {
    public int table1;
    public int table2;
    public JoinType type = JoinType.LEFT;
    public ConditionsMode conditionsMode = ConditionsMode.AND;
    public List<M> on = new ArrayList<>();

    /**
     * The main output follows the configured type and mode; the unmatched-row outputs always use a
     * plain LEFT or RIGHT join, e.g. UNMATCHED_ROWS_RIGHT with type INNER still yields RIGHT.
     */
    public QueryAst.JoinType sqlType(JoinOutputRole role) {
        switch (role) {
            case MAIN:
                return mainSqlType();
            case UNMATCHED_ROWS_LEFT:
                return QueryAst.JoinType.LEFT;
            case UNMATCHED_ROWS_RIGHT:
                return QueryAst.JoinType.RIGHT;
            default:
                throw ErrorContext.iae("Invalid join output role: " + role);
        }
    }

    private QueryAst.JoinType mainSqlType() {
        if (conditionsMode != ConditionsMode.NATURAL) {
            switch (type) {
                case INNER:
                    return QueryAst.JoinType.INNER;
                // Anti types map to the outer join on the kept side; matched rows are not removed
                // by this mapping.
                case LEFT_ANTI:
                case LEFT:
                    return QueryAst.JoinType.LEFT;
                case RIGHT_ANTI:
                case RIGHT:
                    return QueryAst.JoinType.RIGHT;
                case CROSS:
                    return QueryAst.JoinType.CROSS;
                case FULL:
                    return QueryAst.JoinType.FULL;
            }
        } else {
            // In NATURAL mode the anti types have no case, so LEFT_ANTI or RIGHT_ANTI fall through
            // to the exception below.
            switch (type) {
                case INNER:
                    return QueryAst.JoinType.NATURAL_INNER;
                case LEFT:
                    return QueryAst.JoinType.NATURAL_LEFT;
                case RIGHT:
                    return QueryAst.JoinType.NATURAL_RIGHT;
                case CROSS:
                    return QueryAst.JoinType.CROSS;
                case FULL:
                    return QueryAst.JoinType.NATURAL_FULL;
            }
        }
        throw ErrorContext.iae("Invalid join type: " + type);
    }

    public boolean hasImplicitOrExplicitRightLimit() {
        // no limit by default
        return false;
    }

    public JoinRecipePayloadParams.RightLimitDesc getRightLimit() {
        // no limit by default
        return null;
    }

    /**
     * @return whether the join type forces the use of conditions, or whether
     *         they are only conditionally applicable - e.g. in case of the
     *         "natural" join type it may or not be possible to use them.
     */
    public boolean requiresJoinConditions() {
        // Example: type CROSS with mode AND gives false; type INNER with mode NATURAL also gives
        // false.
        return type != JoinType.CROSS && (conditionsMode == ConditionsMode.AND || conditionsMode == ConditionsMode.OR);
    }

    public List<M> getJoinConditions() {
        if (!requiresJoinConditions()) {
            return Collections.emptyList();
        }
        return on;
    }

    /**
     * Vacuously true when getJoinConditions is empty, e.g. for a cross join or NATURAL mode.
     */
    public boolean isEquiJoin() {
        for (M cond : getJoinConditions()) {
            if (!cond.isEqualityCondition()) {
                return false;
            }
        }
        return true;
    }
}
