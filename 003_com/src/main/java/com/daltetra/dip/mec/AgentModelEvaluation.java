/*
 * Agent evaluation settings: the agent under test, the columns holding actual and reference tool
 * calls, and optional conversation grouping with its own custom metrics and traits. The has*
 * checks report whether a column name is usable, and the two conversation checks also require the
 * hasConversations flag.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public class AgentModelEvaluation extends AbstractGenAIModelEvaluation {

    public static final String TYPE = "agent";

    public @Nullable String evaluatedAgentId;
    public @Nullable String evaluatedAgentVersion;

    public @Nullable String actualToolCallsColumnName;
    public @Nullable String referenceToolCallsColumnName;

    public @Nullable String conversationIdColumnName;
    public @Nullable String conversationSortingKeyColumnName;
    public boolean hasConversations = false;
    public List<GenAiCustomEvaluationMetric> customConversationMetrics;
    public List<CustomEvaluationTrait> customConversationTraits;

    public boolean hasActualToolCalls() {
        return StringUtils.isNotBlank( this.actualToolCallsColumnName );
    }

    public boolean hasReferenceToolCalls() {
        return StringUtils.isNotBlank( this.referenceToolCallsColumnName );
    }

    /**
     * Both conversation checks return false while hasConversations is off, even if a column name
     * is filled in, so the flag turns grouping off without clearing the names.
     */
    public boolean hasConversationId() {
        return hasConversations && StringUtils.isNotBlank( this.conversationIdColumnName );
    }

    public boolean hasConversationSortingKey() {
        return hasConversations && StringUtils.isNotBlank( this.conversationSortingKeyColumnName );
    }
}
