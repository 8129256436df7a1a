/*
 * Turns one filter-and-flag step into changes on an SQL query chain. Depending on the action, it
 * adds a WHERE condition that keeps or drops rows, rewrites target columns through nullWhen on
 * their condition, or adds a BIGINT flag column. Subclasses supply the action, the target columns,
 * the condition for each column, the boolean mode and where the flag goes. The constructor calls
 * init() before any of these are read, so a subclass can replace the chain first. The conditions
 * for each column are built lazily once, then cached, and for row and flag actions they are
 * combined with AND or OR.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSqlFilterAndFlag {
    /**
     * CLEAR_CELL passes !INVERTED (false), so nullWhen gets the condition as is; DONTCLEAR_CELL
     * passes INVERTED (true), so nullWhen gets its negation.
     */
    private static final boolean INVERTED = true;

    /**
     * Maps each column name to its condition; it stays null until the first getCriteriaPerColumns
     * call fills it.
     */
    private Map<String, ExpressionBuilder> criteriaPerColumns;
    /**
     * Not final because a subclass's init() may swap it for a subquery wrapping the original
     * chain.
     */
    protected SQLQueryWithSchema chain;
    protected final StepParams parameter;
    protected ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * init() runs inside this constructor, before any subclass field initializers, so an override
     * can rely only on chain and parameter.
     */
    AbstractSqlFilterAndFlag(SQLQueryWithSchema chain, StepParams parameter) {
        this.chain = chain;
        this.parameter = parameter;
        init();
    }

    protected abstract void init();

    protected abstract FilterAndFlagProcessor.Action getAction();

    protected abstract FilterAndFlagProcessor.@Nullable BooleanMode getBooleanConditionsForMultipleColumns();

    protected abstract List<String> getAppliesToColumns();

    protected abstract @Nullable String getColumnToAddFlagColumnAfter();

    protected abstract String getFlagColumn();

    /**
     * Called once per target column, when the criteria map is first built.
     */
    protected abstract ExpressionBuilder exprFor(String column);

    /**
     * The cell actions ignore the boolean mode because each column gets only its own condition;
     * the row and flag actions combine all conditions into one.
     */
    public SQLQueryWithSchema apply() {
        switch (getAction()) {
        case KEEP_ROW:
            return applyKeepRow(getBooleanConditionsForMultipleColumns());
        case REMOVE_ROW:
            return applyRemoveRow(getBooleanConditionsForMultipleColumns());
        case CLEAR_CELL:
            return applyClearCell(!INVERTED);
        case DONTCLEAR_CELL:
            return applyClearCell(INVERTED);
        case FLAG:
            return applyFlag(getColumnToAddFlagColumnAfter(), getBooleanConditionsForMultipleColumns(), getFlagColumn());
        default:
            // Raised for any Action value not handled by the cases above.
            throw new IllegalArgumentException(String.format("Unknown action: %s", getAction()));
        }
    }

    /**
     * Because the map is a HashMap, a column listed twice yields a single entry. The combine order
     * in buildConditionsExpression follows hash order, not the order of getAppliesToColumns.
     */
    private Map<String, ExpressionBuilder> getCriteriaPerColumns() {
        if (criteriaPerColumns != null)
            return criteriaPerColumns;

        criteriaPerColumns = new HashMap<>();
        for (String column : getAppliesToColumns())
            criteriaPerColumns.put(column, exprFor(column));
        return criteriaPerColumns;
    }

    private SQLQueryWithSchema applyKeepRow(FilterAndFlagProcessor.BooleanMode booleanMode) {
        return applyKeepOrRemoveRow(booleanMode, false);
    }

    private SQLQueryWithSchema applyRemoveRow(FilterAndFlagProcessor.BooleanMode booleanMode) {
        return applyKeepOrRemoveRow(booleanMode, true);
    }

    private SQLQueryWithSchema applyKeepOrRemoveRow(FilterAndFlagProcessor.@Nullable BooleanMode booleanMode, boolean removeRow) {
        ExpressionBuilder criteria = buildConditionsExpression(booleanMode);
        // REMOVE_ROW wraps the combined condition in NOT, so matching rows are filtered out and
        // the others remain.
        chain.where(removeRow ? criteria.not() : criteria);
        return chain;
    }


    private SQLQueryWithSchema applyClearCell(boolean inverted) {
        for (Map.Entry<String, ExpressionBuilder> entry : getCriteriaPerColumns().entrySet()) {
            String col = entry.getKey();
            ExpressionBuilder condition = entry.getValue();

            SchemaColumn schemaColumn = chain.getCurrentColumn(col);
            // A column missing from the current schema falls back to STRING with length 100, which
            // are the type and length handed to nullWhen.
            Type type = schemaColumn == null ? Type.STRING : schemaColumn.getType();
            int maxLength = schemaColumn == null ? 100 : schemaColumn.getMaxLength();
            ExpressionBuilder eb = chain.col(col)
                    .nullWhen(inverted ? condition.not() : condition, type, maxLength);
            // Replacing the select under the same alias keeps the column name. Marking it modified
            // records that this query changed it, which is what the subclass init() checks before
            // deciding to wrap in a subquery.
            chain.replaceSelect(col, eb, col);
            chain.markColumnModified(col);
        }
        return chain;
    }

    private SQLQueryWithSchema applyFlag(@Nullable String columnToAddAfter, FilterAndFlagProcessor.@Nullable BooleanMode booleanMode, String flagColumn) {
        ExpressionBuilder eb = buildConditionsExpression(booleanMode);
        // Checked before addColumn below, because once the column is added it would always be
        // found.
        boolean flagColumnExisted = chain.getCurrentColumn(flagColumn) != null;

        SchemaColumn outputSchema = new SchemaColumn(flagColumn, Type.BIGINT);
        // A null anchor column appends the flag at the end; otherwise it is inserted right after
        // that column.
        boolean addLast = columnToAddAfter == null;
        if(addLast) chain.addColumn(outputSchema);
        else chain.addColumnAfter(columnToAddAfter, outputSchema);

        // The flag is 1 where the condition holds and a typed INT null otherwise.
        ExpressionBuilder newFlag = ebf.caseWhen(eb, ebf.cst(1), ebf.nullValue(Type.INT, -1));
        // An existing flag column goes through coalesceAndCastSelect with the new flag under the
        // same name. A new one is just selected, cast to BIGINT.
        if (flagColumnExisted) {
            chain.coalesceAndCastSelect(flagColumn, newFlag, flagColumn, Type.BIGINT, -1);
        } else {
            chain.select(newFlag.castToBigint(), flagColumn);
        }
        return chain;
    }

    /**
     * Requires at least one condition, and requires a boolean mode when there are two or more. Any
     * mode other than AND is treated as OR. Example: columns a and b in AND mode give cond(a) AND
     * cond(b). With a single column the mode is never read and may be null.
     */
    private ExpressionBuilder buildConditionsExpression(FilterAndFlagProcessor.@Nullable BooleanMode booleanMode) {
        Preconditions.checkState(!getCriteriaPerColumns().isEmpty(), "At least one criteria must be specified.");

        if (getCriteriaPerColumns().size() > 1 && booleanMode == null) {
            throw new IllegalStateException("A boolean mode must be specified when multiple conditions are defined.");
        }
        ExpressionBuilder result = null;
        for (ExpressionBuilder criteria : getCriteriaPerColumns().values()) {
            if (result == null) {
                result = criteria;
            } else {
                if (FilterAndFlagProcessor.BooleanMode.AND.equals(booleanMode)) {
                    result = result.and(criteria);
                } else {
                    result = result.or(criteria);
                }
            }
        }
        // Holds because the precondition guarantees the loop ran at least once.
        assert(result != null);
        return result;
    }

    protected final static DKULogger logger = DKULogger.getLogger("dku.datasets.sql");
}
