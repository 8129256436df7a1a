/*
 * Mutable request carrier with public fields: the user's message, table context, SQL dialect,
 * current query and error, and the prior conversation, plus license, telemetry and origin details.
 * Both lists start empty, so they are not null unless reassigned, while the nullable fields may
 * stay unset.
 */
package com.daltetra.dip.aigenerations.sqlassistant;

import com.daltetra.dip.aigenerations.SQLAssistantService;
import com.daltetra.dip.aigenerations.SqlAssistantConversation;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class SQLAssistantGatewayQuery {
    @Nullable
    public String licenseId;
    public String userMessage;
    public List<SQLAssistantService.EnrichedTableContext> tablesContext = new ArrayList<>();
    public String dialect;
    public boolean telemetryEnabled;
    public SQLAssistantService.@Nullable RequestOrigin requestOrigin;
    @Nullable
    public String currentSqlQuery;
    public SQLAssistantService.@Nullable SQLErrorContext currentErrorContext;
    public List<SqlAssistantConversation.Message> conversationHistory = new ArrayList<>();
    public String conversationId;
}
