/*
 * Holds the full settings of a split recipe as stored in its JSON payload. These are the chosen
 * Mode, one list of per-output split entries for each mode, a default output, an optional
 * pre-filter and computed columns. check ties each mode to its own fields (VALUES to column and
 * valueSplits, RANGE to column and rangeSplits, and so on), while the lists of the other modes
 * keep whatever they hold. preprocessDateRanges rewrites date bounds in place for RANGE, and the
 * container selection is kept inside the inherited engineParams.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@UIModel
public class SplitRecipePayloadParams extends VisualSQLRecipePayloadParams implements  ParamsWithContainerizable, BasicRecipeLineageHandler.Params {

    /**
     * Base of every split entry; outputIndex starts at -1 and each defaultSplit factory below sets
     * it to 0.
     */
    public static class GenericSplitDesc {
        public int outputIndex = -1;
        @JSON.FileTransient
        public String outputDatasetFullName;
    }

    public static class FilterSplitDesc extends GenericSplitDesc {
        public FilterDesc filter;

        /**
         * Builds an enabled filter with empty UI data aimed at index 0; filterSplits and
         * rangeSplits each start with one of these.
         */
        public static FilterSplitDesc defaultSplit() {
            FilterSplitDesc split = new FilterSplitDesc();
            split.outputIndex = 0;
            split.filter = new FilterDesc();
            split.filter.enabled = true;
            split.filter.uiData = new FilterDesc.FilterUiData();
            return split;
        }
    }

    public static class ShareSplitDesc extends GenericSplitDesc {
        /**
         * A percentage that checkShareSplit requires to lie in 0..100, with the sum over a list
         * not above 100; defaultSplit uses 50.
         */
        public Float share;

        public static ShareSplitDesc defaultSplit() {
            ShareSplitDesc split = new ShareSplitDesc();
            split.outputIndex = 0;
            split.share = 50f;
            return split;
        }
    }

    public static class ValueSplitDesc extends GenericSplitDesc {
        public String value;
        public boolean caseSensitive;

        public static ValueSplitDesc defaultSplit() {
            ValueSplitDesc split = new ValueSplitDesc();
            split.outputIndex = 0;
            return split;
        }
    }

    /**
     * One sort entry of centileOrders, which check requires to be non-empty in CENTILE mode.
     */
    public static class Order {
        public String column;
        public boolean desc;

        public Order() {}

        public Order(String column, boolean desc) {
            this.column = column;
            this.desc = desc;
        }
    }

    public static enum Mode {
        FILTERS("Specific filter for each output dataset"),
        RANDOM("Randomly split to the output datasets with exact ratio"),
        RANDOM_COLUMNS("Randomly split to the output datasets based on values of multiple columns"),
        CENTILE("Sort-based / centile split"),
        RANGE("Split on range of values for a column"),
        VALUES("Map values of a single column to the output datasets");

        public final String uiDescription;

        private Mode(String uiDescription) {
            this.uiDescription = uiDescription;
        }
    }

    public Mode mode;

    /**
     * Starts at 1, whereas each defaultSplit entry starts at 0, so out of the box the default
     * output and the first split point at different indexes.
     */
    public int defaultOutputIndex = 1;
    @JSON.FileTransient
    public String defaultOutputDataset;

    /**
     * Each mode's list starts with one default entry, so the list-not-empty checks in check
     * already pass for a new object; column and centileOrders still have to be filled in.
     */
    public List<FilterSplitDesc> filterSplits = Lists.newArrayList(FilterSplitDesc.defaultSplit());

    public Long seed = 1337L;
    public List<ShareSplitDesc> randomSplits = Lists.newArrayList(ShareSplitDesc.defaultSplit());

    public String randomColumnsSalt = null;
    public List<String> randomColumns = new ArrayList<String>();
    public List<ShareSplitDesc> randomColumnsSplits = Lists.newArrayList(ShareSplitDesc.defaultSplit());

    public boolean centileTDigest = false;
    public boolean centileShuffle = false;
    public List<Order> centileOrders = new ArrayList<>();
    public List<ShareSplitDesc> centileSplits = Lists.newArrayList(ShareSplitDesc.defaultSplit());

    public boolean rangeSetTime = false;
    public List<FilterSplitDesc> rangeSplits = Lists.newArrayList(FilterSplitDesc.defaultSplit());

    public String column;
    public List<ValueSplitDesc> valueSplits = Lists.newArrayList(ValueSplitDesc.defaultSplit());

    public boolean writeComputedColumnsInOutput;
    public List<ComputedColumn> computedColumns = new ArrayList<>();

    public FilterDesc preFilter = new FilterDesc();

    /**
     * Counts as a pre-filter when it is enabled, or when only distinct is set; a null preFilter
     * means none.
     */
    public boolean hasPrefilter() {
        return preFilter != null && (preFilter.enabled || preFilter.distinct);
    }

    public boolean hasComputedColumns() {
        return computedColumns != null && !computedColumns.isEmpty();
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        // SplitRecipeMeta.getContainerExecSelection reads the selection through this getter, so
        // both go through engineParams.
        return this.engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection sel) {
        this.engineParams.containerSelection = sel;
    }

    /**
     * Does nothing when mode is null. Otherwise computed columns are checked first, in list order,
     * and the first one with a blank name, missing type or blank expression throws; then the
     * fields of the selected mode are checked.
     */
    public void check() {
        if (mode != null) {
            if (hasComputedColumns()) {
                for (ComputedColumn computedColumn : computedColumns) {
                    if (StringUtils.isBlank(computedColumn.name)) {
                        throw ErrorContext.iae("Computed column has no name");
                    }
                    if (computedColumn.type == null) {
                        throw ErrorContext.iae("Computed column " + computedColumn.name + " has no type");
                    }
                    if (StringUtils.isBlank(computedColumn.expr)) {
                        throw ErrorContext.iae("Computed column " + computedColumn.name + " has no definition");
                    }
                }
            }
            switch (mode) {
            case VALUES:
                if (StringUtils.isBlank(column)) {
                    throw ErrorContext.iae("No specified column to split on values");
                }
                if (valueSplits == null || valueSplits.isEmpty()) {
                    throw ErrorContext.iae("No value split defined");
                }
                break;
            case FILTERS:
                if (filterSplits == null || filterSplits.isEmpty()) {
                    throw ErrorContext.iae("No filter splits defined");
                }
                break;
            case RANDOM:
                checkShareSplit(randomSplits);
                break;
            case RANDOM_COLUMNS:
                if(randomColumns == null || randomColumns.isEmpty()) {
                    throw ErrorContext.iae("No column selected");
                }
                checkShareSplit(randomColumnsSplits);
                break;
            case CENTILE:
                if(centileOrders == null || centileOrders.isEmpty()) {
                    throw ErrorContext.iae("No column selected to build order");
                }
                break;
            case RANGE:
                // RANGE reuses the same column field as VALUES, so switching between these two
                // modes keeps the chosen column.
                if (StringUtils.isBlank(column)) {
                    throw ErrorContext.iae("No specified column to split on values");
                }
                if (rangeSplits == null || rangeSplits.isEmpty()) {
                    throw ErrorContext.iae("No filter splits defined");
                }
                break;
            default:
                throw ErrorContext.iae("Split mode is not specified");
            }
        }
    }

    /**
     * Example: shares 60 and 50 each pass the per-entry range check but sum to 110, so the final
     * check throws, while 30 and 30 sum to 60 and pass. A single share of 120 fails the per-entry
     * check before the total is looked at, and a null share throws at once.
     */
    private void checkShareSplit(List<ShareSplitDesc> splits) {
        if(splits == null || splits.isEmpty()) {
            throw ErrorContext.iae("No random splits defined");
        }

        float totalShare = 0f;

        for (ShareSplitDesc rs : splits) {
            if (rs.share == null) {
                throw ErrorContext.iae("Share must be defined");
            }
            totalShare += rs.share;
            if (rs.share > 100f || rs.share < 0f) {
                throw ErrorContext.iae("Shares must be between 0 and 100");
            }
        }

        if(totalShare > 100f) {
            throw ErrorContext.iae("Sum of shares is " + totalShare + " %. It must be inferior to 100%");
        }
    }

    /**
     * Only in RANGE mode with rangeSetTime false, rewrites date conditions of rangeSplits in
     * place. "<= D" becomes the strict less-than operator on D plus one day, and "> D" becomes the
     * inclusive greater-or-equal operator on D plus one day. Both move the boundary to the start
     * of the next day.
     */
    public void preprocessDateRanges() {
        if (mode == Mode.RANGE && !rangeSetTime) {
            for (FilterSplitDesc split : rangeSplits) {
                // Splits whose filter, UI data or condition list is null are skipped, and null
                // conditions are skipped below.
                if (split.filter != null && split.filter.uiData != null && split.filter.uiData.conditions != null) {
                    for (FilterDesc.FilterUiCondition condition : split.filter.uiData.conditions) {
                        if (condition == null) {
                            continue;
                        }
                        // Each condition is rewritten at most once per call, because after the
                        // first branch its operator no longer matches the second. A repeated call
                        // finds neither pattern, so it leaves the conditions unchanged.
                        if ("<= [date]".equals(condition.operator) && StringUtils.isNotBlank(condition.date)) {
                            condition.operator = "<  [date]";
                            // The date string is parsed as a Joda LocalDate. Text it cannot parse
                            // makes the constructor throw, leaving the conditions before it
                            // already rewritten.
                            LocalDate ld = new LocalDate(condition.date);
                            condition.date = ld.plusDays(1).toString();
                        }
                        if (">  [date]".equals(condition.operator) && StringUtils.isNotBlank(condition.date)) {
                            condition.operator = ">= [date]";
                            LocalDate ld = new LocalDate(condition.date);
                            condition.date = ld.plusDays(1).toString();
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<ComputedColumn> getComputedColumns() {
        // Returns the field itself, so changes made by the caller affect these params.
        return this.computedColumns;
    }
}
