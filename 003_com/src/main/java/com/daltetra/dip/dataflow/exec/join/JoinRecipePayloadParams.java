/*
 * Holds the settings of a join recipe: a chain of joins between numbered input tables, the
 * matching conditions of each join, an optional cap on right-side matches, computed columns and a
 * post-join filter. Each JoinDesc turns its join type and left-outer flag into a SQL join type,
 * and picks out the equality conditions that can be indexed. It also reports whether right-side
 * matches are capped, either by an enabled limit or by a nearest-match condition.
 * validateJoinCondition checks one condition at a time, and the Builder assembles joins and
 * selected columns, deriving one input per distinct table index.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.WithComputedColumns;
import com.daltetra.dip.dataflow.exec.WithPostFilter;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.dataflow.exec.joinlike.MatchingConditionBase;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@UIModel
public class JoinRecipePayloadParams
        extends JoinLikeRecipePayloadParams<JoinRecipePayloadParams.InputDesc, JoinRecipePayloadParams.MatchingCondition, JoinRecipePayloadParams.JoinDesc>
        implements WithPostFilter, WithComputedColumns, ParamsWithContainerizable {

    public FilterDesc postFilter;
    public List<ComputedColumn> computedColumns;
    public boolean enableAutoCastInJoinConditions = false;

    public static boolean incompatibleTypesForJoinCondition(Type t1, Type t2) {
        // Types are compatible when identical or when both are numeric; for example an integer and
        // a double column pass, while a string and a date column are reported as incompatible.
        return t1 != t2 && (!t1.isNumeric() || !t2.isNumeric());
    }

    @Override
    public void initializeJoinDesc() {
        super.initializeJoinDesc();

        // Make the first join an outer join on the left by default
        JoinDesc join1 = joins.get(0);
        // Relies on the parent call leaving at least one entry in joins; get(0) throws on an empty
        // list.
        join1.outerJoinOnTheLeft = true;
    }

    @Override
    public void validateJoinCondition(MatchingCondition cond) {

        if (cond.type == null) {
            throw ErrorContext.iae("Invalid matching condition.");
        }
        // Both sides must be valid column descriptors; the check uses the inherited
        // isValidColumnDesc.
        if (!isValidColumnDesc(cond.column1) || !isValidColumnDesc(cond.column2)) {
            throw ErrorContext.iae("Invalid column in matching conditions.");
        }

        // Nearest-match modes need a positive distance: K_NEAREST with maxDistance 0 throws, while
        // the other matching types ignore maxDistance here.
        if (
            (cond.type == MatchingType.K_NEAREST || cond.type == MatchingType.K_NEAREST_INFERIOR)
                && cond.maxDistance <= 0) {
            throw ErrorContext.iae("Maximum distance parameter cannot be <= 0 for nearest matching mode.");
        }
    }

    @Override
    protected JoinRecipePayloadParams.JoinDesc newJoinDesc() {
        return new JoinRecipePayloadParams.JoinDesc();
    }

    @Override
    public InputDesc newInputDesc() {
        return new InputDesc();
    }

    @Override
    public List<ComputedColumn> getComputedColumns() {
        return computedColumns;
    }

    @Override
    public FilterDesc getPostFilter() {
        return postFilter;
    }

    /**
     * Matching operators for join conditions; the first six use their SQL symbol as display name,
     * the rest a readable label.
     */
    public enum MatchingType {
        EQ("="),
        LTE("<="),
        LT("<"),
        GTE(">="),
        GT(">"),
        NE("!="),
        WITHIN_RANGE("Within range"),
        K_NEAREST("Nearest match"),
        K_NEAREST_INFERIOR("Nearest match before"),
        CONTAINS("Contains"),
        STARTS_WITH("Starts with"),
        WITHIN_WINDOW_OF("Within window of");

        private MatchingType(String displayName) {
            this.displayName = displayName;
        }

        private final String displayName;

        public String getDisplayName() {
            return displayName;
        }

        // for UI only
        @UIData
        public static final Map<MatchingType, String> displayNames = Arrays.stream(MatchingType.values()).collect(Collectors.toMap(x -> x, MatchingType::getDisplayName));
    }

    public enum SelectionType {
        KEEP_ALL, KEEP_LARGEST, KEEP_SMALLEST
    }

    public static class InputDesc extends JoinInputDescBase {
        /**
         * Binds the input to table index i and gives it an empty, mutable computed-column list, so
         * callers can append without a null check.
         */
        public static InputDesc ofTable(int i) {
            InputDesc ret = new InputDesc();
            ret.index = i;
            ret.computedColumns = Lists.newArrayList();
            return ret;
        }
    }

    @UIModel
    public static class JoinDesc extends JoinDescBase<MatchingCondition> {
        public boolean outerJoinOnTheLeft;
        public String customSQLCondition;
        public RightLimitDesc rightLimit;

        public static JoinDesc of(int table1, JoinType type, int table2, ConditionsMode conditionsMode)  {
            JoinDesc join = new JoinDesc();
            join.table1 = table1;
            join.type = type;
            join.table2 = table2;
            join.conditionsMode = conditionsMode;
            return join;
        }

        @Override
        public QueryAst.JoinType sqlType(JoinOutputRole role) {
            // For ADVANCED joins the left-outer flag decides: NATURAL mode gives NATURAL_LEFT or
            // NATURAL_INNER, any other mode LEFT or INNER; all other join types defer to the base
            // class.
            if (type == JoinType.ADVANCED) {
                if (conditionsMode == ConditionsMode.NATURAL) {
                    return outerJoinOnTheLeft ? QueryAst.JoinType.NATURAL_LEFT : QueryAst.JoinType.NATURAL_INNER;
                }
                return outerJoinOnTheLeft ? QueryAst.JoinType.LEFT : QueryAst.JoinType.INNER;
            } else {
                return super.sqlType(role);
            }
        }

        /**
         * Returns the conditions usable as equality keys; the OR case returns the on list itself
         * rather than a copy, so changes to the result change the join.
         */
        public List<MatchingCondition> getIndexableConditions() {
            if (!requiresJoinConditions()) {
                return new ArrayList<>();
            } else if (conditionsMode == ConditionsMode.OR && on.size() == 1 && on.get(0).type == MatchingType.EQ) {
                // a single X=Y condition of an OR clause is indexable
                return on;
            } else if (conditionsMode == ConditionsMode.AND) {
                // Only keep equalities
                return on.stream().filter(m -> m.type == MatchingType.EQ).collect(Collectors.toList());
            } else {
                // An OR of several conditions, an OR whose single condition is not EQ, or any
                // other mode yields nothing indexable; for example OR of a=b and c=d gives an
                // empty list.
                return Lists.newArrayList();
            }
        }

        @Override
        public RightLimitDesc getRightLimit() {
            // A limit that is configured but disabled, or set on a non-ADVANCED join, reads as
            // null to callers.
            if (type == JoinType.ADVANCED && rightLimit != null && rightLimit.enabled) {
                return rightLimit;
            } else {
                return null;
            }
        }

        @Override
        public boolean hasImplicitOrExplicitRightLimit() {
            if (getRightLimit() != null) {
                return true;
            }

            // Nearest-match conditions count as an implicit limit even when no explicit limit is
            // enabled.
            for (MatchingCondition cond: getJoinConditions()) {
                if (cond.type == MatchingType.K_NEAREST || cond.type == MatchingType.K_NEAREST_INFERIOR) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Builds a condition with col1 on table1 and col2 on table2, appends it to on and returns
         * this for chaining, so table1 and table2 must be set first, for example via of.
         */
        public JoinDesc with(String col1, MatchingType type, String col2, boolean caseInsensitive, boolean normalizeText) {
            MatchingCondition cond = new MatchingCondition();
            cond.column1 = new ColumnDesc(table1, col1);
            cond.type = type;
            cond.column2 = new ColumnDesc(table2, col2);
            cond.normalizeText = normalizeText;
            cond.caseInsensitive = caseInsensitive;

            on.add(cond);

            return this;
        }

        public JoinDesc with(String col1, MatchingType type, String col2) {
            return with(col1, type, col2, false, false);
        }
    }

    /**
     * Cap on right-side matches; it only takes effect on ADVANCED joins with enabled set, and
     * maxMatches starts at 1.
     */
    public static class RightLimitDesc {
        public boolean enabled;
        public int maxMatches = 1;
        public boolean strict;

        public SelectionType type;
        public ColumnDesc decisionColumn;
    }

    public static class MatchingCondition extends MatchingConditionBase {
        public MatchingType type;
        public boolean caseInsensitive;
        public boolean normalizeText;
        /**
         * Must be greater than 0 for K_NEAREST and K_NEAREST_INFERIOR, as validateJoinCondition
         * enforces.
         */
        public int maxDistance;

        // For K-nearest mode
        public int maxMatches = 1;
        public boolean strict;

        // Date mode
        public String dateDiffUnit = "DAY";

        // For time-frame match
        public long windowFrom;
        public long windowTo;

        @Override
        public boolean isEqualityCondition() {
            return type == MatchingType.EQ;
        }

    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        // Container selection is stored in the inherited engineParams, so both accessors need
        // engineParams to be non-null.
        return this.engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.engineParams.containerSelection = selection;
    }

    /**
     * Collects joins and selected columns; the table set drops duplicate indexes, so joins (0,1)
     * and (1,2) yield inputs for tables 0, 1 and 2 only once each.
     */
    public static class Builder {
        private final List<JoinDesc> joins = new ArrayList<>();
        private final Set<Integer> tables = new HashSet<>();
        private final List<ColumnDesc> selectedColumns = new ArrayList<>();

        public Builder join(JoinDesc joinDesc) {
            tables.add(joinDesc.table1);
            tables.add(joinDesc.table2);
            joins.add(joinDesc);
            return this;
        }

        public Builder select(ColumnDesc columnDesc) {
            selectedColumns.add(columnDesc);
            return this;
        }

        public JoinRecipePayloadParams build() {
            JoinRecipePayloadParams  joinRecipePayloadParams = new JoinRecipePayloadParams();
            // The builder's own lists are handed over without copying, so further builder calls
            // also change the built object.
            joinRecipePayloadParams.joins = joins;
            joinRecipePayloadParams.selectedColumns = selectedColumns;
            // HashSet gives no ordering guarantee, so virtualInputs need not follow the order in
            // which tables were first joined.
            joinRecipePayloadParams.virtualInputs = tables.stream().map(InputDesc::ofTable).collect(Collectors.toList());
            return joinRecipePayloadParams;
        }
    }
}
