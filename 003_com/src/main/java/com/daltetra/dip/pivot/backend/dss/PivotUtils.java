/*
 * Builds pivot aggregators from an Aggregation request, decides which aggregations give text
 * results, closes lists of aggregators, orders filter facet values, and turns custom numeric bins
 * into axis elements. buildAggregator branches first on whether the measure is unaggregated, then
 * on the compute mode or function. The optional trailing argument then picks a constructor
 * overload. The string, double and date comparator builders each make a type-specific natural
 * order and pass it to buildGenericComparator. That method adds grouping by encountered values,
 * count ordering and the final reversal. getValidatedCustomBins sorts the bins in place, and its
 * non-empty, ascending result is the input getCustomBinsAxisElts expects.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.dss.PivotTableUtils.NumberFormatter;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.AverageAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.BiFuncAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.BiFuncGenericAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.CountAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.CountDistinctAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.FirstAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.LastAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.PercentilesAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.SimpleCustomAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.SumAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.TensorCustomAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.UnaggregatedDoubleMeasureAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.VarianceAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.Aggregation.Function;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.EmptyCustomBinsException;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterSortingOptions;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterSortingType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PivotUtils {

    /**
     * Marker id for a missing value. The comparators below map it to null, an infinity or an
     * extreme long so that it sorts after every real value.
     */
    public static final String DKU_NO_VALUE = "___dku_no_value___";
    public static final String TOTAL_VALUE = "___dku_total_value___"; 
    public static final String DKU_NO_VALUE_LABEL = "No value";
    public static final long DKU_NO_VALUE_BIN = -1L;
    public static final String DKU_OTHERS_VALUE = "___dku_others_value___";
    public static final String SQL_COLUMN_ALIAS_PREFIX = "dku_aggr_";
    public static final String AGGREGATORS_DIRECTORY = "aggregators";

    /**
     * All members are static, so the private constructor prevents instances.
     */
    private PivotUtils() {

    }

    private final static DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
    
    /**
     * @param formulaValidation : set to true when validating a formula, eg when in context of formula editor
     */
    public static AbstractAggregator<?> buildAggregator(VariablesContext variablesContext, LinoReader linoReader, boolean formulaValidation, Aggregation req, Object... args) {
        // agg is assigned exactly once on every path. A null here means the extra arguments
        // matched no constructor overload, and the code turns that into an
        // IllegalArgumentException instead of returning null.
        final AbstractAggregator<?> agg;
        final Aggregation.Function function = req.function;
        // The unaggregated flag is checked before the function, so req.function is ignored for
        // unaggregated measures. A null uaComputeMode makes the enum switch throw
        // NullPointerException.
        if (req.isUnaggregated) {
            final Aggregation.UnaggregatedComputeMode uaComputeMode = req.uaComputeMode;
            switch (uaComputeMode) {
                // STACK and OVERLAY share one aggregator type; they are not told apart here.
                case STACK:
                case OVERLAY:
                    // The same argument convention is used in every branch. No extra argument
                    // selects the plain constructor, one Integer selects the Integer overload, and
                    // one int[] selects the array overload. Anything else falls through to null.
                    // For example, a literal 3 autoboxes to Integer and matches, but 3L becomes a
                    // Long, yields null and ends in the exception below.
                    if (args.length == 0) {
                        agg = new UnaggregatedDoubleMeasureAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new UnaggregatedDoubleMeasureAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new UnaggregatedDoubleMeasureAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                case KEEP_FIRST:
                    if (args.length == 0) {
                        agg = new FirstAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new FirstAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new FirstAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                case KEEP_LAST:
                    if (args.length == 0) {
                        agg = new LastAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new LastAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new LastAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                // Any other compute mode also yields null, so it reports the same error as a bad
                // argument.
                default:
                    agg = null;
                    break;
            }
            // Both a bad mode and a bad argument shape reach this check. The message always names
            // the compute mode, even when the arguments were the cause.
            if(agg != null) {
                return agg;
            } else {
                throw new IllegalArgumentException("Invalid compute mode for unaggregated measure: " + req.uaComputeMode);
            }
        } else {
            switch (function) {
                case COUNT:
                    if (args.length == 0) {
                        agg = new CountAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new CountAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new CountAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                case COUNTD:
                    if (args.length == 0) {
                        agg = new CountDistinctAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new CountDistinctAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new CountDistinctAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                case SUM:
                    if (args.length == 0) {
                        agg = new SumAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new SumAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new SumAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                case AVG:
                    if (args.length == 0) {
                        agg = new AverageAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new AverageAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new AverageAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                // Positive infinity is the seed for min, because min(+inf, x) equals x. The first
                // real value therefore replaces it.
                case MIN:
                    if (args.length == 0) {
                        agg = new BiFuncAggregator(req, Math::min, Double.POSITIVE_INFINITY);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new BiFuncAggregator(req, (Integer) args[0], Math::min, Double.POSITIVE_INFINITY);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new BiFuncAggregator(req, (int[]) args[0], Math::min, Double.POSITIVE_INFINITY);
                    } else {
                        agg = null;
                    }
                    break;
                // Negative infinity plays the same seed role for max: max(-inf, x) equals x.
                case MAX:
                    if (args.length == 0) {
                        agg = new BiFuncAggregator(req, Math::max, Double.NEGATIVE_INFINITY);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new BiFuncAggregator(req, (Integer) args[0], Math::max, Double.NEGATIVE_INFINITY);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new BiFuncAggregator(req, (int[]) args[0], Math::max, Double.NEGATIVE_INFINITY);
                    } else {
                        agg = null;
                    }
                    break;
                // OBJECT_MIN and OBJECT_MAX use the generic aggregator with a MIN or MAX type
                // instead of a numeric binary function. aggregationProduceAlphanumericalResult
                // treats both as giving text results.
                case OBJECT_MIN:
                    if (args.length == 0) {
                        agg = new BiFuncGenericAggregator(req, BiFuncGenericAggregator.Type.MIN);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new BiFuncGenericAggregator(req, (Integer) args[0], BiFuncGenericAggregator.Type.MIN);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new BiFuncGenericAggregator(req, (int[]) args[0], BiFuncGenericAggregator.Type.MIN);
                    } else {
                        agg = null;
                    }
                    break;
                case OBJECT_MAX:
                    if (args.length == 0) {
                        agg = new BiFuncGenericAggregator(req, BiFuncGenericAggregator.Type.MAX);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new BiFuncGenericAggregator(req, (Integer) args[0], BiFuncGenericAggregator.Type.MAX);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new BiFuncGenericAggregator(req, (int[]) args[0], BiFuncGenericAggregator.Type.MAX);
                    } else {
                        agg = null;
                    }
                    break;
                // MEDIAN and PERCENTILE build the same aggregator, so any difference between them
                // has to come from req.
                case MEDIAN:
                case PERCENTILE:
                    if (args.length == 0) {
                        agg = new PercentilesAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new PercentilesAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new PercentilesAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                // The four dispersion functions share one aggregator; which statistic is produced
                // is left to the aggregator and req.
                case STDEV_POPULATION:
                case STDEV:
                case VARIANCE_POPULATION:
                case VARIANCE:
                    if (args.length == 0) {
                        agg = new VarianceAggregator(req);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new VarianceAggregator(req, (Integer) args[0]);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new VarianceAggregator(req, (int[]) args[0]);
                    } else {
                        agg = null;
                    }
                    break;
                // CUSTOM is the only branch that uses the variables context and reader. Only its
                // no-argument form receives formulaValidation. An int[] argument switches to the
                // tensor aggregator rather than the simple one.
                case CUSTOM:
                    if (args.length == 0) {
                        agg = new SimpleCustomAggregator(req, variablesContext, formulaValidation, linoReader);
                    } else if (args.length == 1 && args[0] instanceof Integer) {
                        agg = new SimpleCustomAggregator(req, (Integer) args[0], variablesContext, linoReader);
                    } else if (args.length == 1 && args[0] instanceof int[]) {
                        agg = new TensorCustomAggregator(req, (int[]) args[0], variablesContext, linoReader);
                    } else {
                        agg = null;
                    }
                    break;
                // An unknown function throws at once with its own message, which differs from the
                // invalid-arguments message used below.
                default:
                    throw new IllegalArgumentException("Unexpected value for aggregator function: " + function);
            }
            if (agg != null) {
                return agg;
            } else {
                throw new IllegalArgumentException("Invalid arguments for aggregator function: " + function);
            }
        }
    }

    /**
     * Same as the full overload with formulaValidation set to false. The args array is passed
     * through whole, not wrapped a second time.
     */
    public static AbstractAggregator<?> buildAggregator(VariablesContext variablesContext, LinoReader linoReader, Aggregation req, Object... args) {
        return buildAggregator(variablesContext, linoReader, false, req, args);
    }

    /**
     * OBJECT_MAX and OBJECT_MIN give text for any inferred type. CUSTOM gives text unless the
     * inferred type is NUMERICAL, which includes a null inferredType. A null aggregation returns
     * false, because equals(null) is false.
     */
    public static boolean aggregationProduceAlphanumericalResult(Function aggregation, TensorType inferredType) {
        if (Function.OBJECT_MAX.equals(aggregation) || Function.OBJECT_MIN.equals(aggregation)) {
            return true;
        }else if (Function.CUSTOM.equals(aggregation) && !TensorType.NUMERICAL.equals(inferredType)) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Each aggregator is closed in its own try, so one failing close does not leave the rest open.
     * The failure is logged with the aggregator but without the exception.
     */
    public static void cleanupAggregators(List<AbstractAggregator<?>> aggregators) {
        for(AbstractAggregator<?> aggregator : aggregators) {
            try {
                aggregator.close();
            } catch (Exception e) {
                logger.error("Cannot close aggregator: " + aggregator);
            }
        }
    }

    public static Comparator<FilterFacet.Val> buildStringComparator(FilterSortingOptions sortingOptions){
        Comparator<String> nullsAwareStringComparator;
        // The descending branch uses nullsFirst because buildGenericComparator reverses the whole
        // comparator when descending. Nulls therefore end up last in both directions.
        if(sortingOptions.isAscending()){ // By default, null values will be pushed at the end
            nullsAwareStringComparator = Comparator.nullsLast(String::compareTo);
        }else{
            // To push null values at the beginning
            nullsAwareStringComparator = Comparator.nullsFirst(String::compareTo);
        }
        // extractKeyForComparator turns the no-value marker into null, so the nulls-aware string
        // comparator places it.
        Comparator<FilterFacet.Val> naturalOrderComparator = Comparator.comparing(PivotUtils::extractKeyForComparator, nullsAwareStringComparator);
        return buildGenericComparator(naturalOrderComparator, sortingOptions);
    }

    public static Comparator<FilterFacet.Val> buildDoubleComparator(FilterSortingOptions sortingOptions){
        // Continuous numerical measures can not represent null values, use infinity value to represent them instead
        Comparator<FilterFacet.Val> naturalComparator = Comparator.comparingDouble((v) -> {
            // Ascending maps the marker to +inf, which sorts last. Descending maps it to -inf,
            // which sorts first until the later reversal moves it last.
            if(DKU_NO_VALUE.equals(v.id)){
                return sortingOptions.isAscending() ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
            }else{
                // Any id other than the marker must parse as a double; otherwise NumberFormatter's
                // sibling Double.parseDouble throws NumberFormatException during sorting.
                return Double.parseDouble(v.id);
            }
        });
        return buildGenericComparator(naturalComparator, sortingOptions);
    }

    public static Comparator<FilterFacet.Val> buildDateComparator(FilterSortingOptions sortingOptions, IDateBinner dateBinner){
        // Dates can not represent null values, use Long.MAX_VALUE value to represent them instead
        // dateBinner will fail for these values
        Comparator<FilterFacet.Val> naturalOrderComparator = Comparator.comparingLong(v -> {
            if(DKU_NO_VALUE.equals(v.id)){
                // Checked before the binner call because the marker is not a bin id. The extreme
                // long makes it end last after any reversal, like the double case.
                return sortingOptions.isAscending() ? Long.MAX_VALUE : Long.MIN_VALUE;
            }else{
                // The id holds a long bin number. Values are ordered by the binner's SQL value for
                // that bin, not by the raw bin id.
                return dateBinner.getSqlValueFromBinId(Long.parseLong(v.id));
            }
        });
        return buildGenericComparator(naturalOrderComparator, sortingOptions);
    }

    /**
     * Generic comparator for filters values to order them according to the natural order or by frequency 
     * Note: null values are either pushed at the end or the beginning of list depending on original comparator
     * @param naturalOrderComparator Comparator used to sort values by value
     */
    public static Comparator<FilterFacet.Val> buildGenericComparator(Comparator<FilterFacet.Val> naturalOrderComparator, FilterSortingOptions sortingOptions){
        final Comparator<FilterFacet.Val> valueComparator;
        // Boost encountered values (values with a positive count)
        Comparator<FilterFacet.Val> boostedEncounteredValues = Comparator.comparingInt((v) -> v.count > 0 ? 0 : 1);
        // When descending, this is reversed here and the whole comparator is reversed again at the
        // end. The two reversals cancel, so encountered values stay first in both directions.
        if(!sortingOptions.isAscending()) boostedEncounteredValues = boostedEncounteredValues.reversed();
        // Natural order sorts only within the encountered and unencountered groups.
        if(sortingOptions.getType() == FilterSortingType.NATURAL_ORDER){
            valueComparator = boostedEncounteredValues
                .thenComparing(naturalOrderComparator);
        }else if(sortingOptions.getType() == FilterSortingType.COUNT){
            valueComparator = boostedEncounteredValues
                .thenComparingLong((v) -> v.count) // Sort by count
                .thenComparingLong((v) -> v.rowCount != null ? v.rowCount : 0) // In case of tie, sort by rowcount
                .thenComparing(naturalOrderComparator); // In case of tie, sort by name, pushing null values at first or last position            
        }else{
            // Any other sorting type, including a null type, gives no comparator. Callers receive
            // null and must handle it.
            valueComparator = null;
        }

        if (valueComparator == null) {
            return valueComparator;
        }

        // The whole chain is reversed, including the natural-order tie-break. This is why the
        // string, double and date builders choose their null placement according to direction.
        if(!sortingOptions.isAscending()) {
            return valueComparator.reversed();
        }
 
        return valueComparator;
    }

    /**
     * Returns key for comparator to ensure that null values is in any case at last position
    */
    public static String extractKeyForComparator(FilterFacet.Val v){
        // Returning null here lets Comparator.nullsFirst or nullsLast decide where the missing
        // value goes.
        if (DKU_NO_VALUE.equals(v.id)) return null;
        return v.id;
    }

    /**
     * @return the user-provided custom bins, sorted in ascending order
     * @throws EmptyCustomBinsException if no custom bin was provided
     */
    public static List<Double> getValidatedCustomBins(AxisDef axis) {
        List<Double> customBins = axis.numParams.customBinValues;

        // Both a null list and an empty list are rejected, so getCustomBinsAxisElts can rely on at
        // least one bin.
        if (customBins == null || customBins.isEmpty()) {
            final String message;
            // Boolean.TRUE.equals treats a null isRBND as false, which selects the plain dimension
            // message.
            if(Boolean.TRUE.equals(axis.isRBND)){
                message = String.format("Please add some custom bins to your reusable dimension named \"%s\" (based on \"%s\").", axis.name, axis.column);
            }else{
                message = String.format("Please add some custom bins to your dimension \"%s\".", axis.column);
            }
            throw new EmptyCustomBinsException(message);
        }
        // The sort is done in place on the axis's own list, so the axis definition is reordered
        // and the returned list is that same object. Duplicate values are kept.
        customBins.sort(Double::compareTo);

        return customBins;
    }

    /**
     * Returns the list of axis elements for the validated AxisDef for Numerical Bins
    */
    public static List<AxisElt> getCustomBinsAxisElts(List<Double> validatedCustomBins, double min, double max) {
        // n sorted bins give n+1 elements. For bins [10, 20, 50] with min 3 and max 80, the
        // elements are "<10" [3,10] with sortValue 9, "10-20" [10,20] with 15, "20-50" [20,50]
        // with 35, and "≥50" [50,80] with 51.
        List<AxisElt> ret = new ArrayList<AxisElt>();
        // formatter for the bin bound labels
        NumberFormatter formatter = new NumberFormatter(Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY, validatedCustomBins.size()+1, false);
        // the first element is "< first bin value"
        {
            NumericalAxisElt elt = new NumericalAxisElt();
            // An empty list would throw here, so the input must come from getValidatedCustomBins
            // or keep the same non-empty, ascending rule.
            double minBin = validatedCustomBins.get(0);
            // First bin minus 1 sorts before the first midpoint because the bins are ascending.
            // With [10, 20], 9 comes before 15.
            elt.sortValue = validatedCustomBins.get(0)-1;
            // If the data minimum lies above the first bin, the element collapses to the bin
            // value. For example, min 15 and bin 10 give [10, 10].
            elt.min = Math.min(min, minBin);
            elt.max = minBin;
            elt.label = "<"+formatter.format(validatedCustomBins.get(0));
            ret.add(elt);
        }
        // inner elements, from 0 to n-1
        for (int i=0; i< validatedCustomBins.size()-1;i++) {
            NumericalAxisElt elt = new NumericalAxisElt();
            // The midpoint keeps the inner elements in bin order between the outer sortValues.
            elt.sortValue =(validatedCustomBins.get(i)+ validatedCustomBins.get(i+1))/2;
            elt.min = validatedCustomBins.get(i);
            elt.max =  validatedCustomBins.get(i+1);
            elt.label = formatter.format(validatedCustomBins.get(i))+"-"+formatter.format(validatedCustomBins.get(i+1));
            ret.add(elt);
        }
        // the last element is ">= last accepted value"
        {
            NumericalAxisElt elt = new NumericalAxisElt();
            double maxBin = validatedCustomBins.get(validatedCustomBins.size()-1);
            // Last bin plus 1 sorts after the last midpoint. With [20, 50], 51 comes after 35.
            elt.sortValue = validatedCustomBins.get(validatedCustomBins.size()-1)+1;
            elt.min = validatedCustomBins.get(validatedCustomBins.size()-1);
            // Mirrors the first element. A data maximum below the last bin gives [lastBin,
            // lastBin].
            elt.max = Math.max(max, maxBin);
            elt.label = "\u2265"+formatter.format(validatedCustomBins.get(validatedCustomBins.size()-1));
            ret.add(elt);
        }
        return ret;
    }

}
