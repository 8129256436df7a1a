/*
 * Defines a guardrail that denies an LLM query, and optionally a response, whose text holds a
 * forbidden term. META reports the type name and the params class, derives the flags from
 * filterQueries and filterResponses, and builds one Runner per pipeline element. A Runner copies
 * its params when it is built, and init() must run before any process method, because init() loads
 * the terms through the registered IForbiddenTermsService bean and forbiddenTerms stays null until
 * then. Each process method flattens its text and passes it to processContentChunk, which throws
 * LLMUsageEnforcerException on the first match; otherwise the item passes unchanged.
 */
package com.daltetra.dip.llm.governance.forbiddenterms;

import com.daltetra.dip.llm.governance.GuardrailMeta;
import com.daltetra.dip.llm.governance.GuardrailParams;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsCodes;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.re2j.Pattern;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Forbidden terms guardrail.</p>
 * 
 * <p>Broadly speaking, any LLM query (or, if enabled, any LLM response) that contains any of the
 * forbidden terms will simply be denied.
 * 
 * <p>Currently, the forbidden terms are retrieved from a dataset.</p>
 */
public class ForbiddenTermsDetectionGuardrail {
	/** The source of the forbidden content. Currently always a dataset. */
	public enum ForbiddenTermsDetectionSource {
		DATASET
	}

	/** How to match patterns. CONTAINS_IGNORE_CASE runs very fast, REGEXP_MATCHES is a lot slower */
	public enum ForbiddenTermsMatchingMode {
		/**
		 * Plain substring test of the lowercased text against terms that the backend already
		 * lowercased.
		 */
		CONTAINS_IGNORE_CASE,
		/**
		 * Each term is compiled as an re2j pattern at check time; nothing is cached between calls.
		 */
		REGEXP_MATCHES
	}

	/** Parameters for this guardrail */
	public static class Params implements GuardrailParams {
		/** Whether this guardrail will consider queries or not */
		public boolean filterQueries = true;
		/** Whether this guardrail will consider responses or not */
		public boolean filterResponses = false;
		/** Forbidden terms source */
		public ForbiddenTermsDetectionSource source = ForbiddenTermsDetectionSource.DATASET;
		/** If the source of forbidden terms is a dataset */

		/** The project of the dataset */
		public String datasetProject;
		/** The name of the dataset */
		public String datasetName;

		/** The column where forbidden phrases data is stored */
		public String datasetColumn;

		/** The mode of how to match terms: plain substring vs. regexp, both case-insensitive */
		public ForbiddenTermsMatchingMode matchingMode = ForbiddenTermsMatchingMode.CONTAINS_IGNORE_CASE;
		
	}
	
