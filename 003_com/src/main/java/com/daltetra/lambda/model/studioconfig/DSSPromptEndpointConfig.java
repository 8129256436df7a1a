/*
 * Holds the studio-side settings of a prompt endpoint: which LLM to call, completion settings, the
 * prompt and saved test queries. The connection is never stored in its own field; it lives inside
 * llmId, so each connection method decodes llmId into a structured reference, reads or changes it,
 * and re-encodes it when needed.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** The DSS/Studio definition of a Prompt Endpoint */
public class DSSPromptEndpointConfig extends DSSLambdaEndpointConfig implements ParamsWithSelectableConnection {
    /** The ID of the LLM to use */
    public String llmId;

    /** The LLM completion settings common to all queries */
    public LLMCompletionSettings completionSettings = new LLMCompletionSettings();

    /** The prompt definition */
    public PromptDef prompt = PromptDef.forEndpoint();

    /** Test queries saved */
    public List<TestQuery> testQueries = new ArrayList<>();

    @Override
    public String getConnection() {
        // The connection is read from the decoded llmId on each call.
        return LLMStructuredRef.decodeId(llmId).connection;
    }

    @Override
    public void setConnection(String connection) {
        // With no llmId set, there is nothing to carry a connection, so the call does nothing.
        if (llmId != null) {
            LLMStructuredRef ref = LLMStructuredRef.decodeId(llmId);
            ref.setConnection(connection);
            // Re-encoding writes the changed connection back into llmId.
            llmId = ref.encodeToId();
        }
    }

    @Override
    public DatasetConnectionUtils.UsedConnection collectConnectionUsage(TaggableObjectsService.TaggableObject object) {
        if (llmId != null) {
            LLMStructuredRef ref = LLMStructuredRef.decodeId(llmId);
            // A blank connection counts as no usage.
            if (StringUtils.isNotBlank(ref.connection))
                return new DatasetConnectionUtils.UsedConnection(ref.connection, null);
        }
        // Reached when llmId is null or its connection is blank.
        return null;
    }
}
