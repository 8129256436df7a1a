/*
 * Indexes a geo-join's parameters by virtual input index, once, in the constructor: the column
 * names each input uses in join conditions, the join that brings each input in as its second
 * table, and the selected output columns of each input; outputColumnNames reduces the latter to
 * names.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GeoJoinInputsHelper {
    Map<Integer, Set<String>> joinColumnsPerVirtualInput = new HashMap<>();
    Map<Integer, Set<ColumnDesc>> outputColumnsPerVirtualInput = new HashMap<>();
    Map<Integer, GeoJoinRecipePayloadParams.JoinDesc> joinMatrix = new HashMap<>();

    public GeoJoinInputsHelper(GeoJoinRecipePayloadParams params) {
        buildJoinMatrix(params);
    }

    private void buildJoinMatrix(GeoJoinRecipePayloadParams params) {
        for (GeoJoinRecipePayloadParams.JoinDesc join : params.joins) {
            joinColumnsPerVirtualInput.putIfAbsent(join.table1, new HashSet<>());
            joinColumnsPerVirtualInput.putIfAbsent(join.table2, new HashSet<>());
            // Keyed by table2, so when two joins share a second table the later join replaces the
            // earlier one.
            joinMatrix.put(join.table2, join);
            for (GeoJoinRecipePayloadParams.MatchingCondition condition : join.on) {
                // Each condition's table must already be registered as table1 or table2 of this or
                // an earlier join, or get returns null.
                joinColumnsPerVirtualInput.get(condition.column1.table).add(condition.column1.name);
                joinColumnsPerVirtualInput.get(condition.column2.table).add(condition.column2.name);
            }
        }
        for (ColumnDesc column : params.getSelectedColumns()) {
            outputColumnsPerVirtualInput.putIfAbsent(column.table, new HashSet<>());
            outputColumnsPerVirtualInput.get(column.table).add(column);
        }
    }

    public Set<String> outputColumnNames(int virtInputIdx) {
        Set<ColumnDesc> columnDescs = this.outputColumnsPerVirtualInput.get(virtInputIdx);
        if (columnDescs != null) {
            return columnDescs.stream().map(columnDesc -> columnDesc.name).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }
}
