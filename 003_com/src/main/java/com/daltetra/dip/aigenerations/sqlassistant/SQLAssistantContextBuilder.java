/*
 * Decides how much table metadata and earlier conversation fit into a token budget for an SQL
 * assistant request. prepareContext subtracts the estimated cost of the base prompt from
 * maxContextTokens. It spends the rest on tables in the given order, then gives whatever remains
 * to history, kept from the newest message backwards. A trailing user message is treated as the
 * current turn and left out of history. Token counts are a characters-divided-by-four estimate,
 * and the returned PreparedContext flags whether tables or history were cut.
 */
package com.daltetra.dip.aigenerations.sqlassistant;

import com.daltetra.dip.aigenerations.SQLAssistantService;
import com.daltetra.dip.aigenerations.SqlAssistantConversation;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class SQLAssistantContextBuilder {
    private static final DKULogger logger = DKULogger.getLogger("dku.ai.sql");
    private final int maxContextTokens;

    public SQLAssistantContextBuilder(int maxContextTokens) {
        this.maxContextTokens = maxContextTokens;
    }

    public record PreparedContext(
            String tableDescriptions, // Text description of the available tables
            List<SqlAssistantConversation.Message> previousConversationHistory, //The selected previous conversation history (that will later be used as input).
            boolean tablesTruncated,
            boolean conversationTruncated
    ) {
    }

    public PreparedContext prepareContext(List<SQLAssistantService.EnrichedTableContext> tablesContext, List<SqlAssistantConversation.Message> conversationHistory, String basePrompt) {
        var currentTurn = splitConversationHistoryForCurrentTurn(conversationHistory);
        int basePromptTokens = estimateTokens(basePrompt);
        // Clamped at zero. With maxContextTokens 1000 and a 1200-token base prompt the budget is
        // 0, and since every estimate is at least 1, no table or message fits.
        int totalBudget = Math.max(0, maxContextTokens - basePromptTokens);

        TableSection tableSection = buildTableDescriptions(tablesContext, totalBudget);

        // Tables are served first, and history only gets what they leave.
        int remainingBudget = Math.max(0, totalBudget - tableSection.tokensUsed);
        logger.infoV("Preparing context, maxContextTokens=%s basePromptTokens=%s totalBudget=%s tableTokensUsed=%s remainingAfterTables=%s tablesCount=%s conversationCount=%s tableTruncated=%s",
                maxContextTokens,
                basePromptTokens,
                totalBudget,
                tableSection.tokensUsed,
                remainingBudget,
                tablesContext.size(),
                currentTurn.previousConversationHistory().size(),
                tableSection.truncated);
        ConversationSection conversationSection = buildConversationHistory(currentTurn.previousConversationHistory(), remainingBudget);

        return new PreparedContext(
                tableSection.description(),
                conversationSection.previousConversationHistory(),
                tableSection.truncated(),
                conversationSection.truncated()
        );
    }

    record CurrentTurnSplit(
            String currentUserMessage,
            List<SqlAssistantConversation.Message> previousConversationHistory
    ) {
    }

    /**
     * Only a last message with role USER and non-null userData counts as the current turn.
     * Otherwise the whole list stays as history, and an empty list gives an empty current message.
     */
    private CurrentTurnSplit splitConversationHistoryForCurrentTurn(List<SqlAssistantConversation.Message> conversationHistory) {
        if (conversationHistory.isEmpty()) {
            return new CurrentTurnSplit("", conversationHistory);
        }

        SqlAssistantConversation.Message lastMessage = conversationHistory.get(conversationHistory.size() - 1);
        if (lastMessage.role != SqlAssistantConversation.MessageRole.USER || lastMessage.userData == null) {
            return new CurrentTurnSplit("", conversationHistory);
        }

        return new CurrentTurnSplit(
                StringUtils.defaultString(lastMessage.userData.content),
                conversationHistory.subList(0, conversationHistory.size() - 1)
        );
    }

    /**
     * Stops at the first table that does not fit, even if later, smaller tables would. With budget
     * 100 and tables costing 60, 50 and 10, only the first is kept and truncated is true.
     */
    private TableSection buildTableDescriptions(List<SQLAssistantService.EnrichedTableContext> tablesContext, int availableTokens) {
        int tokensUsed = 0;
        StringBuilder description = new StringBuilder();
        boolean truncated = false;

        for (SQLAssistantService.EnrichedTableContext table : tablesContext) {
            String oneTable = formatTable(table);
            int tableTokens = estimateTokens(oneTable);
            if (tokensUsed + tableTokens > availableTokens) {
                truncated = true;
                break;
            }
            description.append(oneTable);
            tokensUsed += tableTokens;
        }

        return new TableSection(description.toString(), truncated, tokensUsed);
    }

    /**
     * Walks from newest to oldest and inserts each kept message at the front, so the result stays
     * in chronological order. Messages the mapper rejects are skipped without using budget, and
     * the first message that does not fit ends the walk, so older messages are dropped.
     */
    private ConversationSection buildConversationHistory(List<SqlAssistantConversation.Message> conversationHistory, int availableTokens) {
        if (conversationHistory.isEmpty()) {
            return new ConversationSection(List.of(), false);
        }

        List<SqlAssistantConversation.Message> previousConversationHistory = new ArrayList<>();
        int tokensUsed = 0;
        for (int i = conversationHistory.size() - 1; i >= 0; i--) {
            SqlAssistantConversation.Message message = conversationHistory.get(i);
            CobuildGatewayChatRequest.Message gatewayMessage = SQLAssistantHistoryMessageMapper.toGatewayHistoryMessage(message);
            if (gatewayMessage == null) {
                continue;
            }
            // The cost is measured on the mapped gateway content rather than the stored message,
            // so it reflects the text actually sent.
            var messageTokens = estimateTokens(gatewayMessage.content.getAsString());
            if (tokensUsed + messageTokens > availableTokens) {
                break;
            }
            previousConversationHistory.add(0, message);
            tokensUsed += messageTokens;
        }
        logger.info("Conversation tokensUsed: " + tokensUsed);
        // Compares with the count of mappable messages only, so skipped unmappable messages alone
        // do not mark the history as truncated.
        boolean truncated = previousConversationHistory.size() < conversationHistory.stream()
                .map(SQLAssistantHistoryMessageMapper::toGatewayHistoryMessage)
                .filter(Objects::nonNull)
                .count();
        return new ConversationSection(previousConversationHistory, truncated);
    }


    /**
     * Produces a "Table:" line, optional "Catalog:" and "Schema:" lines, then one "  - name: type"
     * line per column, with VARCHAR when the type is blank, and a blank line after. A table
     * without columns lists "unavailable".
     */
    private String formatTable(SQLAssistantService.EnrichedTableContext table) {
        StringBuilder builder = new StringBuilder();
        builder.append("Table: ").append(table.qualifiedName).append("\n");
        if (StringUtils.isNotBlank(table.catalog)) {
            builder.append("Catalog: ").append(table.catalog).append("\n");
        }
        if (StringUtils.isNotBlank(table.schema)) {
            builder.append("Schema: ").append(table.schema).append("\n");
        }
        builder.append("Columns:\n");
        if (table.columns == null || table.columns.isEmpty()) {
            builder.append("  - unavailable\n\n");
            return builder.toString();
        }
        table.columns.forEach(column -> builder
                .append("  - ")
                .append(column.name)
                .append(": ")
                .append(StringUtils.defaultIfBlank(column.type, "VARCHAR"))
                .append("\n"));
        builder.append("\n");
        return builder.toString();
    }

    private int estimateTokens(String text) {
        // Rounds length/4 up with a floor of 1: null or "" gives 1, 10 characters give 3, and 12
        // characters give 3.
        return Math.max(1, (StringUtils.defaultString(text).length() + 3) / 4);
    }

    private record ConversationSection(
            List<SqlAssistantConversation.Message> previousConversationHistory,
            boolean truncated
    ) {
    }

    private record TableSection(String description, boolean truncated, int tokensUsed) {
    }
}