	/** Metadata of the guardrail */
	public static final GuardrailMeta META = new GuardrailMeta() {
		@Override
		public String getType() {
			return "ForbiddenTermsDetector";
		}

		@Override
		public Class<? extends GuardrailParams> paramsClass() {
			return Params.class;
		}

		@Override
		public EnumSet<GuardrailFlag> getFlags(GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
			// The flags follow the params copy; default Params yield only OPERATES_ON_QUERIES.
			Params p = elt.getParamsCopyAs(Params.class);
			EnumSet<GuardrailFlag> es = EnumSet.noneOf(GuardrailFlag.class);
			if (p.filterQueries) es.add(GuardrailFlag.OPERATES_ON_QUERIES);
			if (p.filterResponses) es.add(GuardrailFlag.OPERATES_ON_RESPONSES);
			return es;
		} 

		@Override
		public GuardrailRunner buildRunner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt, String bypassToken)
				throws Exception {
			// Each call builds a fresh Runner whose terms stay unloaded until init().
			return new Runner(authCtx, projectKey, elt);
		}
		
	};
	
	// This is the actual runner
	private static class Runner extends GuardrailRunner {
		private final AuthCtx authCtx;
		private final String projectKey;
		private final GuardrailsPipelineSettings.GuardrailsPipelineElement elt;
		private final Params p;

		/**
		 * Null until init(), then read by processContentChunk for every chunk.
		 */
		private Set<String> forbiddenTerms;

		Runner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
			this.authCtx = authCtx;
			this.projectKey = projectKey;
			this.elt = elt;
			// Params are copied once, so this runner keeps using these values.
			this.p = elt.getParamsCopyAs(Params.class);
		}
		
		@Override
		public void init() throws Exception {
			// The bean is looked up at init time, so each Runner loads its terms once, from
			// whichever implementation is registered.
			forbiddenTerms = SpringUtils.getBean(IForbiddenTermsService.class).getForbiddenTerms_NoCheck(authCtx, p);
		}

		@Override
		public void close() { }
		
		private void processContentChunk(String _content, boolean isQuery, String contentSource) throws GuardrailsPipelineRunner.LLMUsageEnforcerException {
			// Null, empty or whitespace-only text is not checked and passes.
			if (StringUtils.isBlank(_content)) {
				logger.info(String.format("Skipping Forbidden terms detection as %s is empty", contentSource));
				return;
			}
			
			// Lowercasing with the English locale mirrors how the terms are stored. For example,
			// "Hello WORLD" becomes "hello world", which matches the term "world".
			String content = _content.toLowerCase(Locale.ENGLISH);
			// When several terms match, the one reported depends on the set's iteration order.
			for (String forbiddenTerm : forbiddenTerms) {
				if (p.matchingMode == ForbiddenTermsMatchingMode.CONTAINS_IGNORE_CASE) {
					// Fast mechanism
					if (content.contains(forbiddenTerm)) {
						// The first hit throws and ends the scan for this chunk.
						throw buildEnforcerException(isQuery, contentSource, forbiddenTerm);
					}
				} else if (p.matchingMode == ForbiddenTermsMatchingMode.REGEXP_MATCHES) {
					// Slow mechanism, forbiddenTerms are REGEXPs. Matching is CASE INSENSITIVE
					for (String forbidden : forbiddenTerms) {
						logger.info("Checking for match of pattern" + forbidden + " vs " + content);
						// DOTALL lets "." cross the newlines that join query messages. A pattern
						// that re2j cannot parse throws PatternSyntaxException.
						Pattern pattern = com.google.re2j.Pattern.compile(forbidden, com.google.re2j.Pattern.CASE_INSENSITIVE | com.google.re2j.Pattern.DOTALL);
						// find() accepts a match anywhere in the content, not only one covering
						// the whole text.
						if (pattern.matcher(content).find()) {
							throw buildEnforcerException(isQuery, contentSource, forbidden);
						}
					}
				}
			}
		}
		
		@Override
		public CompletionQueryGuardrailResponse processCompletionQuery(GuardrailContext context, LLMClient.SingleCompletionQuery query,
				LLMClient.LLMMeshTraceSpan trace) throws Exception {
			// Queries are never rewritten; the guardrail either passes the same query or throws.
			LLMClient.SingleCompletionQuery newQuery = query;
			if (p.filterQueries) {
				// Message texts are joined with "\n", so ["Hi", "there"] is checked as
				// "Hi\nthere".
				String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
				processContentChunk(content, true, "query");
			}
			return CompletionQueryGuardrailResponse.pass(context, newQuery);
		}

		@Override
		public CompletionResponseGuardrailResponse processCompletionResponse(GuardrailContext context,
				LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError responseOrError, LLMClient.LLMMeshTraceSpan trace)
				throws Exception {
			if (p.filterResponses) {
				// A null or blank response text is skipped by processContentChunk.
				processContentChunk(responseOrError.text, false, "response");
			}
			return CompletionResponseGuardrailResponse.pass(context, responseOrError);
		}

		@Override
		public LLMClient.StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(
				LLMClient.StreamedCompletionResponseConsumer underlying, GuardrailContext context,
				LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
			// Calling this always throws an Error; this runner provides no streamed handler.
			throw new Error("unreachable");
		}

		@Override
		public EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailContext context, LLMClient.EmbeddingQuery query,
				LLMClient.LLMMeshTraceSpan trace) throws Exception {
			if (p.filterQueries) {
				// The single text of the embedding query is checked.
				processContentChunk(query.text, true, "query");
			}
			return EmbeddingQueryGuardrailResponse.pass(context, query);
		}

		@Override
		public ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailContext context,
				LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan trace) throws GuardrailsPipelineRunner.LLMUsageEnforcerException {
			if (p.filterQueries) {
				// Prompts and negative prompts are checked separately and both reported as
				// "query", so a term in the negative prompts also denies the request.
				processContentChunk(query.getConcatenatedPrompts(), true, "query");
				processContentChunk(query.getConcatenatedNegativePrompts(), true, "query");
			}
			return ImageGenerationQueryGuardrailResponse.pass(context, query);
		}

		@Override
		public ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailContext context,
				LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError responseOrError, LLMClient.LLMMeshTraceSpan trace) {
			// Image generation responses always pass, and filterResponses is not consulted here.
			return ImageGenerationResponseGuardrailResponse.pass(context, responseOrError);
		}
		
	}
	
	/**
	 * Static logger, shared by the nested Runner.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.forbiddenterms");

	/**
	 * isQuery selects both the error source and the error code. The message reads, for example,
	 * "LLM query denied: forbidden term foo found".
	 */
	private static GuardrailsPipelineRunner.LLMUsageEnforcerException buildEnforcerException(boolean isQuery, String contentSource, String forbiddenTerm) {
		return new GuardrailsPipelineRunner.LLMUsageEnforcerException(
				isQuery ? LLMClient.LLMResponseErrorSource.QUERY_FORBIDDEN_TERMS : LLMClient.LLMResponseErrorSource.RESPONSE_FORBIDDEN_TERMS,
				isQuery ? GuardrailsCodes.ERR_LLM_QUERY_FORBIDDEN_TERM : GuardrailsCodes.ERR_LLM_RESPONSE_FORBIDDEN_TERM,
				String.format("LLM %s denied: forbidden term %s found", contentSource, forbiddenTerm)
				);
	}

}
