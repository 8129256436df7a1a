/*
 * Converts one or more in-memory SQL result sets into scatter point responses, one axis pair at a
 * time. For each pair, ScatterResponseUtils.buildPairPayload is given a callback that builds an
 * axis by index, and that callback routes through buildTypedAxis. ALPHANUM columns become indexed
 * string lists with nulls as "", DATE columns are scaled by 1000, and NUMERICAL columns fill
 * either a double list (nulls as NaN) or a long list (nulls as 0). Each axis index must point to
 * the same position in the AxisDef list, the result set's axes and its counts.
 */
package com.daltetra.dip.pivot.backend.sql.builders;

import com.daltetra.dip.pivot.backend.common.scatter.ScatterResponseUtils;
import com.daltetra.dip.pivot.backend.dss.DoubleDataList;
import com.daltetra.dip.pivot.backend.dss.IndexedDataListBuilder;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterResponse;
import com.daltetra.dip.pivot.backend.sql.utils.NullableDoubleArrayList;
import com.daltetra.dip.pivot.backend.sql.utils.NullableLongArrayList;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds the response to an unaggregated scatter points request.
 */
public class UnaggregatedBuilder {

	/**
	 * The point count is narrowed to int, so it only holds while the result set has at most
	 * Integer.MAX_VALUE rows; rawAfterFilterCount is passed through unchanged.
	 */
	public static PTScatterResponse parseResponse(PTScatterRequest request, Map.Entry<List<AxisDef>, InMemoryResultSet> data, long rawAfterFilterCount) {
        PTScatterResponse resp = new PTScatterResponse();
        var payload = ScatterResponseUtils.buildPairPayload(
                request.xAxis,
                request.yAxis,
                request.columns,
                idx -> buildScatterAxis(data, idx),
                data.getValue().scatterPointCounts,
                (int) data.getValue().count,
                rawAfterFilterCount
        );
        ScatterResponseUtils.populateSingleResponse(resp, payload);
        return resp;
	}

    public static PTScatterMultiplePairsResponse parseResponseMulti(PTScatterMultiplePairsRequest request,
                                                                    List<Map.Entry<List<AxisDef>, InMemoryResultSet>> data,
                                                                    List<Long> rawAfterFilterCounts) {
        PTScatterMultiplePairsResponse resp = new PTScatterMultiplePairsResponse();
        // data must have at least one entry per axis pair, in the same order, or data.get throws.
        for (int pair = 0; pair < request.axisPairs.size(); pair++) {
            Map.Entry<List<AxisDef>, InMemoryResultSet> pairData = data.get(pair);
            // A shorter rawAfterFilterCounts list is tolerated: with three pairs and two counts,
            // the third pair uses its own result set count instead.
            long pairRawAfterFilterCount = pair < rawAfterFilterCounts.size()
                    ? rawAfterFilterCounts.get(pair)
                    : pairData.getValue().count;
            var payload = ScatterResponseUtils.buildPairPayload(
                    request.axisPairs.get(pair).xAxis,
                    request.axisPairs.get(pair).yAxis,
                    request.columns,
                    idx -> buildScatterAxis(pairData, idx),
                    pairData.getValue().scatterPointCounts,
                    (int) pairData.getValue().count,
                    pairRawAfterFilterCount
            );
            ScatterResponseUtils.addPairPayload(resp, payload);
            // The top-level totals are the largest per-pair value, not a sum: pairs with 100 and
            // 250 filtered records report 250.
            resp.afterFilterRecords = Math.max(resp.afterFilterRecords, payload.afterFilterRecords);
            resp.rawAfterFilterRecords = Math.max(resp.rawAfterFilterRecords, payload.rawAfterFilterRecords);
        }
        return resp;
    }

    private static PTCommonScatterResponse.ScatterAxis buildScatterAxis(Map.Entry<List<AxisDef>, InMemoryResultSet> data, int axisIndex) {
        PTCommonScatterResponse.ScatterAxis axis = new PTCommonScatterResponse.ScatterAxis();
        // The same index selects the AxisDef from the entry key and the column data from the
        // result set value, so both must list axes in the same order.
        buildTypedAxis(axis, data.getKey().get(axisIndex), data.getValue(), axisIndex);
        return axis;
    }

