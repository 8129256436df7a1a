/*
 * Turns a join recipe's ordered list of joins into one stage plan per join, for a hash join that
 * runs the joins as a linear chain. The first stage reads two source datasets. Each later stage
 * probes with the result of the earlier stages and builds from one new source table, which must
 * link to a table already included. For each stage, the planner picks the probe and build tables,
 * decides which side's unmatched rows an outer join keeps, and derives the key specs for both
 * sides. The tables accumulated so far are recorded as that stage's output tables, in the order
 * they were first included.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;
import com.daltetra.dip.sql.queries.ExpressionUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Plans linear hash join stages. */
final class HashJoinPlanner {
    private final JoinRecipePayloadParams params;
    private final List<Dataset> sourceDatasets;

    HashJoinPlanner(JoinRecipePayloadParams params, List<Dataset> sourceDatasets) {
        this.params = params;
        this.sourceDatasets = sourceDatasets;
    }

    List<StagePlan> plan() {
        List<StagePlan> plans = new ArrayList<>();
        // Tables joined by earlier stages, in first-added order; the LinkedHashSet keeps that
        // order and ignores repeats.
        LinkedHashSet<Integer> includedTables = new LinkedHashSet<>();
        for (int stageIndex = 0; stageIndex < this.params.joins.size(); stageIndex++) {
            JoinRecipePayloadParams.JoinDesc joinDesc = this.params.joins.get(stageIndex);
            StagePlan plan = stageIndex == 0
                ? buildFirstStagePlan(joinDesc)
                : buildNextStagePlan(joinDesc, includedTables);

            // Example: joins (0,1) then (1,2) give output tables [0,1] for the first stage and
            // [0,1,2] for the second.
            LinkedHashSet<Integer> outputTables = new LinkedHashSet<>(includedTables);
            outputTables.add(joinDesc.table1);
            outputTables.add(joinDesc.table2);
            // Stage plans are created with an empty output list, which is replaced here.
            plan = plan.withOutputTables(new ArrayList<>(outputTables));
            plans.add(plan);

            // Refilled after each stage so that the next stage's linear-chain check sees every
            // table joined so far.
            includedTables.clear();
            includedTables.addAll(outputTables);
        }
        return plans;
    }

    private StagePlan buildFirstStagePlan(JoinRecipePayloadParams.JoinDesc joinDesc) {
        StagePlan plan;
        // LEFT probes table1 and keeps its unmatched rows. RIGHT probes table2 and keeps its rows.
        // INNER probes table2, builds from table1 and keeps neither. Any other join type is
        // rejected.
        switch (joinDesc.type) {
            case LEFT:
                plan = this.createStagePlan(joinDesc, joinDesc.table1, joinDesc.table2,
                    StageInputKind.SOURCE_DATASET, PreservedSide.PROBE);
                break;
            case RIGHT:
                plan = this.createStagePlan(joinDesc, joinDesc.table2, joinDesc.table1,
                    StageInputKind.SOURCE_DATASET, PreservedSide.PROBE);
                break;
            case INNER:
                plan = this.createStagePlan(joinDesc, joinDesc.table2, joinDesc.table1,
                    StageInputKind.SOURCE_DATASET, PreservedSide.NONE);
                break;
            default:
                throw new IllegalArgumentException("Invalid join type " + joinDesc.type);
        }
        return plan;
    }

    private StagePlan buildNextStagePlan(JoinRecipePayloadParams.JoinDesc joinDesc, Set<Integer> includedTables) {
        boolean table1Included = includedTables.contains(joinDesc.table1);
        boolean table2Included = includedTables.contains(joinDesc.table2);
        // If both tables are already included, the join would close a loop; if neither is, it
        // would start a separate branch. Both cases are rejected. Example: after (0,1), a join of
        // (2,3) or (0,1) fails.
        if (table1Included == table2Included) {
            throw new IllegalArgumentException("Hash join only supports linear chains for multi-join recipes");
        }

        // The already-joined table is always probed, through the previous stage's output, and the
        // new table is always the build side.
        int anchorTable = table1Included ? joinDesc.table1 : joinDesc.table2;
        int newTable = table1Included ? joinDesc.table2 : joinDesc.table1;
        PreservedSide side;
        switch (joinDesc.type) {
            case LEFT:
                // LEFT keeps table1, so the probe side is kept when table1 is the anchor and the
                // build side otherwise. Example: with tables {0,1} included, a LEFT join with
                // table1=2 and table2=1 has anchor 1, new table 2, and preserves BUILD.
                side = joinDesc.table1 == anchorTable ? PreservedSide.PROBE : PreservedSide.BUILD;
                break;
            case RIGHT:
                // RIGHT mirrors LEFT, keeping whichever side holds table2.
                side = joinDesc.table2 == anchorTable ? PreservedSide.PROBE : PreservedSide.BUILD;
                break;
            case INNER:
                side = PreservedSide.NONE;
                break;
            default:
                throw new IllegalArgumentException("Invalid join type " + joinDesc.type);
        }

        PreservedSide preservedSide = side;
        return this.createStagePlan(joinDesc, anchorTable, newTable,
            StageInputKind.PREVIOUS_STAGE, preservedSide);
    }

