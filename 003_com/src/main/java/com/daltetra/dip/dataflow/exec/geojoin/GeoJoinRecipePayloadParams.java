/*
 * Holds a geo join's parsed payload: inputs and joins as in other join-like recipes, but matched
 * on spatial predicates instead of column equality, plus an optional post-join filter. It gives
 * the generic join-like base its join and input descriptor types and the per-condition check.
 * Container selection is read and written through engineParams, the same object the meta's engine
 * setters edit.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.WithPostFilter;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.dataflow.exec.joinlike.MatchingConditionBase;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class GeoJoinRecipePayloadParams extends JoinLikeRecipePayloadParams<JoinInputDescBase, GeoJoinRecipePayloadParams.MatchingCondition, GeoJoinRecipePayloadParams.JoinDesc>
        implements WithPostFilter, ParamsWithContainerizable {
    /**
     * A condition relates column1 and column2 through a spatial predicate. Threshold and unit are
     * checked only for the distance types DWITHIN and BEYOND. Unit starts as METER when the object
     * is built through the constructor.
     */
    public static class MatchingCondition extends MatchingConditionBase {
        public MatchingType type;
        public double threshold;
        public DistanceUnit unit = DistanceUnit.METER;

        public MatchingCondition(MatchingType type, double threshold) {
            this.type = type;
            this.threshold = threshold;
        }

        @Override
        public boolean isEqualityCondition() {
            // False for every type, EQ included, so geo conditions are never handled as plain
            // column equality.
            return false;
        }
    }

    public static class JoinDesc extends JoinDescBase<MatchingCondition> {

        @Override
        public boolean requiresJoinConditions() {
            // Conditions are needed only for a non-CROSS join whose mode is AND or OR. For
            // example, a CROSS join with mode AND needs none, and neither does any other mode.
            return type != JoinType.CROSS && (conditionsMode == ConditionsMode.AND || conditionsMode == ConditionsMode.OR);
        }

        @Override
        public List<MatchingCondition> getJoinConditions() {
            // A fresh empty list is returned, so conditions still stored in `on` are ignored when
            // they are not required. Otherwise `on` itself is returned, not a copy.
            if (!requiresJoinConditions()) {
                return new ArrayList<>();
            }
            return on;
        }

        @Override
        public String toString() {
            return table1 + " <- " + table2;
        }

    }

    @Override
    public void validateJoinCondition(MatchingCondition cond) {
        // The null type check runs first, so the type comparisons below always see a real type.
        if (cond.type == null) {
            throw ErrorContext.iae("Invalid matching condition.");
        }
        if (!isValidColumnDesc(cond.column1) || !isValidColumnDesc(cond.column2)) {
            throw ErrorContext.iae("Invalid column in matching conditions.");
        }
        // Only distance predicates need a positive threshold. For example, DWITHIN with 0 is
        // rejected, while INTERSECTS with threshold 0 passes.
        if ((cond.type == MatchingType.DWITHIN || cond.type == MatchingType.BEYOND) && cond.threshold <= 0) {
            throw ErrorContext.iae("Distance parameter cannot be <= 0.");
        }
    }

    @Override
    protected JoinDesc newJoinDesc() {
        return new JoinDesc();
    }

    @Override
    public JoinInputDescBase newInputDesc() {
        return new JoinInputDescBase();
    }

    public enum MatchingType {
        EQ("Is strictly equal to"),
        /**
         * Takes the threshold rounded to a whole number, then a unit label. For example, 1500.4
         * with KILOMETER's "km" gives "Is within 1500 km of".
         */
        DWITHIN("Is within %.0f %s of"),
        WITHIN("Is contained within"),
        BEYOND("Is beyond %.0f %s of"), // reverse operation of DWITHIN
        TOUCHES("Touches"),
        CONTAINS("Contains"),
        DISJOINT("Is disjoint to"),
        INTERSECTS("Intersects");

        private final String displayWithDistanceFormat;

        MatchingType(String displayWithDistanceFormat) {
            this.displayWithDistanceFormat = displayWithDistanceFormat;
        }

        public String getDisplayWithDistanceFormat() {
            return displayWithDistanceFormat;
        }
    }

    public enum SelectionType {
        KEEP_ALL,
        KEEP_LARGEST,
        KEEP_SMALLEST
    }

    public enum DistanceUnit {
        METER("m"),
        KILOMETER("km"),
        MILE("mi"),
        YARD("yds"),
        FOOT("ft"),
        NAUTICAL_MILE("nmi");

        private final String displayName;

        DistanceUnit(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Stays null when the payload has no filter; getPostFilter returns it as is.
     */
    public FilterDesc postFilter;

    @Override
    public FilterDesc getPostFilter() {
        return postFilter;
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        // Reads from engineParams, the same place the meta's getContainerExecSelection reads from.
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.engineParams.containerSelection = selection;
    }
}
