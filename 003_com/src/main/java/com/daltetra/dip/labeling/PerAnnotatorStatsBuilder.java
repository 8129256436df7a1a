/*
 * Groups labeling answers by annotator id and keeps, for each annotator, a count of answers per
 * status and a running score built by the supplied score computer. Callers feed answers one at a
 * time through fillWithAnswer, then call getPerLabelerStats, which turns each annotator's state
 * into a LabelerStats whose metrics come from the computer.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.labeling.score.LabelingScoreComputer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class PerAnnotatorStatsBuilder<S extends LabelingScoreComputer.AnswerScore, M extends LabelingMetrics> {

	private final Map<String, LabelerStatsBuilder> perLabelerStatsBuilder = new HashMap<>();
	private final LabelingScoreComputer<S, M> scoreComputer;

	public PerAnnotatorStatsBuilder(LabelingScoreComputer<S, M> scoreComputer) {
		this.scoreComputer = scoreComputer;
	}

	private class LabelerStatsBuilder {
		/**
		 * PENDING_REVIEW and REVIEWED start at zero, so they appear in the stats even when no such
		 * answers arrived. Other statuses are added on first use.
		 */
		private final Map<LabelingAnswer.AnswerStatus, Long> perAnswerStatusCount = Maps.newHashMap(
				ImmutableMap.of(
						LabelingAnswer.AnswerStatus.PENDING_REVIEW, 0L,
						LabelingAnswer.AnswerStatus.REVIEWED, 0L
				)
		);
		/**
		 * Each annotator gets a separate score object, created by the computer when its builder is
		 * made.
		 */
		private final S score = scoreComputer.initScore();

		private void incrementStatus(LabelingAnswer.AnswerStatus status) {
			// A status missing from the map counts from zero, so its first answer stores 1.
			perAnswerStatusCount.put(status, 1 + perAnswerStatusCount.getOrDefault(status, 0L));
		}

		private void incrementScore(LabelingAnswer answer) {
			scoreComputer.incrementScore(score, scoreComputer.score(answer));
		}

		private LabelingTaskStats.LabelerStats getLabelerStats() {
			final LabelingTaskStats.LabelerStats labelerStats = new LabelingTaskStats.LabelerStats();
			labelerStats.perAnswerStatusCount = perAnswerStatusCount;
			labelerStats.metrics = scoreComputer.getMetrics(score);
			return labelerStats;
		}
	}

	public void fillWithAnswer(LabelingAnswer answer) {
		// An annotator's first answer creates its builder, and later answers reuse it.
		perLabelerStatsBuilder.putIfAbsent(answer.annotatorId, new LabelerStatsBuilder());
		LabelerStatsBuilder statsBuilder = perLabelerStatsBuilder.get(answer.annotatorId);
		statsBuilder.incrementStatus(answer.status);
		statsBuilder.incrementScore(answer);
	}

	public Map<String, LabelingTaskStats.LabelerStats> getPerLabelerStats() {
		Map<String, LabelingTaskStats.LabelerStats> metrics = new HashMap<>();
		// Metrics are derived afresh from the running state on each call, and nothing is reset, so
		// answers can still be added afterwards.
		for (String labeler : perLabelerStatsBuilder.keySet()) {
			metrics.put(labeler, perLabelerStatsBuilder.get(labeler).getLabelerStats());
		}
		return metrics;
	}
}
