/*
 * Runs Snowflake Cortex chat completions and text embeddings by building SQL text that calls
 * SNOWFLAKE.CORTEX.COMPLETE, or EMBED_TEXT_n with COUNT_TOKENS, and reading the JSON or columns
 * that come back. Each call first gets connection data from the Snowflake connection for the
 * stored auth context and project key. It then opens a fresh SQL connection through
 * createSQLWrapper, runs one query and closes the connection before returning. Messages, model ids
 * and options are rendered as literals with the dialect's quoting, and results are mapped into
 * LLMClient response objects. Streaming, tools and image input are rejected with
 * IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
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
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Support snowflake cortex LLM in sql wrapper
 * - Query function: SNOWFLAKE.CORTEX.COMPLETE(model, prompt, parameters)
 * - Supported arguments
 *      model = required string
 *      prompt | Messages = required string or an array of message objects
 *      options: max_tokens, temperature, top_p
 * Structure of response:
 *      A JSON structure with the raw text of the response and a JSON structure with information about the usage of tokens.
 * -----
 *  Examples
    SELECT
        SNOWFLAKE.CORTEX.COMPLETE(
          'mistral-7b',
          'Is 5 more than 4? Please answer using one word without a period.',
          {
            'temperature': 0,
            'max_tokens': 10
          }
        ) AS response;
 */
public class RawSnowflakeCortexLLMSQLClient extends AbstractRawSnowflakeCortexLLMClient {

    /**
     * Together with sfConnection and projectKey, used only by createSQLWrapper to open a new
     * connection on every call; nothing stays open between calls.
     */
    private final AuthCtx authCtx;
    private final SnowflakeConnection sfConnection;
    private final String projectKey;

    /**
     * The three slots take, in order, the quoted model id, the array literal built by
     * convertChatMessagesToString and the options object literal; values go in as SQL text, so
     * each must already be quoted by the dialect.
     */
    public final String SNOWFLAKE_CORTEX_STANDARD_COMPLETION_QUERY =
            "SELECT SNOWFLAKE.CORTEX.COMPLETE(\n" +
            "   %s,\n" +
            "   %s,\n" +
            "   %s\n" +
            ");";
    /**
     * The %d picks the function by dimension (for example 768 gives EMBED_TEXT_768), the model
     * appears twice for embedding and token counting, and the last slot is a VALUES row list
     * aliased as column text, so each input text yields one row with the embedding in column 1 and
     * its token count in column 2.
     */
    public final String SNOWFLAKE_CORTEX_STANDARD_EMBED_TEXT_EMBED_SIZE_QUERY =
            "SELECT SNOWFLAKE.CORTEX.EMBED_TEXT_%d(\n" +
                    "   %s,\n" +
                    "   text\n" +
                    "),\n" +
                    "SNOWFLAKE.CORTEX.COUNT_TOKENS(\n" +
                    "   %s,\n" +
                    "   text\n" +
                    ")\n" +
                    "FROM VALUES\n" +
                    "    %s\n" +
                    "   AS t(text);";
    public RawSnowflakeCortexLLMSQLClient(AuthCtx authCtx, String projectKey, SnowflakeConnection sfConnection) {
        this.authCtx = authCtx;
        this.sfConnection = sfConnection;
        this.projectKey = projectKey;
    }

    /**
     * Nothing to release here, because every query closes its own connection wrapper in a
     * try-with-resources block.
     */
    @Override
    public void close() {
    }

    /**
     * SELECT SNOWFLAKE.CORTEX.COMPLETE('mistral-7b',[{'role': 'user', 'content': 'what is snowflake'},{'role': 'system', 'content': 'you are a helpful assistant'}]) AS response;
     */
    private String convertChatMessagesToString(SQLDialect sqlDialect, List<LLMClient.ChatMessage> messages) {
        // Each text-only message becomes a Snowflake object literal with dialect-quoted role and
        // text, in the input order; the first message that is not text-only aborts the whole
        // request before any SQL runs, and an empty list yields an empty array literal.
        List<String> objsForMessage = new ArrayList<>();
        for (LLMClient.ChatMessage message : messages) {
            if(message.isTextOnly()){
                objsForMessage.add(String.format("{\n\t'role': %s,\t'content': %s\n}",
                        sqlDialect.quoteString(message.role),
                        sqlDialect.quoteString(message.getText())));
            }
            else{
                throw new IllegalArgumentException("Image input not supported when querying Snowflake Cortex model in SQL");
            }

        }
        return "[\n"+Joiner.on(",\n").join(objsForMessage) + "]";
    }

    /**
     * Shared by all instances; declares max tokens, temperature and top p as the settings allowed
     * for this client, and is checked at the start of chatComplete.
     */
    private static final CoreCompletionSettingsValidator completionValidator = new CoreCompletionSettingsValidator("Snowflake Cortex (SQL)")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopP();

