/*
 * Holds one topic modeling family's settings as public fields: the completion and embedding LLM
 * ids, single or multi topic arity, the training project, and training limits defaulting to 90
 * lookback days and 10000 data points.
 */
package com.daltetra.dip.mira.topicmodeling;

public class TopicModelingFamily {
    public String id;
    public String name;
    public String completionLLMId;
    public String embeddingLLMId;
    public TopicArity topicArity = TopicArity.SINGLE;
    public String trainingProjectKey;
    public long trainingLookbackDays = 90L;
    public long trainingMaxDataPoints = 10000L;
    public String trainedModelFolderRef;

    public enum TopicArity {
        SINGLE,
        MULTI
    }
}