    private static void buildTypedAxis(PTCommonScatterResponse.ScatterAxis axis, AxisDef def, InMemoryResultSet imrs, int index) {
        axis.type = def.type;
        Object imrsAxis = imrs.axes[index];
        // The length is the list's own size when the axis is a known list type; otherwise it falls
        // back to that axis's entry in counts.
        int len = getAxisLen(imrsAxis, (int) imrs.counts.get(index));
        switch (def.type) {
        case ALPHANUM: {
            // If the column is not a List, str stays unset and the axis carries only its type.
            if (imrsAxis instanceof List<?>) {
                List<?> l = (List<?>)imrsAxis;
                IndexedDataListBuilder b = new IndexedDataListBuilder(len);
                for (Object v : l) {
                    // Null strings become "" so the indexed builder always receives a value.
                    b.addData((v == null) ? "" : (String)v);
                }
                axis.str = b.build();
            }
            break;
        }
        case DATE: {
            if (imrsAxis instanceof NullableLongArrayList) {
                NullableLongArrayList ts = (NullableLongArrayList)imrsAxis;
                // A missing date mode counts as RANGE; any other mode stops the whole response
                // with NotImplementedException.
                Unaggregated.DateMode dateMode = def.dateMode == null ? Unaggregated.DateMode.RANGE : def.dateMode;
                if (dateMode != Unaggregated.DateMode.RANGE) {
                    throw new NotImplementedException(String.format(
                            "Unsupported unaggregated DATE axis mode for SQL engine: expected %s but got %s " +
                                    "(column=%s).This usually indicates an inconsistent chart configuration.",
                            Unaggregated.DateMode.RANGE, dateMode, def.column));
                }
                axis.ts = new LongDataList(len);
                // The bounds and every value are multiplied by 1000, so a stored 12 is sent as
                // 12000; a null is sent as 0, not scaled.
                axis.ts.max = ts.max * 1000L;
                axis.ts.min = ts.min * 1000L;
                // Looping to ts.size() stays within data, because len was read from the size of
                // this same list.
                for (int i = 0; i < ts.size(); i++) {
                    Long time = ts.getNullable(i);
                    axis.ts.data[i] = time == null ? 0L : time * 1000L;
                }
            }
            break;
        }
        case NUMERICAL: {
            // Double-valued columns fill axis.num, while long-valued ones below fill axis.ts with
            // values and bounds unscaled.
            if (imrsAxis instanceof NullableDoubleArrayList) {
                NullableDoubleArrayList num = (NullableDoubleArrayList)imrsAxis;
                axis.num = new DoubleDataList(len);
                axis.num.max = num.max;
                axis.num.min = num.min;
                for(int i=0; i < num.size(); ++i) {
                    Double v = num.getNullable(i);
                    // Nulls become NaN so the array has no gaps.
                    axis.num.data[i] = Objects.requireNonNullElse(v, Double.NaN);
                }
            } else if (imrsAxis instanceof NullableLongArrayList) {
                NullableLongArrayList num = (NullableLongArrayList)imrsAxis;
                axis.ts = new LongDataList(len);
                axis.ts.max = num.max;
                axis.ts.min = num.min;
                for(int i=0; i < num.size(); ++i) {
                    Long v = num.getNullable(i);
                    // Nulls become 0 here, so a missing value cannot be told apart from a real
                    // zero.
                    axis.ts.data[i] = Objects.requireNonNullElse(v, 0L);
                }
            }
            break;
        }
        // Other axis types leave only the type set on the axis.
        default: break;
        }
    }

    /**
     * The fallback only matters when the column is none of the three list types, and then no
     * branch of the switch fills the data anyway.
     */
    private static int getAxisLen(Object imrsAxis, int fallbackLen) {
        if (imrsAxis instanceof NullableLongArrayList) {
            return ((NullableLongArrayList)imrsAxis).size();
        } else if (imrsAxis instanceof NullableDoubleArrayList) {
            return ((NullableDoubleArrayList)imrsAxis).size();
        } else if (imrsAxis instanceof List) {
            return ((List<?>)imrsAxis).size();
        } else {
            return fallbackLen;
        }
    }
}