    @Override
    public LLMClient.SimpleCompletionResponse chatComplete(
            SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model,
            List<LLMClient.ChatMessage> messages,
            CoreCompletionSettings ccs)
            throws IOException, SQLException, DKUSecurityException, InterruptedException
    {
        // Validation and the tools check run before any connection is opened, so rejected requests
        // never reach Snowflake.
        completionValidator.validate(ccs);

        if (CollectionUtils.isNotEmpty(ccs.tools)) {
           throw new IllegalArgumentException("Tools specified, but not supported when querying a Snowflake Cortex model in SQL");
        }

        // The connection is opened per call and closed by try-with-resources even when the query
        // or parsing throws.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = createSQLWrapper()) {
            SQLDialect sqlDialect = sqlWrapper.getDialect();
            String quotedModel = sqlDialect.quoteString(model.getProviderId());
            String promptOrHistory = convertChatMessagesToString(sqlDialect, messages);

            // Only settings that are set become entries: maxTokens 100 and temperature 0.5 give
            // {'max_tokens': 100, 'temperature': 0.500000}, and with none set an empty object
            // literal is still passed as the third argument.
            List<String> options = new ArrayList<>();

            if (null != ccs.maxTokens) {
                options.add(String.format("'max_tokens': %d", ccs.maxTokens));
            }
            if (null != ccs.temperature) {
                // Locale.ENGLISH keeps the decimal point, since in a comma-decimal locale 0.5
                // would render as 0,500000 and split the SQL object literal.
                options.add(String.format(Locale.ENGLISH, "'temperature': %f", ccs.temperature));
            }
            if (null != ccs.topP) {
                options.add(String.format(Locale.ENGLISH, "'top_p': %f", ccs.topP));
            }

            String optionsAsString = "{\n" + Joiner.on(",\n").join(options) + "\n}";

            String query = String.format(SNOWFLAKE_CORTEX_STANDARD_COMPLETION_QUERY, quotedModel, promptOrHistory, optionsAsString);

            logger.debugV("Querying Snowflake Cortex for completion using query: %s" ,query);

            // The query returns one row whose single column is the JSON completion document parsed
            // below.
            try (PreparedStatement ps = sqlWrapper.prepareStatement(query)) {
                ResultSet rs = ps.executeQuery();
                rs.next();
                String jsonString = rs.getString(1);
                logger.debugV("Received %s", jsonString);
                SnowflakeCortexCompletionSQLResponse resp = JSON.parse(jsonString, SnowflakeCortexCompletionSQLResponse.class);

                LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
                // Only the first choice's text is used; when choices is null or empty the text
                // stays null while the usage counts are still copied.
                if(CollectionUtils.isNotEmpty(resp.choices)){
                    ret.text = resp.choices.get(0).messages;
                }
                ret.completionTokens = resp.usage.completionTokens;
                ret.promptTokens = resp.usage.promptTokens;
                ret.totalTokens = resp.usage.totalTokens;

                return ret;
            }
        }
    }

    @Override
    public List<LLMClient.SimpleEmbeddingResponse> embed(
            String model,
            Integer embeddingSize,
            List<String> batchTexts
    ) throws IOException, SQLException, DKUSecurityException, InterruptedException {
        List<LLMClient.SimpleEmbeddingResponse> ret = new ArrayList<>(batchTexts.size());
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = createSQLWrapper()) {
            SQLDialect sqlDialect = sqlWrapper.getDialect();
            String quotedModel = sqlDialect.quoteString(model);
            // Each text becomes a one-column row, so ["a", "b"] becomes two parenthesised,
            // dialect-quoted rows joined by a comma and newline.
            String quotedTexts = batchTexts.stream()
                    .map(t -> "(" + sqlDialect.quoteString(t) + ")")
                    .collect(Collectors.joining(",\n"));
            String sqlQuery = String.format(SNOWFLAKE_CORTEX_STANDARD_EMBED_TEXT_EMBED_SIZE_QUERY,
                    embeddingSize,
                    quotedModel,
                    quotedModel,
                    quotedTexts);

            logger.debugV("Querying Snowflake Cortex for embeddings using sqlQuery: %s", sqlQuery);

            try (PreparedStatement ps = sqlWrapper.prepareStatement(sqlQuery)) {
                ResultSet rs = ps.executeQuery();

                // Each result row becomes one embedding response, appended in the order the rows
                // are read.
                while (rs.next()) {
                    // embeddings
                    Object embeddingObj = rs.getObject(1);
                    // Column 1 is read as a generic object and parsed from its string form as a
                    // JSON float array, then copied element by element into a double array.
                    List<Float> embeddingsList = JSON.parse(embeddingObj.toString(), new TypeToken<List<Float>>(){});
                    LLMClient.SimpleEmbeddingResponse curRes = new LLMClient.SimpleEmbeddingResponse();
                    curRes.embedding = new double[embeddingsList.size()];
                    for (int i=0; i <embeddingsList.size(); i++){
                        curRes.embedding[i] = embeddingsList.get(i).floatValue();
                    }
                    // token count
                    curRes.promptTokens = rs.getInt(2);
                    ret.add(curRes);
                }
            }
        }
        return ret;
    }

    @Override
    public void streamChatComplete(
            LLMClient.StreamedCompletionResponseConsumer consumer,
            SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model,
            List<LLMClient.ChatMessage> messages,
            CoreCompletionSettings ccs
    ) throws Exception {
        // Always throws, so callers of this client can only use chatComplete for completions.
        throw new IllegalArgumentException("Streaming not supported when querying Snowflake Cortex model in SQL");
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.snowflakecortex-llm.client");

    /**
     * Target of JSON.parse for the COMPLETE result; Choice.messages holds the generated text, and
     * Usage maps the snake_case token fields onto camelCase ints.
     */
    static class SnowflakeCortexCompletionSQLResponse{
        List<Choice> choices;
        String created, model;
        Usage usage;

        public static class Choice{
            String messages;
        }
        public static class Usage{
            @SerializedName("completion_tokens")
            int completionTokens;
            @SerializedName("prompt_tokens")
            int promptTokens;
            @SerializedName("total_tokens")
            int totalTokens;
        }
    }


    /**
     * Fetches connection data for the stored auth context and project on every call and opens a
     * new connection; the caller owns the returned wrapper and must close it.
     */
    SQLConnectionProvider.SQLConnectionWrapper createSQLWrapper() throws SQLException, DKUSecurityException, InterruptedException {
        SQLConnectionProvider.SQLConnectionData connData = sfConnection.getConnectionData_NT(authCtx, projectKey);
        return SQLConnectionProvider.newConnection(connData, authCtx, projectKey);
    }
}
