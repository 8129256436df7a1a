/*
 * Screens LLM traffic through the moderation call of a RawOpenAIClient built from an OpenAI
 * connection. The constructor resolves the connection, its credentials and an SSL-trust property
 * into that client. Each process hook joins its text, passes it to checkToxicity, and returns the
 * query unchanged if the text is not flagged. checkToxicity skips blank text and throws
 * DKUSecurityException, naming the flagged categories, when moderation flags the content. close
 * releases the client.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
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
    /**
     * The client is created once in the constructor and shared by every check until close.
     */
    private RawOpenAIClient rawClient;

    public OpenAIToxicityDetectionPipelineElement(AuthCtx authCtx, AbstractLLMConnection.ToxicityDetectionSettings settings) throws Exception {
        SpringUtils.getInstance().autowire(this);
        if(StringUtils.isBlank(settings.openAIConnectionName)) {
            throw new IllegalArgumentException("This LLM connection uses a Toxicity detector that is missing its OpenAI connection name");
        }
        OpenAIConnection conn = (OpenAIConnection) ConnectionsDAO.get().getMandatoryConnection(
                authCtx, settings.openAIConnectionName);
        // Credentials are resolved in the caller's auth context. The password of the resolved
        // basic credential is the secret handed to the client at construction.
        ICredentialsService.BasicCredential creds = conn.getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);

        // The property is read from the connection's own properties and defaults to false when it
        // is absent.
        boolean trustAllSSLCertificates = ConnectionUtils.getParamsFromProperties(conn.getDkuProperties())
                .getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);

        // The custom URL, organization ID, network settings and proxy settings all come from the
        // connection.
        rawClient = RawOpenAIClient.forOpenAI(conn.params.customURL, creds.password, conn.params.organizationId, conn.params.networkSettings, conn.getProxySettings(), trustAllSSLCertificates);
    }

    @Override
    public void close() throws IOException {
        // Any failure while closing is wrapped as an IOException to satisfy the close signature.
        try {
            rawClient.close();
        } catch(Exception e) {
            throw new IOException("Failed to close LLM client", e);
        }
    }

    @Override
    public LLMClient.SingleCompletionQuery processCompletionQuery(LLMClient.SingleCompletionQuery query) throws IOException, DKUSecurityException {
        // All messages are joined with newlines and moderated in one call, so a single flagged
        // message rejects the whole query. getTextEvenIfNotTextOnly lets messages with non-text
        // parts still contribute their text.
        String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
        checkToxicity(content, "query");
        return query;
    }

    @Override
    public LLMClient.SingleCompletionQuery processCompletionResponse(LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) throws IOException, DKUSecurityException {
        // Only the response text is moderated. The method hands back the query, not the response.
        checkToxicity(response.text, "response");
        return query;
    }

    @Override
    public LLMClient.EmbeddingQuery processEmbeddingQuery(LLMClient.EmbeddingQuery query) throws DKUSecurityException, IOException {
        checkToxicity(query.text, "query");
        return query;
    }

    @Override
    public LLMClient.ImageGenerationQuery processImageGenerationQuery(LLMClient.ImageGenerationQuery query) throws IOException, DKUSecurityException {
        // Positive and negative prompts are moderated in separate calls, and both are reported as
        // "query". If there are no negative prompts, the joined string is empty and the second
        // check is skipped.
        String content = query.prompts.stream().map(m -> m.prompt).collect(Collectors.joining("\n"));
        checkToxicity(content, "query");
        content = query.negativePrompts.stream().map(m -> m.prompt).collect(Collectors.joining("\n"));
        checkToxicity(content, "query");
        return query;
    }

    private void checkToxicity(String content, String contentSource) throws IOException, DKUSecurityException {
        // Blank content skips the remote call entirely, for example an empty response text.
        if(StringUtils.isBlank(content)) {
            logger.info(String.format("Skipping Toxicity detection as %s is empty", contentSource));
            return;
        }
        RawOpenAIClient.SimpleModerationResponse resp = rawClient.moderate(content);
        if(resp.flagged) {
            // The categories are serialized as JSON into the denial message, so the caller sees
            // why the content was rejected.
            throw new DKUSecurityException(String.format("LLM %s denied: flagged by content moderation: %s", contentSource, JSON.json(resp.flaggedCategories)));
        }
    }

    /**
     * This logger shares its name with the HuggingFace toxicity pipeline.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.governance.toxicity");
}
