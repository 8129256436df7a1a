/*
 * Mutable progress record for a Keras training run. It holds step and epoch counters for training
 * and scoring, a list of per-epoch scores and losses, the architecture string, and which epoch's
 * model is kept.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.utils.GsonNanToNullTypeAdaptorFactory;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;

public class KerasModelTrainingInfo {
	public long startedAt;
	public String metric;
	public boolean isFinalizing;

	/**
	 * Starts empty rather than null, so epoch scores can be appended without a null check.
	 */
	public List<EpochScore> epochs = new ArrayList<>();

	public int nbStepsTrainingPerEpoch;
	public int currentNumStepsTraining;
	public int nbStepsScoringPerEpoch;
	public int currentNumStepsScoring;
	public int nbEpochs;
	public int currentEpoch;

	/**
	 * Starts at -1 rather than Java's default 0, so an unset value differs from a real 0.
	 */
	public int keptModelEpoch = -1;

	public String architecture;

	public static class EpochScore {
		public long time;
		public int epoch;
		/**
		 * The four scores and losses are boxed Doubles that may be null, and each is serialized
		 * through the named Gson adapter factory.
		 */
		@JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
		public Double trainScore;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
		public Double testScore;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
		public Double trainLoss;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        public Double testLoss;
	}
}
