/*
 * Turns one evaluated agent conversation into a UI model, using a row-by-row table of logged LLM
 * calls and a conversation table that must hold exactly one row. fromSampleTables first parses the
 * conversation-level trajectory JSON and aligns each of its logical turns with a run of physical
 * rows by exact begin and end instants. If that fails for any reason other than interruption, it
 * switches to a per-row fallback where each usable row becomes its own logical turn. It then keeps
 * the metric columns: built-in schema names plus the evaluation's enabled custom metrics and
 * traits. For each kept column it copies the schema type and the raw string values, once per
 * row-by-row row and once for the single conversation row.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.llm.trajectory.EnrichedTrajectory;
import com.daltetra.dip.mec.AgentModelEvaluation;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/*
 * What is a "turn"?
 *
 * A "logical" turn is a logical grouping of LLM calls used to produce
 * an agent's response. The same logical turn may span several logged
 * rows; each of these rows is a physical turn.
 *
 */
@UIModel
public record ConversationExplorerSamplesDto(ConversationExplorerSamplesDto.ConversationTrajectory conversationTrajectory,
                                             Map<Integer, List<Integer>> physicalTurnNumbersByLogicalTurnNumber,
                                             ConversationExplorerSamplesDto.RowLevelMetrics rowLevelMetrics,
                                             ConversationExplorerSamplesDto.ConversationLevelMetrics conversationLevelMetrics) {

    /**
     * Only membership is used, so the unordered set is fine: output column order always comes from
     * the table's own column list.
     */
    private static final Set<String> AGENT_TURN_LEVEL_METRICS_COLUMN_NAMES = GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.AGENT_OUTPUT_DATASET_TURN_LEVEL_METRICS.stream()
                                                                                                                     .map(
                                                                                                                         SchemaColumn::getName)
                                                                                                                     .collect(Collectors.toSet());

    /**
     * Built-in conversation-level metric names, the base of the conversation column filter built
     * in getConversationExplorerConversationMetricColumnNames.
     */
    private static final Set<String> CONVERSATION_BUILTIN_METRICS_COLUMN_NAMES = GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_METRICS.stream()
                                                                                                                                .map(
                                                                                                                                    SchemaColumn::getName)
                                                                                                                                .collect(Collectors.toSet());

    /**
     * Ordered logical turns. It is either deserialized from the dkuParsedChatTrajectory cell or
     * assembled from dummy turns in the fallback.
     */
    @UIModel
    public static class ConversationTrajectory {
        /**
         * A turn's position in this list is the logical turn number used as the key in
         * physicalTurnNumbersByLogicalTurnNumber.
         */
        private final List<EnrichedTrajectory> turns;

        public ConversationTrajectory(List<EnrichedTrajectory> turns) {
            this.turns = turns;
        }

    }

    /**
     * The type comes from the column's dataset schema column, read by getColumnType.
     */
    @UIModel
    public record ConversationExplorerMetricColumn(String name, Type type) {
    }

    /**
     * Keys are metric column names in table column order, and values are the raw cell strings.
     */
    @UIModel
    public record ConversationExplorerMetricRow(Map<String, String> values) {
    }

    /**
     * One row per row-by-row table row, in table iteration order rather than sorted by turn
     * number.
     */
    @UIModel
    public record RowLevelMetrics(List<ConversationExplorerMetricColumn> columns,
                                  List<ConversationExplorerMetricRow> rows) {
    }

    @UIModel
    public record ConversationLevelMetrics(List<ConversationExplorerMetricColumn> columns,
                                           ConversationExplorerMetricRow row) {
    }

    /**
     * Begin and end are kept as the raw strings; they are parsed with Instant.parse only when
     * compared.
     */
    private record PhysicalTurn(int turnNumber, String begin, String end) { }

    /**
     * Names of enabled custom measures, split by level (conversation or turn) and kind (metric or
     * trait).
     */
    private record CustomEvaluationMeasureNames(List<String> conversationMetricNames,
                                                List<String> conversationTraitNames,
                                                List<String> turnMetricNames,
                                                List<String> turnTraitNames) {
    }

    /**
     * Only the trajectory step has a fallback. Errors from the metric steps, such as a column
     * without a schema type, propagate to the caller.
     */
    public static ConversationExplorerSamplesDto fromSampleTables(MemTable rowByRowTable,
                                                                  MemTable conversationTable,
                                                                  AgentModelEvaluation agentModelEvaluation) throws Exception {
        // Checked first, so that extractConversationMetricRow can read the single row without
        // further checks.
        if (conversationTable.nrows() != 1) {
            throw new IllegalStateException(String.format("Expected exactly one conversation row, found %d", conversationTable.nrows()));
        }
        ConversationTrajectory conversationTrajectory;
        Map<Integer, List<Integer>> physicalTurnNumbersByLogicalTurnNumber;
        // Any exception other than an interruption while building the trajectory or matching turns
        // switches to the per-row fallback. That includes a missing column, bad JSON, an unparsable
        // timestamp or unmatched turns. If the fallback throws too, that exception leaves this method.
        try {
            // Both steps sit in the same try: a trajectory that parses but cannot be aligned is
            // discarded, and the fallback replaces it.
            conversationTrajectory = extractConversationTrajectory(rowByRowTable);
            physicalTurnNumbersByLogicalTurnNumber = extractPhysicalTurnNumbersByLogicalTurnNumber(rowByRowTable, conversationTrajectory);
        } catch (InterruptedException e) {
            // Rethrown before the catch-all so that a cancelled iteration stops the call and does
            // not turn into a fallback.
            throw e;
        } catch (Exception e) { // fallback on extracting turns if assembling the conversation trajectory fails
            logger.warn("Falling back to a dummy conversation trajectory", e);
            // The trajectory and the turn map are both built from this one sorted list, so logical
            // index i refers to the same row in both.
            List<DummyLogicalTurn> dummyLogicalTurns = extractDummyLogicalTurns(rowByRowTable);
            conversationTrajectory = buildDummyConversationTrajectory(dummyLogicalTurns);
            physicalTurnNumbersByLogicalTurnNumber = buildDummyPhysicalTurnNumbersByLogicalTurnNumber(dummyLogicalTurns);
        }
        CustomEvaluationMeasureNames customEvaluationMeasureNames = getCustomMetricAndTraitNames(agentModelEvaluation);
        // The turn column set also contains dkuParsedChatTurnNumber, so each metric row carries
        // its physical turn number.
        Set<String> turnMetricColumnNames = getConversationExplorerTurnMetricColumnNames(customEvaluationMeasureNames);
        RowLevelMetrics rowByRowMetrics = new RowLevelMetrics(extractTableColumns(rowByRowTable, turnMetricColumnNames),
                                                              extractRowByRowMetricRows(rowByRowTable, turnMetricColumnNames));
        // Conversation columns also include aggregates of the turn-level custom measures. Their
        // names come from GenAIEvaluationUtils: the plain aggregated form for metrics and the
        // average form for traits.
        Set<String> conversationMetricColumnNames = getConversationExplorerConversationMetricColumnNames(customEvaluationMeasureNames);
        ConversationLevelMetrics conversationMetrics = new ConversationLevelMetrics(extractTableColumns(conversationTable, conversationMetricColumnNames),
                                                                                    extractConversationMetricRow(conversationTable, conversationMetricColumnNames));
        return new ConversationExplorerSamplesDto(conversationTrajectory,
                                                  physicalTurnNumbersByLogicalTurnNumber,
                                                  rowByRowMetrics,
                                                  conversationMetrics);
    }

    /**
     * Null lists count as empty, and disabled entries are dropped. customMetrics and customTraits
     * are the turn-level lists, and each list keeps its source order.
     */
    private static CustomEvaluationMeasureNames getCustomMetricAndTraitNames(AgentModelEvaluation agentModelEvaluation) {
        List<String> customConversationMetricNames = CollectionUtils.emptyIfNull(agentModelEvaluation.customConversationMetrics).stream()
                                                                                                                .filter(metric -> metric.enabled)
                                                                                                                .map(
                                                                                                                    metric -> metric.name)
                                                                                                                .toList();
        List<String> customConversationTraitNames = CollectionUtils.emptyIfNull(agentModelEvaluation.customConversationTraits).stream()
                                                                                                              .filter(trait -> trait.enabled)
                                                                                                              .map(trait -> trait.name)
                                                                                                              .toList();
        List<String> customTurnMetricNames = CollectionUtils.emptyIfNull(agentModelEvaluation.customMetrics).stream()
                                                                                           .filter(metric -> metric.enabled)
                                                                                           .map(metric -> metric.name)
                                                                                           .toList();
        List<String> customTurnTraitNames = CollectionUtils.emptyIfNull(agentModelEvaluation.customTraits).stream()
                                                                                          .filter(trait -> trait.enabled)
                                                                                          .map(trait -> trait.name)
                                                                                          .toList();
        return new CustomEvaluationMeasureNames(customConversationMetricNames,
                                                customConversationTraitNames,
                                                customTurnMetricNames,
                                                customTurnTraitNames);
    }

    /**
     * The set removes names that appear both among built-ins and among custom measures, since
     * downstream code only tests membership.
     */
    private static Set<String> getConversationExplorerConversationMetricColumnNames(CustomEvaluationMeasureNames customEvaluationMeasureNames) {
        LinkedHashSet<String> columnNames = new LinkedHashSet<>(CONVERSATION_BUILTIN_METRICS_COLUMN_NAMES);
        columnNames.addAll(customEvaluationMeasureNames.conversationMetricNames);
        columnNames.addAll(customEvaluationMeasureNames.conversationTraitNames);
        columnNames.addAll(GenAIEvaluationUtils.getConversationAggregatedColumnsFromNames(customEvaluationMeasureNames.turnMetricNames));
        columnNames.addAll(GenAIEvaluationUtils.getConversationAggregatedAvgColumnsFromNames(customEvaluationMeasureNames.turnTraitNames));
        return columnNames;
    }

    /**
     * The turn number column is added explicitly, on top of the schema's turn-level metric names
     * and the custom turn measures.
     */
    private static Set<String> getConversationExplorerTurnMetricColumnNames(CustomEvaluationMeasureNames customEvaluationMeasureNames) {
        LinkedHashSet<String> columnNames = new LinkedHashSet<>(AGENT_TURN_LEVEL_METRICS_COLUMN_NAMES);
        columnNames.add("dkuParsedChatTurnNumber");
        columnNames.addAll(customEvaluationMeasureNames.turnMetricNames);
        columnNames.addAll(customEvaluationMeasureNames.turnTraitNames);
        return columnNames;
    }

    /*
     * For each enriched trajectory in the conversation trajectory, find the physical turns
     * whose begin and end times exactly match the enriched trajectory's begin and end times.
     *
     * Note that an enriched trajectory can have multiple physical turns associated with it:
     * the first physical turn starts at the trajectory's begin time and the last one ends
     * at its end time.
     */
    private static Map<Integer, List<Integer>> extractPhysicalTurnNumbersByLogicalTurnNumber(MemTable rowByRowTable,
                                                                                             ConversationTrajectory conversationTrajectory)
            throws InterruptedException {
        // The physical turns arrive sorted by turn number, so matching can walk them with one
        // forward cursor.
        List<PhysicalTurn> physicalTurns = extractPhysicalTurns(rowByRowTable);
        Map<Integer, List<Integer>> physicalTurnNumbersByLogicalTurnNumber = new HashMap<>();
        // The cursor is shared across logical turns, so each physical turn is claimed by at most
        // one logical turn, in order.
        int physicalIdx = 0;
        // Trajectory turns are checked against the sorted rows strictly in order. Any misalignment
        // throws, and fromSampleTables then uses the fallback.
        for (int logicalTurnIndex = 0; logicalTurnIndex < conversationTrajectory.turns.size(); logicalTurnIndex++) {
            EnrichedTrajectory logicalTurn = conversationTrajectory.turns.get(logicalTurnIndex);
            if (physicalIdx >= physicalTurns.size()) {
                throw new IllegalStateException(String.format("Could not find physical start for logical turn with begin time %s",
                                                              logicalTurn.begin));
            }
            PhysicalTurn firstPhysicalTurn = physicalTurns.get(physicalIdx);
            // Parsed instants are compared, not strings, so two spellings of the same instant
            // still match. A malformed timestamp throws DateTimeParseException, which also leads
            // to the fallback.
            if (!Objects.equals(Instant.parse(firstPhysicalTurn.begin), Instant.parse(logicalTurn.begin))) {
                throw new IllegalStateException("Physical and logical turns are out of sync");
            }
            List<Integer> matchingPhysicalTurns = new ArrayList<>();
            // The loop claims rows starting with the first one until a row's end equals the
            // logical end. Example: rows 1 (begin A, end B) and 2 (begin B', end C) against
            // logical turn (A, C) give [1, 2].
            while (true) {
                if (physicalIdx >= physicalTurns.size()) {
                    throw new IllegalStateException(String.format("Could not find physical end for logical turn with end time %s",
                                                                  logicalTurn.end));
                }
                PhysicalTurn physicalTurn = physicalTurns.get(physicalIdx);
                matchingPhysicalTurns.add(physicalTurn.turnNumber);
                physicalIdx++;
                // Only the end instant is checked here; the begin times of later rows inside the
                // run are not compared.
                if (Objects.equals(Instant.parse(physicalTurn.end), Instant.parse(logicalTurn.end))) {
                    break;
                }
            }
            // The key is the zero-based trajectory index. The values are turn numbers as parsed
            // from the rows, not list positions.
            physicalTurnNumbersByLogicalTurnNumber.put(logicalTurnIndex, matchingPhysicalTurns);
        }
        // Rows left over after the last logical turn mean the two sides disagree, so this throws
        // rather than returning a partial map.
        if (physicalIdx != physicalTurns.size()) {
            throw new IllegalStateException("Unmatched physical turns remain after processing logical turns");
        }
        return physicalTurnNumbersByLogicalTurnNumber;
    }

    /**
     * Strict extraction: a missing column or any row without a turn number, begin or end throws.
     * The fallback path instead skips such rows.
     */
    private static List<PhysicalTurn> extractPhysicalTurns(MemTable rowByRowTable) throws InterruptedException {
        String turnNumberColumnName = "dkuParsedChatTurnNumber";
        MemColumn turnNumberColumn = rowByRowTable.getColumn(turnNumberColumnName);
        if (turnNumberColumn == null) {
            throw new IllegalStateException(String.format("Missing turn number column: %s", turnNumberColumnName));
        }
        String beginColumnName = LLMInteractionLogColumn.BEGIN_TIME.key;
        MemColumn beginColumn = rowByRowTable.getColumn(beginColumnName);
        if (beginColumn == null) {
            throw new IllegalStateException(String.format("Missing begin time column: %s", beginColumnName));
        }
        String endColumnName = LLMInteractionLogColumn.END_TIME.key;
        MemColumn endColumn = rowByRowTable.getColumn(endColumnName);
        if (endColumn == null) {
            throw new IllegalStateException(String.format("Missing end time column: %s", endColumnName));
        }
        List<PhysicalTurn> physicalTurns = new ArrayList<>();
        // hasNextInterruptible can throw InterruptedException, which fromSampleTables rethrows
        // rather than handling with the fallback.
        MemTable.RowsIterator it = rowByRowTable.getInterruptibleRows();
        while (it.hasNextInterruptible()) {
            MemRow row = it.next();
            PhysicalTurn result = extractPhysicalTurn(row, turnNumberColumn, beginColumn, endColumn);
            physicalTurns.add(result);
        }
        // Stream sorting of an ordered stream is stable, so rows with equal turn numbers keep
        // their table order.
        return physicalTurns.stream()
                            .sorted(Comparator.comparingInt(PhysicalTurn::turnNumber))
                            .toList();
    }

    private static PhysicalTurn extractPhysicalTurn(MemRow row,
                                                    MemColumn turnNumberColumn,
                                                    MemColumn beginColumn,
                                                    MemColumn endColumn) {
        String rawTurnNumber = row.get(turnNumberColumn);
        // StringUtils.isEmpty is true for both null and an empty string, so an absent cell and a
        // blank cell are treated alike.
        if (StringUtils.isEmpty(rawTurnNumber)) {
            throw new IllegalStateException("Found row with missing turn number");
        }
        String begin = row.get(beginColumn);
        if (StringUtils.isEmpty(begin)) {
            throw new IllegalStateException("Found row with missing begin time");
        }
        String end = row.get(endColumn);
        if (StringUtils.isEmpty(end)) {
            throw new IllegalStateException("Found row with missing end time");
        }
        // parseTurnNumber throws IllegalStateException for non-integer text, which again ends in
        // the fallback.
        return new PhysicalTurn(parseTurnNumber(rawTurnNumber), begin, end);
    }

    /**
     * Columns are filtered from the table's own list, so names in the set that the table lacks are
     * simply absent. Order follows the table.
     */
    private static List<ConversationExplorerMetricColumn> extractTableColumns(MemTable table, Set<String> columnNames) {
        return table.columnsList.stream()
                                .filter(column -> columnNames.contains(column.getName()))
                                .map(column -> new ConversationExplorerMetricColumn(column.getName(), getColumnType(column)))
                                .toList();
    }

    /**
     * The same column name set passed to extractTableColumns is used here, so every row's keys
     * match the reported columns.
     */
    private static List<ConversationExplorerMetricRow> extractRowByRowMetricRows(MemTable table,
                                                                                 Collection<String> metricColumnNames)
            throws InterruptedException {
        List<ConversationExplorerMetricRow> rows = new ArrayList<>();
        MemTable.RowsIterator it = table.getInterruptibleRows();
        while (it.hasNextInterruptible()) {
            MemRow row = it.next();
            rows.add(extractMetricRow(table, row, metricColumnNames));
        }
        return rows;
    }

    // Only the first row is read: the conversation table holds exactly one row.
    private static ConversationExplorerMetricRow extractConversationMetricRow(MemTable table,
                                                                              Collection<String> metricColumnNames) {
        // There is no hasNext call; this relies on the one-row check at the start of
        // fromSampleTables.
        MemRow row = table.getInterruptibleRows().next();
        return new ConversationExplorerMetricRow(extractMetricRow(table, row, metricColumnNames).values());
    }

    private static ConversationExplorerMetricRow extractMetricRow(MemTable table,
                                                                  MemRow row,
                                                                  Collection<String> metricColumnNames) {
        // A LinkedHashMap keeps table column order, the same order extractTableColumns produces
        // from the same filter.
        Map<String, String> values = new LinkedHashMap<>();
        for (MemColumn column : table.columnsList) {
            if (!metricColumnNames.contains(column.getName())) {
                continue;
            }
            // Whatever row.get returns for the cell is stored as is; nothing is converted or
            // validated.
            values.put(column.getName(), row.get(column));
        }
        return new ConversationExplorerMetricRow(values);
    }

    /**
     * Every kept metric column needs a schema column. This check runs outside the fallback, so a
     * failure here ends the whole call.
     */
    private static Type getColumnType(MemColumn column) {
        if (column.datasetSchemaColumn == null) {
            throw new IllegalStateException(String.format("Missing dataset schema column for %s", column.getName()));
        }
        return column.datasetSchemaColumn.getType();
    }

    /**
     * Exactly one row must hold a non-empty conversation trajectory. With zero or several such
     * rows it throws, which leads to the fallback.
     */
    private static ConversationTrajectory extractConversationTrajectory(MemTable rowByRowTable) throws InterruptedException {
        String trajectoryColumnName = "dkuParsedChatTrajectory";
        MemColumn trajectoryColumn = rowByRowTable.getColumn(trajectoryColumnName);
        if (trajectoryColumn == null) {
            throw new IllegalStateException(String.format("Missing trajectory column: %s", trajectoryColumnName));
        }
        List<MemRow> rowsWithTrajectory = Lists.newArrayList();
        MemTable.RowsIterator it = rowByRowTable.getInterruptibleRows();
        while (it.hasNextInterruptible()) {
            MemRow row = it.next();
            if (StringUtils.isNotEmpty(row.get(trajectoryColumn))) {
                rowsWithTrajectory.add(row);
            }
        }
        if (rowsWithTrajectory.isEmpty()) {
            throw new IllegalStateException("Found no rows with a conversation trajectory");
        }
        if (rowsWithTrajectory.size() > 1) {
            throw new IllegalStateException(String.format("Expected only one row with a conversation trajectory, found %d",
                                                          rowsWithTrajectory.size()));
        }
        String rawTrajectory = rowsWithTrajectory.get(0).get(trajectoryColumn);
        // A JSON literal null parses to null, and that is rejected below, so callers never see a
        // null trajectory.
        ConversationTrajectory conversationTrajectory = JSON.parse(rawTrajectory, ConversationTrajectory.class);
        if (conversationTrajectory == null) {
            throw new IllegalStateException("Conversation trajectory is null");
        }
        return conversationTrajectory;
    }

    /*
     * Fallback when the conversation trajectory cannot be used: a dummy conversation trajectory is extracted
     * from each row that contains a parsed agent trajectory, the trajectories are sorted by the physical turn
     * number associated with that row, and each trajectory is used as a logical turn. Each row is mapped to a
     * separate logical turn.
     */
    @VisibleForTesting
    record DummyLogicalTurn(int physicalTurnNumber, EnrichedTrajectory trajectory) { }

    /**
     * Turn order is the list order, which extractDummyLogicalTurns has already sorted by physical
     * turn number.
     */
    @VisibleForTesting
    static ConversationTrajectory buildDummyConversationTrajectory(List<DummyLogicalTurn> dummyLogicalTurns) {
        List<EnrichedTrajectory> dummyTrajectoryTurns = dummyLogicalTurns.stream().map(DummyLogicalTurn::trajectory).toList();
        return new ConversationTrajectory(dummyTrajectoryTurns);
    }

    /**
     * This reads the per-row dkuParsedTrajectory column, not the conversation-level one. Bad rows
     * are logged and skipped, but a missing column still throws and leaves fromSampleTables,
     * because this runs inside its catch block.
     */
    @VisibleForTesting
    static List<DummyLogicalTurn> extractDummyLogicalTurns(MemTable rowByRowTable) throws InterruptedException {
        String turnNumberColumnName = "dkuParsedChatTurnNumber";
        MemColumn turnNumberColumn = rowByRowTable.getColumn(turnNumberColumnName);
        if (turnNumberColumn == null) {
            throw new IllegalStateException(String.format("Missing turn number column: %s", turnNumberColumnName));
        }
        String trajectoryColumnName = "dkuParsedTrajectory";
        MemColumn trajectoryColumn = rowByRowTable.getColumn(trajectoryColumnName);
        if (trajectoryColumn == null) {
            throw new IllegalStateException(String.format("Missing trajectory column: %s", trajectoryColumnName));
        }
        List<DummyLogicalTurn> dummyLogicalTurns = new ArrayList<>();
        MemTable.RowsIterator it = rowByRowTable.getInterruptibleRows();
        while (it.hasNextInterruptible()) {
            MemRow row = it.next();
            String rawTurnNumber = row.get(turnNumberColumn);
            if (StringUtils.isEmpty(rawTurnNumber)) {
                logger.warn("Found row with missing turn number, skipping");
                continue;
            }
            String rawTrajectory = row.get(trajectoryColumn);
            if (StringUtils.isEmpty(rawTrajectory)) {
                logger.warn("Found row with missing trajectory, skipping");
                continue;
            }
            int turnNumber;
            try {
                turnNumber = parseTurnNumber(rawTurnNumber);
            } catch (IllegalStateException e) {
                logger.warn("Found row with unparsable turn number, skipping");
                continue;
            }
            EnrichedTrajectory turn;
            try {
                turn = JSON.parse(rawTrajectory, EnrichedTrajectory.class);
            } catch (Exception e) {
                logger.warn("Found unparsable trajectory, skipping", e);
                continue;
            }
            if (turn == null) {
                logger.warn("Found null trajectory, skipping");
                continue;
            }
            dummyLogicalTurns.add(new DummyLogicalTurn(turnNumber, turn));
        }
        // The sort is stable: rows sharing a turn number become separate, adjacent logical turns
        // in table order.
        return dummyLogicalTurns.stream()
                                .sorted(Comparator.comparingInt(DummyLogicalTurn::physicalTurnNumber))
                                .toList();
    }

    /**
     * Each logical turn maps to exactly its own row. Example: sorted physical numbers 3, 5, 8 give
     * {0: [3], 1: [5], 2: [8]}.
     */
    @VisibleForTesting
    static Map<Integer, List<Integer>> buildDummyPhysicalTurnNumbersByLogicalTurnNumber(List<DummyLogicalTurn> dummyLogicalTurns) {
        Map<Integer, List<Integer>> physicalTurnNumbersByLogicalTurnNumber = new HashMap<>();
        for (int logicalTurnIndex = 0; logicalTurnIndex < dummyLogicalTurns.size(); logicalTurnIndex++) {
            physicalTurnNumbersByLogicalTurnNumber.put(logicalTurnIndex,
                                                       List.of(dummyLogicalTurns.get(logicalTurnIndex).physicalTurnNumber));
        }
        return physicalTurnNumbersByLogicalTurnNumber;
    }

    /**
     * BigDecimal accepts forms such as "2", "2.0" or "1E+1" (giving 2, 2 and 10). intValueExact
     * rejects a fractional part like "2.5" and values outside the int range.
     */
    private static int parseTurnNumber(String rawTurnNumber) {
        try {
            return new BigDecimal(rawTurnNumber).intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            // Both failures are rewrapped with the original kept as the cause, so callers need to
            // catch only IllegalStateException.
            throw new IllegalStateException(String.format("Found unparsable turn number: %s", rawTurnNumber), e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.conversationExplorerSamples");
}
