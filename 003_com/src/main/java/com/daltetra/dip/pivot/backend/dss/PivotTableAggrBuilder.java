/*
 * Builds pieces of a pivot table from Lino column storage. It picks an axis handler for each axis
 * definition, gathers the column blocks that each aggregation reads, and orders an axis's elements
 * either naturally or by a given list of labels. The static helpers share no state; the instance
 * methods work on an AxisHandler.Axis whose elts come from a handler.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PivotTableAggrBuilder extends PivotTableBuilder {

	public PivotTableAggrBuilder(PivotTableBuilder.ExternalRowMask externalRowMask) {
	    this.externalRowMask = externalRowMask;
	}

    public static AxisHandler buildLinoAxisHandler(LinoReader linoReader, AxisDef axis) {
        if (axis.type == AxisDef.Type.GEOPOINT || axis.type == AxisDef.Type.GEOMETRY) {
            throw new IllegalArgumentException("A column of type POINT or GEOMETRY can not be used for this kind of chart");
        }
            
        // The column header is fetched for every accepted type but used only for alphanumeric
        // axes, where its memory type chooses between the dictionary and plain string handlers.
        LinoMetaFile.ColumnHeader dimCol = linoReader.getColHeader(axis.column);
        AxisHandler handler = null;

        if (axis.type == AxisDef.Type.DATE) {
            // Date and numerical handlers receive a null column; the numerical handlers shown read
            // their column only in observe(Row).
            handler = new DateAxisHandler(null, axis.dateParams.mode);
        } else if (axis.type == AxisDef.Type.NUMERICAL) {
            // A binning mode that matches none of these four branches leaves handler null, and
            // null is returned.
            if (axis.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB) {
                handler = new NumericalFixedNbBinsAxisHandler(null, axis.numParams);
            } else if (axis.numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE) {
                handler = new NumericalFixedSizeBinsAxisHandler(null, axis.numParams);
            } else if (axis.numParams.mode == NumericalAxisParams.BinningMode.NONE) {
                handler = new NumericalNotBinnedAxisHandler(null);
            } else if (axis.numParams.mode == NumericalAxisParams.BinningMode.CUSTOM) {
                handler = new NumericalCustomBinsAxisHandler(axis);
            }
        } else if (axis.type == AxisDef.Type.ALPHANUM) {
            if (dimCol.memType == ColumnBlock.MemoryType.STRING_DICT) {
                handler = new StringDictAxisHandler(dimCol);
            } else {
                handler = new AnumAxisHandler(dimCol);
            }
        } else {
            throw new IllegalArgumentException("Unexpected axis type: " + axis.type);
        }

        return handler;

    }

	public static List<ColumnBlock> getAggrBlocks(LinoReader linoReader, List<Aggregation> aggregations, int block) throws IOException {
        // One column block per aggregation, null when no column needs to be read
        List<ColumnBlock> blocks = new ArrayList<>();

        Map<String, ColumnBlock> columnBlocksMap = new HashMap<>();
        for (Aggregation aggr : aggregations) {
            // Custom aggregations read no column unless they are unaggregated; they get null so
            // the result stays index-aligned with aggregations.
            if (aggr.column != null && (aggr.function != Aggregation.Function.CUSTOM || aggr.isUnaggregated)) {
                ColumnBlock colBlock = columnBlocksMap.get(aggr.column);
                // Aggregations over the same column share one block that is read once, so the same
                // ColumnBlock object can appear several times in the list.
                if (colBlock == null) {
                    colBlock = linoReader.readColumnBlock(aggr.column, block);
                    columnBlocksMap.put(aggr.column, colBlock);
                }
                blocks.add(colBlock);
            } else {
                blocks.add(null);
            }
        }
        return blocks;
    }

    public void sortAxisOnNatural(AxisDef def, AxisHandler.Axis ret, AxisHandler handler) {
        // asc multiplies every comparator result, so -1 turns the order into descending. Numeric
        // and date comparators return only the sign of the sortValue difference: 2.5 against 7.0
        // gives -1, or 1 when descending.
        int asc = def.sortPrune.sortAscending ? 1 : -1;
        // String handlers are tested before the axis type, so their elements sort by label
        // ignoring case. Elements of any other handler on a non-numerical axis keep their order.
        if (handler instanceof AnumAxisHandler || handler instanceof StringDictAxisHandler) {
            ret.elts.sort((o1, o2) -> asc * o1.label.compareToIgnoreCase(o2.label));
        } else if (def.type == AxisDef.Type.NUMERICAL) {
            // Always sort numerical even when not binned.
            ((List<NumericalAxisElt>) ret.elts).sort((o1, o2) -> asc * (o1.sortValue - o2.sortValue > 0 ? 1 : (o1.sortValue - o2.sortValue < 0 ? -1 : 0)));
        } else if (handler instanceof DateAxisHandler) {
            ((List<NumericalAxisElt>) ret.elts).sort((o1, o2) -> asc * (o1.sortValue - o2.sortValue > 0 ? 1 : (o1.sortValue - o2.sortValue < 0 ? -1 : 0)));
        }
    }

    public void applyCustomSorting(AxisHandler.Axis ret, List<String> customSortingValues) {
        if (customSortingValues != null && ret.elts != null) {
            // Each label maps to its first position; the merge function keeps the earlier index
            // for a repeated label.
            Map<String, Integer> orderMap = IntStream.range(0, customSortingValues.size())
                    .boxed()
                    .collect(Collectors.toMap(customSortingValues::get, i -> i, (existing, replacement) -> existing));

            int lastPosition = orderMap.size();
            // Unlisted labels get lastPosition, after all listed ones, and List.sort is stable, so
            // they keep their relative order. For example, the list [b, a, b] gives {b:0, a:1} and
            // lastPosition 2, so elements c, a, b sort to b, a, c.
            ret.elts.sort(Comparator.comparing(element -> orderMap.getOrDefault(element.label, lastPosition)));
        }
    }

    public AxisElt createOtherBin() {
        // The others bin carries only a sentinel label; no range or sortValue is set here.
        AxisElt others = new AxisElt();
        others.label = "___dku_others_value___";
        return others;
    }
}
