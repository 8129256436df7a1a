/*
 * Runs one AI explanation as a future and always tries to turn the outcome into an
 * ExplainStuffFrontendResponse. compute() pushes a logging context from createNdcMessage(), checks
 * that the documentation assistant is enabled, builds the query with createQuery(), copies the
 * parsed explanation options onto it and sends it with executeBackendQuery(). A backend response
 * with ok false becomes a failure whose reason starts with createFailureReason(), and any
 * exception in these steps becomes a failure with the exception's message chain.
 */
package com.daltetra.dip.aiexplanations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;

/**
 * Common futureThread for all explain stuff things
 */
public abstract class ExplainStuffFutureThread extends SimpleFutureThread<ExplainStuffFrontendResponse> {
    private static final DKULogger logger = DKULogger.getLogger("dku.aiexplanations");

    /**
     * Parsed once in the constructor and set on every query this thread builds.
     */
    private final JsonObject explanationOptions;
    protected final GeneralSettingsDAO.GeneralSettings generalSettings;

    public static abstract class ExplainStuffBackendQuery {
        public JsonObject explanationOptions;
        protected ExplainStuffBackendQuery(){}
    }

    public static class ExplainStuffBackendResponse {
        public boolean ok;
        public String error;
        public String request_id;
        public String explanation;
    }

    /**
     * Blank options fail here with an IllegalArgumentException, before any future runs; the
     * settings are read now, so changes made after construction are not seen by compute.
     */
    public ExplainStuffFutureThread(AuthCtx owner, String explanationOptions){
        super(owner);
        
        Preconditions.checkArgument(StringUtils.isNotBlank(explanationOptions));
        this.explanationOptions = JSON.parse(explanationOptions, JsonObject.class);
        this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
    }

    @Override
    public ExplainStuffFrontendResponse compute() throws Exception {
        // Pushed before the try so that the pop in finally always matches a push that happened.
        NDC.push(createNdcMessage());
        try {
            if(!this.generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.DOCUMENTATION_ASSISTANT)) {
                throw new IllegalStateException("AI-generated explanations are not enabled");
            }
            
            ExplainStuffBackendQuery explainQuery = createQuery();
            
            // With the default hook a null query makes the future's result null.
            if(explainQuery == null) {
                return createEmptyBackendQueryFrontendResponse();
            }
            
            // set options
            explainQuery.explanationOptions = this.explanationOptions;
            
            // A null backend response would throw a NullPointerException at the ok check, which
            // the catch below turns into a failure response.
            ExplainStuffBackendResponse resp = executeBackendQuery(explainQuery);

            logger.trace(() -> "AI Response: " +  JSON.log(resp));
            
            // On failure the request id is not copied, so only successful responses carry one.
            if (!resp.ok) {
                ExplainStuffFrontendResponse finalResp = new ExplainStuffFrontendResponse();
                finalResp.reason = createFailureReason();
                if (resp.error != null) {
                    finalResp.reason = finalResp.reason + ": " + resp.error;
                }
                finalResp.ok = false;
                logger.warn(finalResp.reason);
                return finalResp;
            }

            ExplainStuffFrontendResponse finalResp = new ExplainStuffFrontendResponse();
            finalResp.ok = true;
            finalResp.requestId = resp.request_id;
            finalResp.explanation = resp.explanation;
            return finalResp;
        } catch (Exception e) {
            logger.error("Exception while getting AI explanation",e);
            ExplainStuffFrontendResponse finalResp = new ExplainStuffFrontendResponse();
            finalResp.ok = false;
            finalResp.reason = "Could not get response from AI service: " + ExceptionUtils.getMessageWithCauses(e);
            return finalResp;
        } finally {
            NDC.pop();
        }
    }

    protected abstract ExplainStuffBackendQuery createQuery() throws Exception;
    
    /**
     * Subclasses can override this to return a specific response when there is nothing to query.
     */
    protected ExplainStuffFrontendResponse createEmptyBackendQueryFrontendResponse(){
        return null;
    }

    protected abstract ExplainStuffBackendResponse executeBackendQuery(ExplainStuffBackendQuery explainQuery)  throws Exception;
    
    protected abstract String createFailureReason();

    protected abstract String createNdcMessage();
}
