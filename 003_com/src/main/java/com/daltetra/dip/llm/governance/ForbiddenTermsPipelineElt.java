/*
 * Blocks LLM text that contains a configured forbidden term. The term set is fetched once, when
 * the object is built, for the given auth context and settings. Each process method joins the text
 * it checks and calls processContentChunk, which throws DKUSecurityException at the first match.
 * Matching either lower-cases both sides and looks for a substring, or runs each term as a
 * case-insensitive re2j regular expression. Unlike IDetectionPipelineElement, these methods return
 * nothing and never change the query.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.ForbiddenTermsMatchingMode;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.google.re2j.Pattern;

import java.io.Closeable;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ForbiddenTermsPipelineElt implements Closeable {

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;

    private final AbstractLLMConnection.ForbiddenTermDetectionSettings settings;

    /**
     * Holds literal terms in CONTAINS_IGNORE_CASE mode and regex patterns in REGEXP_MATCHES mode.
     */
    private final Set<String> forbiddenTerms;

    public ForbiddenTermsPipelineElt(AuthCtx authCtx, AbstractLLMConnection.ForbiddenTermDetectionSettings settings) throws Exception {
        super();
        this.settings = settings;
        // The set is fetched from the IForbiddenTermsService bean, with settings passed through
        // unchanged.
        this.forbiddenTerms = SpringUtils.getBean(IForbiddenTermsService.class).getForbiddenTerms_NoCheck(authCtx, settings);
    }

    @Override
    public void close() {
    }

    /**
     * Blank text is logged and skipped. If matchingMode is neither of the two handled modes, no
     * term is checked and nothing is thrown.
     */
    private void processContentChunk(String content, String contentSource) throws DKUSecurityException {
        if (StringUtils.isBlank(content)) {
            this.logger.info(String.format("Skipping Forbidden terms detection as %s is empty", contentSource));
            return;
        }
        // The content is lower-cased, and always with the ENGLISH locale. In
        // CONTAINS_IGNORE_CASE mode each term is lower-cased the same way before matching.
        content = content.toLowerCase(Locale.ENGLISH);
        for (String forbiddenTerm : forbiddenTerms) {
            if (settings.matchingMode == ForbiddenTermsMatchingMode.CONTAINS_IGNORE_CASE) {
                if (content.contains(forbiddenTerm.toLowerCase(Locale.ENGLISH))) {
                    throw new DKUSecurityException(String.format("LLM %s denied: forbidden term %s found", contentSource, forbiddenTerm));
                }
            } else if (settings.matchingMode == ForbiddenTermsMatchingMode.REGEXP_MATCHES) {
                for (String forbidden : forbiddenTerms) {
                    logger.debug("Checking for match of pattern " + forbidden + " in " + contentSource);
                    // Each pattern is compiled on every call and matched with find, so it can
                    // match anywhere in the text unless it is anchored.
                    if (Pattern.compile(forbidden, Pattern.CASE_INSENSITIVE).matcher(content).find()) {
                        throw new DKUSecurityException(String.format("LLM %s denied: forbidden term %s found", contentSource, forbidden));
                    }
                }
            }
        }
    }

    public void processCompletionQuery(SingleCompletionQuery query) throws DKUSecurityException {
        // All messages are joined with newlines, so one term anywhere in the conversation blocks
        // the query.
        String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
        processContentChunk(content, "query");
    }

    public void processCompletionResponse(SingleCompletionQuery query, SimpleCompletionResponseOrError response) throws DKUSecurityException {
        // Only the response text is checked. The query parameter is not read.
        processContentChunk(response.text, "response");
    }

    public void processEmbeddingQuery(EmbeddingQuery query) throws DKUSecurityException {
        processContentChunk(query.text, "query");
    }

    public void processImageGenerationQuery(ImageGenerationQuery query) throws DKUSecurityException {
        // Prompts and negative prompts are checked in turn, and both are reported as "query".
        String content = query.prompts.stream().map(m -> m.prompt).collect(Collectors.joining("\n"));
        processContentChunk(content, "query");
        content = query.negativePrompts.stream().map(m -> m.prompt).collect(Collectors.joining("\n"));
        processContentChunk(content, "query");
    }

    /**
     * One logger is shared by every instance and is used for skip and pattern-check messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.governance.forbiddenterms");
}
