/*
 * Screens LLM traffic by sending its text to an OpenAI moderation endpoint and rejecting anything
 * the endpoint flags. The constructor resolves a named OpenAI connection and its credentials, then
 * builds one raw client that every later check reuses; close releases that client. Each processing
 * hook gathers the relevant text and passes it to checkToxicity: joined chat messages, the
 * response text, the embedding input, or the image prompts. If nothing is flagged, the hook
 * returns its input unchanged. Otherwise it throws an enforcement exception tagged as query-side
 * or response-side.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.openai.RawOpenAIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class OpenAIToxicityDetectionPipelineElement implements IDetectionPipelineElement {

    public OpenAIToxicityDetectionPipelineElement(AuthCtx authCtx, AbstractLLMConnection.ToxicityDetectionSettings settings) throws Exception {
        // Autowires this instance through Spring before the connection lookup and client
        // construction below.
        SpringUtils.getInstance().autowire(this);

        // A null, empty or whitespace-only connection name fails fast with a configuration error
        // instead of attempting a lookup.
        if(StringUtils.isBlank(settings.openAIConnectionName)) {
            throw new IllegalArgumentException("This LLM connection uses a Toxicity detector that " +
                "is missing its OpenAI connection name");
        }
        // The cast requires the named connection to be an OpenAI connection; a connection of any
        // other type fails here with a ClassCastException.
        OpenAIConnection conn = (OpenAIConnection) ConnectionsDAO.get().getMandatoryConnection(authCtx,
                settings.openAIConnectionName);
        // Credentials are resolved under the caller's auth context, and the password of the
        // resulting basic credential is what the client receives as its secret.
        ICredentialsService.BasicCredential creds = conn.getFullyResolvedCredentials_sqlLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                ICredentialsService.BasicCredential.class);

        // The flag is read from the connection's properties and is false when the property is
        // absent.
        boolean trustAllSSLCertificates = ConnectionUtils
                .getParamsFromProperties(conn.getDkuProperties())
                .getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
        this.rawClient = RawOpenAIClient.forOpenAI(
            conn.params.customURL,
            creds.password,
            conn.params.organizationId,
            conn.params.networkSettings,
            conn.getProxySettings(),
            trustAllSSLCertificates,
            conn.useMaxCompletionToken()
        );
    }

    @Override
    public void close() throws IOException {
        // Any failure while closing is wrapped so that close still only throws IOException.
        try {
            rawClient.close();
        } catch (Exception e) {
            throw new IOException("Failed to close LLM client", e);
        }
    }

    @Override
    public LLMClient.SingleCompletionQuery processCompletionQuery(LLMClient.SingleCompletionQuery query) throws IOException, LLMUsageEnforcer.LLMUsageEnforcerException {
        // Every message is reduced to its text, even messages that are not text-only, and the
        // texts are joined with newlines, so one moderation call covers the whole conversation;
        // messages "hi" and "there" become "hi\nthere".
        String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
        checkToxicity(content, true, "query");
        return query;
    }

    @Override
    public LLMClient.SingleCompletionQuery processCompletionResponse(LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) throws IOException, LLMUsageEnforcer.LLMUsageEnforcerException {
        // Passing false makes a flag map to the response error source and response error code; the
        // query, not the response, is returned.
        checkToxicity(response.text, false, "response");
        return query;
    }

    @Override
    public LLMClient.EmbeddingQuery processEmbeddingQuery(LLMClient.EmbeddingQuery query) throws LLMUsageEnforcer.LLMUsageEnforcerException, IOException {
        checkToxicity(query.text, true, "query");
        return query;
    }

    @Override
    public LLMClient.ImageGenerationQuery processImageGenerationQuery(LLMClient.ImageGenerationQuery query)
            throws IOException, LLMUsageEnforcer.LLMUsageEnforcerException {
        // Prompts and negative prompts are moderated in two separate calls, and both are reported
        // as query-side; a blank negative prompt is skipped without a remote call.
        checkToxicity(query.getConcatenatedPrompts(), true, "query");
        checkToxicity(query.getConcatenatedNegativePrompts(), true, "query");
        return query;
    }

    private void checkToxicity(String content, boolean isQuery, String contentSource) throws IOException, LLMUsageEnforcer.LLMUsageEnforcerException {
        // Blank content makes no remote call and is only logged, so empty input can never be
        // rejected.
        if (StringUtils.isBlank(content)) {
            logger.info(String.format("Skipping Toxicity detection as %s is empty", contentSource));
            return;
        }
        RawOpenAIClient.SimpleModerationResponse resp = rawClient.moderate(content);
        // Only the flagged field decides rejection; the flagged categories are serialized to JSON
        // solely to build the error message.
        if (resp.flagged) {
            throw new LLMUsageEnforcer.LLMUsageEnforcerException(
                    isQuery ? LLMClient.LLMResponseErrorSource.QUERY_TOXICITY_DETECTION : LLMClient.LLMResponseErrorSource.RESPONSE_TOXICITY_DETECTION,
                    isQuery ? LLMUsageEnforcerCodes.ERR_LLM_QUERY_TOXIC : LLMUsageEnforcerCodes.ERR_LLM_RESPONSE_TOXIC,
                    String.format("LLM %s denied: flagged by content moderation: %s", contentSource, JSON.json(resp.flaggedCategories))
            );
        }
    }

    /**
     * Assigned once in the constructor and shared by every check on this instance.
     */
    private RawOpenAIClient rawClient;

    private static DKULogger logger = DKULogger.getLogger("dku.llm.governance.toxicity");
}