    private StagePlan createStagePlan(JoinRecipePayloadParams.JoinDesc joinDesc,
                                      int probeTableIndex,
                                      int buildTableIndex,
                                      StageInputKind probeInputKind,
                                      PreservedSide preservedSide) {
        // Only the probe side of a later stage reads prefixed intermediate column names, because
        // that input is the previous stage's output. Build keys always come from a source dataset.
        List<HashJoinKeySpec> probeKeySpecs = this.buildKeySpecs(joinDesc, probeTableIndex,
            probeInputKind == StageInputKind.PREVIOUS_STAGE);
        List<HashJoinKeySpec> buildKeySpecs = this.buildKeySpecs(joinDesc, buildTableIndex, false);
        return new StagePlan(joinDesc.type, probeTableIndex, buildTableIndex, probeInputKind,
            preservedSide, probeKeySpecs, buildKeySpecs, List.of());
    }

    private List<HashJoinKeySpec> buildKeySpecs(JoinRecipePayloadParams.JoinDesc joinDesc,
                                                int tableIndex,
                                                boolean fromPreviousStage) {
        List<HashJoinKeySpec> keys = new ArrayList<>();
        for (JoinRecipePayloadParams.MatchingCondition condition : joinDesc.on) {
            String sourceColumnName;
            // table1 is checked first, so if both sides of a join use the same index, column1
            // supplies the keys for both.
            if (joinDesc.table1 == tableIndex) {
                sourceColumnName = condition.column1.name;
            } else if (joinDesc.table2 == tableIndex) {
                sourceColumnName = condition.column2.name;
            } else {
                throw new IllegalArgumentException("Table index " + tableIndex + " is not part of join " + joinDesc);
            }

            // Example: column id of table 2, read from a previous stage, becomes _dku2__id.
            String columnName = fromPreviousStage
                ? HashIntermediateColumnNaming.toIntermediateColumnName(tableIndex, sourceColumnName)
                : sourceColumnName;
            // The type is looked up by the source column name in that table's schema and computed
            // columns, even when the key is read under the intermediate name.
            SchemaColumn schemaColumn = ExpressionUtils.getSchemaColumn(
                sourceColumnName,
                this.sourceDatasets.get(tableIndex).getSchema(),
                this.params.virtualInputs.get(tableIndex).getComputedColumns());
            keys.add(new HashJoinKeySpec(columnName, schemaColumn.getType(), this.getKeyTransformation(condition)));
        }
        return keys;
    }

    private StringTransformation getKeyTransformation(JoinRecipePayloadParams.MatchingCondition condition) {
        // normalizeText takes precedence over caseInsensitive when both are set. With neither set,
        // keys are compared after type canonicalization only.
        if (condition.normalizeText) {
            return StringTransformation.NORMALIZE_SQLLIKE;
        } else if (condition.caseInsensitive) {
            return StringTransformation.TO_LOWER;
        } else {
            return null;
        }
    }

    enum StageInputKind {
        SOURCE_DATASET,
        PREVIOUS_STAGE
    }

    enum PreservedSide {
        NONE,
        PROBE,
        BUILD
    }

    record StagePlan(JoinType joinType,
                     int probeTableIndex,
                     int buildTableIndex,
                     StageInputKind probeInputKind,
                     PreservedSide preservedSide,
                     List<HashJoinKeySpec> probeKeySpecs,
                     List<HashJoinKeySpec> buildKeySpecs,
                     List<Integer> outputTables) {
        /**
         * preservedSide holds a single value, so at most one of these two checks is true, and
         * INNER stages return false for both.
         */
        boolean emitsUnmatchedProbeRows() {
            return this.preservedSide == PreservedSide.PROBE;
        }

        boolean emitsUnmatchedBuildRows() {
            return this.preservedSide == PreservedSide.BUILD;
        }

        /**
         * Returns a copy that differs only in its output tables, because the record's fields
         * cannot be reassigned.
         */
        StagePlan withOutputTables(List<Integer> newOutputTables) {
            return new StagePlan(this.joinType, this.probeTableIndex, this.buildTableIndex,
                this.probeInputKind, this.preservedSide, this.probeKeySpecs, this.buildKeySpecs, newOutputTables);
        }
    }
}
