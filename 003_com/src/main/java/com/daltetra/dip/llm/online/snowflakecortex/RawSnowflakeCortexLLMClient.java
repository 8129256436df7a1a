/*
 * Runs chat completions and text embeddings through Snowflake Cortex SQL functions. Each call
 * opens its own connection through createSQLWrapper and builds a SELECT whose literal arguments
 * are quoted by that connection's SQL dialect. It then executes the SELECT and reads the first
 * column of the first row. A completion comes back as a JSON string, is parsed into
 * SnowflakeCompletionResponse and copied into SimpleCompletionResponse. An embedding comes back as
 * an array whose string form is parsed into doubles. chatComplete validates its settings before
 * any connection is opened.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class RawSnowflakeCortexLLMClient {

    private final AuthCtx authCtx;
    private final SnowflakeConnection sfConnection;

    public RawSnowflakeCortexLLMClient(AuthCtx authCtx, SnowflakeConnection sfConnection) {
        this.authCtx = authCtx;
        this.sfConnection = sfConnection;
    }

    /**
     * Placeholders in order: quoted model name, array literal of messages, object literal of
     * options.
     */
    public  final String SNOWFLAKE_CORTEX_STANDARD_COMPLETION_QUERY =
            "SELECT SNOWFLAKE.CORTEX.COMPLETE(\n" +
            "   %s,\n" +
            "   %s,\n" +
            "   %s\n" +
            ");";

    /**
     * The %d picks the function variant from the embedding size, for example 768 gives
     * EMBED_TEXT_768, followed by the quoted model and the quoted text.
     */
    public  final String SNOWFLAKE_CORTEX_STANDARD_EMBED_TEXT_EMBED_SIZE_QUERY =
            "SELECT SNOWFLAKE.CORTEX.EMBED_TEXT_%d(\n" +
            "   %s,\n" +
            "   %s\n" +
            ");";

    /**
     * Fields are package-private and filled reflectively by JSON.parse.
     */
    public static class SnowflakeCompletionResponse {
        List<SnowflakeCompletionResponseChoice> choices;

        String created;

        String model;

        SnowflakeComputationResponseUsage usage;

        public static class SnowflakeCompletionResponseChoice {
            /**
             * Holds the generated text itself as one string.
             */
            String messages;
        }

        public static class SnowflakeComputationResponseUsage {
            @SerializedName("completion_tokens")
            int completionTokens;

            @SerializedName("prompt_tokens")
            int promptTokens;

            @SerializedName("total_tokens")
            int totalTokens;
        }
    }

    /**
     * Builds a SQL array literal with one object per message, quoting role and content through the
     * dialect. Two messages give "[\n{...},\n{...}]", and an empty list gives "[\n]".
     */
    private String convertChatMessagesToString(SQLDialect sqlDialect, List<LLMClient.ChatMessage> messages) {
        List<String> objsForMessage = new ArrayList<>();
        for (LLMClient.ChatMessage message : messages) {
            objsForMessage.add(String.format("{\n" +
                    "\t'role': %s," +
                    "\t'content': %s\n" +
                    "}", sqlDialect.quoteString(message.role), sqlDialect.quoteString(message.getText())));
        }
        return "[\n" + Joiner.on(",\n").join(objsForMessage) + "]";
    }

    /**
     * Shared by all instances; it accepts only the three settings that chatComplete turns into
     * options.
     */
    private static final CoreCompletionSettingsValidator chatCompletionValidator = new CoreCompletionSettingsValidator("Snowflake Cortex (chat)")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopP();

    public LLMClient.SimpleCompletionResponse chatComplete(
            String model,
            List<LLMClient.ChatMessage> messages,
            CoreCompletionSettings ccs) throws IOException, SQLException, DKUSecurityException, InterruptedException {
        // Checked first so unsupported settings fail before a connection is opened.
        chatCompletionValidator.validate(ccs);
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = createSQLWrapper()) {
            SQLDialect sqlDialect = sqlWrapper.getDialect();
            String quotedModel  =sqlDialect.quoteString(model);
            String promptOrHistory = convertChatMessagesToString(sqlDialect, messages);
            List<String> options = new ArrayList<>();

            // Each option is added only when set. With none set the options argument becomes an
            // empty object, "{\n\n}".
            if (null != ccs.maxTokens) {
                options.add(String.format("'max_tokens': %d", ccs.maxTokens));
            }
            if (null != ccs.temperature) {
                // Locale.ENGLISH keeps a dot as the decimal separator, so a temperature of 0.7
                // becomes 0.700000. A comma from another default locale would split the object
                // literal.
                options.add(String.format(Locale.ENGLISH, "'temperature': %f", ccs.temperature));
            }

            if (null != ccs.topP) {
                options.add(String.format(Locale.ENGLISH, "'top_p': %f", ccs.topP));
            }

            String optionsAsString = "{\n" + Joiner.on(",\n").join(options) + "\n}";
            String query = String.format(SNOWFLAKE_CORTEX_STANDARD_COMPLETION_QUERY, quotedModel, promptOrHistory, optionsAsString);

            // The logged query contains the full prompt text.
            logger.debugV("Querying Snowflake Cortex for completion using query: %s", query);
            try (PreparedStatement ps = sqlWrapper.prepareStatement(query)){
                ResultSet rs = ps.executeQuery();
                // One row is expected; the JSON reply sits in its first column.
                rs.next();
                String jsonString = rs.getString(1);
                logger.debugV("Received %s", jsonString);
                SnowflakeCompletionResponse resp = JSON.parse(jsonString, SnowflakeCompletionResponse.class);
                LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();

                // Text stays null when the reply lists no choices, but token counts are still
                // copied.
                if (CollectionUtils.isNotEmpty(resp.choices)) {
                    ret.text = resp.choices.get(0).messages;
                }
                // Unlike the OpenAI adapter, this path also fills totalTokens.
                ret.completionTokens = resp.usage.completionTokens;
                ret.promptTokens = resp.usage.promptTokens;
                ret.totalTokens = resp.usage.totalTokens;
                return ret;
            }
        }
    }

    /**
     * Uses the same one-connection, one-row pattern as chatComplete, with no settings or
     * validation.
     */
    public LLMClient.SimpleEmbeddingResponse embed(String model, Integer embeddingSize, String text) throws IOException, SQLException, DKUSecurityException, InterruptedException {
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = createSQLWrapper()) {
            SQLDialect sqlDialect = sqlWrapper.getDialect();
            String quotedModel = sqlDialect.quoteString(model);
            String quotedText = sqlDialect.quoteString(text);
            String query = String.format(SNOWFLAKE_CORTEX_STANDARD_EMBED_TEXT_EMBED_SIZE_QUERY, embeddingSize, quotedModel, quotedText);

            logger.debugV("Querying Snowflake Cortex for embeddings using query: %s", query);
            try (PreparedStatement ps = sqlWrapper.prepareStatement(query)){
                ResultSet rs = ps.executeQuery();
                rs.next();
                // The returned vector is parsed from its string form as a JSON array
                Object embeddingObj = rs.getObject(1);
                // The returned vector is read through toString, so it must be a JSON array of
                // numbers, such as "[0.1, -0.2]".
                List<Float> embeddingsList = JSON.parse(embeddingObj.toString(), new TypeToken<List<Float>>() {});

                LLMClient.SimpleEmbeddingResponse ret = new LLMClient.SimpleEmbeddingResponse();
                // Copies each Float into a double array of the same length.
                ret.embedding = new double[embeddingsList.size()];
                for (int i = 0; i < embeddingsList.size(); i++) {
                	ret.embedding[i] = embeddingsList.get(i).floatValue();
                }
                return ret;
            }
        }
    }

    /**
     * Opens a new connection per call. The callers close it through try-with-resources.
     */
    SQLConnectionProvider.SQLConnectionWrapper createSQLWrapper() throws SQLException, DKUSecurityException, InterruptedException {
        SQLConnectionProvider.SQLConnectionData connData = sfConnection.getConnectionData_NT(authCtx, null);
        return SQLConnectionProvider.newConnection(connData, authCtx, null);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.snowflakecortex-llm.client");

}
