/*
 * Applies the governance rules set on an LLM connection around each LLM call for one user, LLM,
 * project and dataset. The constructor reads the connection parameters inside a read transaction
 * and creates one detector for each enabled setting, grouped by kind. Before sending a query, it
 * runs custom policy hooks, forbidden terms, PII processing (which can rewrite the content), then
 * toxicity and prompt injection checks. After a completion, it runs hooks, forbidden terms and
 * toxicity checks on the response. A detector blocks a call by throwing. Streamed responses are
 * allowed only when no response detectors are configured and the hooks support streaming.
 */
package com.daltetra.dip.llm.governance;

import static com.daltetra.dip.transactions.TransactionContext.warnAttachedTransaction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.AbstractLLMConnectionParams;
import com.daltetra.dip.connections.AbstractLLMConnection.ForbiddenTermDetectionSettings;
import com.daltetra.dip.connections.AbstractLLMConnection.PromptInjectionDetectionSettings;
import com.daltetra.dip.connections.AbstractLLMConnection.ToxicityDetectionSettings;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.pii.PIIClient;
import com.daltetra.dip.llm.pii.PIIKernelPool;
import com.daltetra.dip.llm.pii.PresidioBasedPIIHandlingServer.PresidioBasedPIIHandlingSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class LLMUsageEnforcer implements AutoCloseable {

    /**
     * These injected services are filled in by the autowire call in the constructor, not at
     * construction time.
     */
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	@Autowired private TransactionService transactionService;
	@Autowired private PIIKernelPool piiKernelPool;
	
	private final AuthCtx user;
	private final EnrichedLLMStructuredRef llm;
	private final String contextProjectKey;
	private final AnyLoc usedDataset;
	/** Max number of queries to process simultaneously */
	public final int parallelism;

	/**
	 * The detector lists are filled once in the constructor and then walked in order by the hook
	 * methods.
	 */
	public List<PIIClient> queryPIIDetectors = new ArrayList<>();
	public List<IDetectionPipelineElement> queryToxicityDetectors = new ArrayList<>();
	public List<IDetectionPipelineElement> queryPromptInjectionDetectors = new ArrayList<>();
	public List<ForbiddenTermsPipelineElt> queryForbiddenTermsDetectors = new ArrayList<>();
	public List<IDetectionPipelineElement> responseToxicityDetectors = new ArrayList<>();
	public List<ForbiddenTermsPipelineElt> responseForbiddenTermsDetectors = new ArrayList<>();

	LLMUsageEnforcer(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LicenseFeaturesStatus ls) throws Exception {
		this.user = user;
		this.llm = llm;
		this.contextProjectKey = contextProjectKey;
		this.usedDataset = usedDataset;
		this.parallelism = ApplicationConfigurator.getParams().getIntParam("dku.llm.enforcer.parallelism", 5);
				
		// Must run before transactionService and piiKernelPool are used below.
		SpringUtils.getInstance().autowire(this);

		AbstractLLMConnectionParams params = null;
		// The read transaction is held only while the connection parameters are fetched. Detectors
		// are created after it has closed.
		try (Transaction t = transactionService.retrieveOrBeginRead()) {
			AbstractLLMConnection conn = LLMClientFactory.getFinalConnectionForGovernance(user, contextProjectKey, llm);
			if (conn != null && conn instanceof AbstractLLMConnection) {
				params = conn.getLLMConnectionParams();
			}
		}
		// With no connection parameters every list stays empty, so only the custom policy hooks
		// apply.
		if (params != null) {
			// For query
			for (ForbiddenTermDetectionSettings settings : params.queryForbiddenTermsDetectors) {
				if (settings.enabled) {
					// Disabled settings are skipped. Each enabled entry gets its own detector, so
					// two entries with the same terms both run.
					queryForbiddenTermsDetectors.add(new ForbiddenTermsPipelineElt(user, settings));
				}
			}
			for (PresidioBasedPIIHandlingSettings settings : params.queryPIIDetectors) {
				if (settings.enabled) {
					queryPIIDetectors.add(piiKernelPool.getClient(user, contextProjectKey, settings));
				}
			}
			for (ToxicityDetectionSettings settings : params.queryToxicityDetectors) {
				if (settings.enabled) {
					// The license flag is passed on, and the factory decides what each engine
					// needs.
					queryToxicityDetectors.add(ToxicityDetectionPipelineElementFactory.forEngine(user, contextProjectKey, settings, ls.advancedLLMMeshAllowed));
				}
			}
			for (PromptInjectionDetectionSettings settings : params.queryPromptInjectionDetectors) {
				if (settings.enabled) {
					// A missing license fails the whole construction, so no enforcer exists that
					// would skip this check.
					if (!ls.advancedLLMMeshAllowed) {
						throw new LicenseRestrictionException("Local Hugging Face prompt injection detection requires the \"Advanced LLM Mesh\" addon");
					}
					queryPromptInjectionDetectors.add(new LocalHuggingFacePromptInjectionDetectionPipeline(user, contextProjectKey, settings));
				}
			}
			
			// For response
			for (ForbiddenTermDetectionSettings settings : params.responseForbiddenTermsDetectors) {
				if (settings.enabled) {
					responseForbiddenTermsDetectors.add(new ForbiddenTermsPipelineElt(user, settings));
				}
			}
			for (ToxicityDetectionSettings settings : params.responseToxicityDetectors) {
				if (settings.enabled) {
					responseToxicityDetectors.add(ToxicityDetectionPipelineElementFactory.forEngine(user, contextProjectKey, settings, ls.advancedLLMMeshAllowed));
				}
			}
		}

	}
	
	@Override
	public void close() throws IOException {
		for (IDetectionPipelineElement detector : queryToxicityDetectors) {
			detector.close();
		}
		for (IDetectionPipelineElement detector : responseToxicityDetectors) {
			detector.close();
		}
		for (IDetectionPipelineElement detector : queryPromptInjectionDetectors) {
			detector.close();
		}

	}

	
	/**
	 * Process the LLM query as soon as it is about to be sent to the LLM
	 */
	public void onAboutToSendLLMQuery(SingleCompletionQuery query, CompletionSettings settings) throws Exception {
		warnAttachedTransaction();
		
		// Custom hooks run before the built-in detectors and see the query before any PII
		// replacement.
		customPolicyHooksRegistry.onAboutToSendLLMQuery(user, llm, contextProjectKey, usedDataset, query, settings);
		
		// Forbidden terms are checked on the original text, before PII processing can change it.
		for (ForbiddenTermsPipelineElt detector : queryForbiddenTermsDetectors) {
			detector.processCompletionQuery(query);
		}

		// detect pii
		for (PIIClient detector : queryPIIDetectors) {
			// join waits for the asynchronous PII result. Detectors are chained, so each one sees
			// the output of the one before.
			SingleCompletionQuery processedQuery = (SingleCompletionQuery) detector.processAsync(query).join();
			// Set back the, potentially modified, list of messages (PII detector will replace the content)
			query.messages = processedQuery.messages;
		}

		// Toxicity and prompt injection detectors see the text after PII processing.
		for (IDetectionPipelineElement detector : queryToxicityDetectors) {
			detector.processCompletionQuery(query);
		}
				
		for (IDetectionPipelineElement detector : queryPromptInjectionDetectors) {
			detector.processCompletionQuery(query);
		}		
		
	}
	
	
	/**
	 * Process the LLM response as soon as it has been received
	 */
	public void onLLMResponseReceived(SingleCompletionQuery query, CompletionSettings settings, SimpleCompletionResponseOrError response) throws CodedException, DKUSecurityException, IOException, SQLException {
		warnAttachedTransaction();
		
		// Hooks see the response before the built-in response detectors do.
		customPolicyHooksRegistry.onLLMResponseReceived(user, llm, contextProjectKey, usedDataset, query, settings, response);
		
		for (ForbiddenTermsPipelineElt detector : responseForbiddenTermsDetectors) {
			detector.processCompletionResponse(query, response);
		}
		
		for (IDetectionPipelineElement detector : responseToxicityDetectors) {
			detector.processCompletionResponse(query, response);
		}

	}
	
	/**
	 * Returns if enforcement by the enforcer is supported for streamed responses.
	 * Should be called before starting to use streamed responses.
	 */
	public boolean canPerformEnforcementOfStreamedResponse() {
		// Response detectors need the full response text, so any of them rules out enforcement on
		// streamed chunks.
		if (responseForbiddenTermsDetectors.size() > 0 || responseToxicityDetectors.size() > 0) {
			logger.debug("Cannot perform enforcement of streamed response because there are forbidden terms or response toxicity detection");
			return false;
		}

		// With no response detectors, streaming is allowed only if the registered hooks can handle
		// it.
		return customPolicyHooksRegistry.supportsHandlingLLMStreamedCompletionResponses();
	}
	
	/**
	 * Returns a consumer handling the streamed completion response
	 */
	public StreamedCompletionResponseConsumer newStreamedResponseHandler() {
		// The assert is checked only when assertions are enabled. Otherwise the handler is
		// returned without checking.
		assert canPerformEnforcementOfStreamedResponse();
		return customPolicyHooksRegistry.getHandlerForLLMStreamedCompletionResponse();
	}
	
	/**
	 * Process the LLM query as soon as it is about to be sent to the LLM
	 */
	public void onAboutToSendLLMQuery(EmbeddingQuery query) throws Exception {
		warnAttachedTransaction();
		
		// Embedding queries go through hooks, forbidden terms, PII and toxicity, but not prompt
		// injection.
		customPolicyHooksRegistry.onAboutToSendLLMQuery(user, llm, contextProjectKey, usedDataset, query);
		
		for (ForbiddenTermsPipelineElt detector : queryForbiddenTermsDetectors) {
			detector.processEmbeddingQuery(query);
		}

		// detect pii
		for (PIIClient detector : queryPIIDetectors) {
			// Only the text is copied back from the PII result. Any other change to the returned
			// query is dropped.
			EmbeddingQuery processedQuery = (EmbeddingQuery) detector.processAsync(query).join();
			// Set back the, potentially modified, text (PII detector will replace the content)
			query.text = processedQuery.text;
		}

		for (IDetectionPipelineElement detector : queryToxicityDetectors) {
			detector.processEmbeddingQuery(query);
		}
		
	}
	
	
	/**
	 * Process the LLM query as soon as it is about to be sent to the LLM
	 */
	public void onAboutToSendLLMQuery(ImageGenerationQuery query) throws Exception {
		// Image queries run no custom policy hook and no prompt injection check.
		warnAttachedTransaction();

		for (ForbiddenTermsPipelineElt detector : queryForbiddenTermsDetectors) {
			detector.processImageGenerationQuery(query);
		}

		// detect pii
		for (PIIClient detector : queryPIIDetectors) {
			ImageGenerationQuery processedQuery = (ImageGenerationQuery) detector.processAsync(query).join();
			// Set back the, potentially modified, list of prompts (PII detector will replace the content)
			query.prompts = processedQuery.prompts;
			// Both prompt lists are replaced, because PII processing may have rewritten either
			// one.
			query.negativePrompts = processedQuery.negativePrompts;
		}

		for (IDetectionPipelineElement detector : queryToxicityDetectors) {
			detector.processImageGenerationQuery(query);
		}

	}
	
	/**
	 * Process the LLM response as soon as it has been received
	 */
	public void onLLMResponseReceived(ImageGenerationResponse response) throws CodedException, DKUSecurityException, IOException {
		// Image responses get no detection. Only the transaction warning runs.
		warnAttachedTransaction();
	}


	/**
	 * A single logger, shared by all enforcers, reports the streaming decision.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.llm.governance.enforcer");
}
