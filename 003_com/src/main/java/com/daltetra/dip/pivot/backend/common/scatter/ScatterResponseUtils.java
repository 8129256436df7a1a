/*
 * Assembles scatter-plot responses from per-pair axis data. buildPairPayload gathers the axes,
 * extra value columns and counts into a ScatterPairPayload. populateSingleResponse then copies
 * that payload into a single response, while addPairPayload appends it as one pair of a multi-pair
 * response. When encoding is on, encodePayload first packs the point counts and compacts every
 * axis in place, so the response receives the compacted axes and only the packed counts. Both add
 * paths then rank alphanumeric axes that carry a sort definition by writing sortOrder onto their
 * index entries.
 */
package com.daltetra.dip.pivot.backend.common.scatter;

import com.daltetra.dip.pivot.backend.dss.IndexedDataList;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse.PackedAxisData;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse.ScatterAxis;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsResponse.ScatterAxisPair;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterResponse;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public final class ScatterResponseUtils {
    /**
     * Mutable carrier between buildPairPayload and the populate/add methods; values is keyed by
     * column id and starts as an empty map.
     */
    public static final class ScatterPairPayload {
        public ScatterAxis xAxis;
        public ScatterAxis yAxis;
        public Map<String, ScatterAxis> values = new HashMap<>();
        public int[] pointCounts;
        public AxisDef xDef;
        public AxisDef yDef;
        public int afterFilterRecords;
        public long rawAfterFilterRecords;
    }

    private ScatterResponseUtils() {
    }

    public static void applySortIfNeeded(AxisDef def, ScatterAxis axis) {
        if (axis == null || def == null) {
            return;
        }
        // Only alphanumeric axes with a sort definition and a string index are reranked; every
        // other axis is left in the order it was built.
        if (axis.type == AxisDef.Type.ALPHANUM && def.sortPrune != null && axis.str != null) {
            sortAxis(def, axis.str);
        }
    }

    public static void addSingleResponse(PTScatterResponse resp, ScatterAxis xAxis, ScatterAxis yAxis, Map<String, ScatterAxis> values, int[] pointCounts, PackedAxisData pointCountsPacked, AxisDef xDef, AxisDef yDef) {
        applySortIfNeeded(xDef, xAxis);
        applySortIfNeeded(yDef, yAxis);
        resp.xAxis = xAxis;
        resp.yAxis = yAxis;
        resp.values = values;
        // Raw counts are kept only when no packed form exists, so a response never carries both
        // forms of the point counts.
        resp.pointCounts = pointCountsPacked == null ? pointCounts : null;
        resp.pointCountsPacked = pointCountsPacked;
    }

    public static void addPairResponse(PTScatterMultiplePairsResponse resp, ScatterAxis xAxis, ScatterAxis yAxis, Map<String, ScatterAxis> values, int[] pointCounts, PackedAxisData pointCountsPacked, AxisDef xDef, AxisDef yDef, int gatheredCount, long rawAfterFilterCount) {
        applySortIfNeeded(xDef, xAxis);
        applySortIfNeeded(yDef, yAxis);
        // Same either/or rule for the counts as the single response; each call appends, so pairs
        // appear in the order they were added.
        resp.axesPairs.add(new ScatterAxisPair(xAxis, yAxis, values, pointCountsPacked == null ? pointCounts : null, pointCountsPacked, gatheredCount, rawAfterFilterCount));
    }

    public static void populateSingleResponse(PTScatterResponse response, ScatterPairPayload payload) {
        populateSingleResponse(response, payload, true);
    }

    /**
     * With encodeValues false, the axes and point counts are handed over raw, not packed.
     */
    public static void populateSingleResponse(PTScatterResponse response, ScatterPairPayload payload, boolean encodeValues) {
        // Encoding runs before addSingleResponse, so the response references the already compacted
        // axes and the sort is applied to them afterwards.
        PackedAxisData pointCountsPacked = encodeValues ? encodePayload(payload) : null;
        addSingleResponse(response, payload.xAxis, payload.yAxis, payload.values, payload.pointCounts, pointCountsPacked, payload.xDef, payload.yDef);
        response.afterFilterRecords = payload.afterFilterRecords;
        response.rawAfterFilterRecords = payload.rawAfterFilterRecords;
    }

    public static void addPairPayload(PTScatterMultiplePairsResponse response, ScatterPairPayload payload) {
        addPairPayload(response, payload, true);
    }

    public static void addPairPayload(PTScatterMultiplePairsResponse response, ScatterPairPayload payload, boolean encodeValues) {
        PackedAxisData pointCountsPacked = encodeValues ? encodePayload(payload) : null;
        addPairResponse(response, payload.xAxis, payload.yAxis, payload.values, payload.pointCounts, pointCountsPacked, payload.xDef, payload.yDef, payload.afterFilterRecords, payload.rawAfterFilterRecords);
    }

    /** Compacts the payload's axes in place and returns its packed point counts */
    private static PackedAxisData encodePayload(ScatterPairPayload payload) {
        // The counts are packed from the payload's int array, which stays in the payload but is
        // dropped from the response once a packed form exists.
        PackedAxisData pointCountsPacked = ScatterAxisPacking.packIntArray(payload.pointCounts);
        ScatterAxisPacking.compactAxis(payload.xAxis);
        ScatterAxisPacking.compactAxis(payload.yAxis);
        payload.values.values().forEach(ScatterAxisPacking::compactAxis);
        return pointCountsPacked;
    }

    public static ScatterPairPayload buildPairPayload(AxisDef xDef, AxisDef yDef, List<Unaggregated> columns, IntFunction<ScatterAxis> axisBuilder, int[] pointCounts, int afterFilterRecords, long rawAfterFilterRecords) {
        ScatterPairPayload payload = new ScatterPairPayload();
        // Builder index convention: 0 is x, 1 is y, and column i uses i + 2, so three columns call
        // the builder with 0 through 4.
        payload.xAxis = axisBuilder.apply(0);
        payload.yAxis = axisBuilder.apply(1);
        payload.xDef = xDef;
        payload.yDef = yDef;
        payload.pointCounts = pointCounts;
        payload.afterFilterRecords = afterFilterRecords;
        payload.rawAfterFilterRecords = rawAfterFilterRecords;
        for (int i = 0; i < columns.size(); i++) {
            // Columns sharing an id overwrite each other, leaving the axis built for the last one.
            payload.values.put(columns.get(i).id, axisBuilder.apply(i + 2));
        }
        return payload;
    }

    public static void sortAxis(AxisDef def, IndexedDataList idl) {
        assert def.type == AxisDef.Type.ALPHANUM;
        // Copying the list keeps sortedMapping's own order untouched, while the shared entries
        // still receive the new sortOrder values.
        List<IndexedDataList.Entry> toSort = Lists.newArrayList(idl.sortedMapping);
        switch (def.sortPrune.sortType) {
            case AGGREGATION:
                // Aggregation-based sorting is not handled here and fails hard if it reaches this
                // switch.
                throw new Error("unreachable");
            case COUNT:
                // Descending by count; List.sort is stable, so ties keep their sortedMapping
                // order, e.g. counts 5, 9, 2 rank as 9, 5, 2.
                toSort.sort((o1, o2) -> -Integer.compare(o1.count, o2.count));
                break;
            case NATURAL:
                toSort.sort(Comparator.comparing(o -> o.label));
                break;
        }

        // Each entry's sortOrder becomes its rank in the sorted copy, starting at 0.
        for (int i = 0; i < toSort.size(); ++i) {
            toSort.get(i).sortOrder = i;
        }
    }
}
