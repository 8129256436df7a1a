package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.llm.online.LLMClient;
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

/**
 * Checks query and response text against a set of forbidden terms and throws
 * LLMUsageEnforcerException on the first match, which blocks the call. close has nothing to
 * release.
 */
public class ForbiddenTermsPipelineElt implements Closeable {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    private final AbstractLLMConnection.ForbiddenTermDetectionSettings settings;

    private final Set<String> forbiddenTerms;
    /**
     * The term set is fetched once, here, through the IForbiddenTermsService bean. Every later
     * check uses this snapshot.
     */
    public ForbiddenTermsPipelineElt(AuthCtx authCtx, AbstractLLMConnection.ForbiddenTermDetectionSettings settings) throws Exception {
        this.settings = settings;
        IForbiddenTermsService forbiddenTermsService = SpringUtils.getBean(IForbiddenTermsService.class);
        this.forbiddenTerms = forbiddenTermsService.getForbiddenTerms_NoCheck(authCtx, settings);
    }

    @Override
    public void close() {

    }

    /**
     * Null, empty or whitespace-only content is logged and let through, not rejected. isQuery
     * selects the query or the response error source and code.
     */
    private void processContentChunk(String content, boolean isQuery, String contentSource) throws LLMUsageEnforcer.LLMUsageEnforcerException {
        if (StringUtils.isBlank(content)) {
            logger.info(String.format("Skipping Forbidden terms detection as %s is empty", contentSource));
            return;
        }
        // A fixed locale keeps the lowercasing independent of the server default locale. Contains
        // mode compares each term, as stored, against this lowercased text.
        content = content.toLowerCase(Locale.ENGLISH);
        for (String forbiddenTerm : forbiddenTerms) {
            if (settings.matchingMode == AbstractLLMConnection.ForbiddenTermsMatchingMode.CONTAINS_IGNORE_CASE) {
                if (content.contains(forbiddenTerm)) {
                    throw new LLMUsageEnforcer.LLMUsageEnforcerException(isQuery ? LLMClient.LLMResponseErrorSource.QUERY_FORBIDDEN_TERMS : LLMClient.LLMResponseErrorSource.RESPONSE_FORBIDDEN_TERMS,
                            isQuery ? LLMUsageEnforcerCodes.ERR_LLM_QUERY_FORBIDDEN_TERM : LLMUsageEnforcerCodes.ERR_LLM_RESPONSE_FORBIDDEN_TERM,
                            String.format("LLM %s denied: forbidden term %s found", contentSource, forbiddenTerm));
                }
            }
            else  if (settings.matchingMode == AbstractLLMConnection.ForbiddenTermsMatchingMode.REGEXP_MATCHES) {
               for (String forbidden : forbiddenTerms) {
                  logger.info("Checking for match of pattern" + forbidden + " vs " + content);
                  // matches() needs the whole text to match the pattern, not just a part of it.
                  // For example, the pattern "secret" does not match "my secret", but ".*secret.*"
                  // does. RE2J matching runs in linear time.
                  if (Pattern.compile(forbidden, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                        throw new LLMUsageEnforcer.LLMUsageEnforcerException(isQuery ? LLMClient.LLMResponseErrorSource.QUERY_FORBIDDEN_TERMS : LLMClient.LLMResponseErrorSource.RESPONSE_FORBIDDEN_TERMS,
                              isQuery ? LLMUsageEnforcerCodes.ERR_LLM_QUERY_FORBIDDEN_TERM : LLMUsageEnforcerCodes.ERR_LLM_RESPONSE_FORBIDDEN_TERM,
                              String.format("LLM %s denied: forbidden term %s found", contentSource, forbidden));
                    }
               }
            }
        }
    }
    public void processCompletionQuery(LLMClient.SingleCompletionQuery query) throws LLMUsageEnforcer.LLMUsageEnforcerException {
        // Messages of every role are joined with newlines and checked as one text, so a term in
        // any message blocks the query.
        String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
        processContentChunk(content, true, "query");
   }

    public void processCompletionResponse(LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) throws LLMUsageEnforcer.LLMUsageEnforcerException {
        processContentChunk(response.text, false, "response");
   }

    public void processEmbeddingQuery(LLMClient.EmbeddingQuery query) throws LLMUsageEnforcer.LLMUsageEnforcerException {
        processContentChunk(query.text, true, "query");
   }

    public void processImageGenerationQuery(LLMClient.ImageGenerationQuery query) throws LLMUsageEnforcer.LLMUsageEnforcerException {
        // Positive and negative prompts are checked separately. A blank one is skipped, and both
        // are reported as "query".
        processContentChunk(query.getConcatenatedPrompts(), true, "query");
        processContentChunk(query.getConcatenatedNegativePrompts(), true, "query");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.governance.forbiddenterms");
}
