package com.daltetra.dip.mira.topicmodeling;

/**
 * Settings of one topic modeling family. Training defaults to a 90-day lookback and at most 10000
 * data points.
 */
public class TopicModelingFamily {
	public enum TopicArity {
		SINGLE,
		MULTI
	}

	/** Internal identifier to refer to this family in recipes. */
	public String id;

	/** Name of this family. */
	public String name;

	public String completionLLMId;

	public String embeddingLLMId;

	public TopicArity topicArity;

	/** Project used to build the dataset for training and evaluation. */
    public String trainingProjectKey;

    /** Number of days before today to look back for training data. */
    public long trainingLookbackDays = 90;

    /** Total maximum number of datapoints used for training and evaluation. */
    public long trainingMaxDataPoints = 10000;

    /** Folder reference of folder storing last trained model. */
    public String trainedModelFolderRef;
}
