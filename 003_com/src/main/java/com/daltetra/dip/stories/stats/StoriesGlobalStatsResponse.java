/*
 * Data holder for aggregate statistics over stories, grouping slide, element, chart, dataset and
 * complexity figures into nested objects. Every constructor creates its nested objects and maps,
 * so a new response has no null sections. Counters start at 0 and maps start empty until they are
 * filled.
 */
package com.daltetra.dip.stories.stats;

import java.util.HashMap;
import java.util.Map;

public class StoriesGlobalStatsResponse {
	public int storiesCount;
	public SlidesStats slides;
	public ElementsStats elements;
	public ChartsStats charts;
	public DatasetsStats datasets;
	public GlobalComplexityStats complexity;

	public StoriesGlobalStatsResponse() {
		this.slides = new SlidesStats();
		this.elements = new ElementsStats();
		this.charts = new ChartsStats();
		this.datasets = new DatasetsStats();
		this.complexity = new GlobalComplexityStats();
	}

	/**
	 * Per-type element counters, used both for totals and for per-slide maxima.
	 */
	public static class ElementTypeCounts {
		public int chart;
		public int text;
		public int shape;
		public int image;
		public int video;
	}

	public static class SlidesStats {
		public double avg;
		public int max;
	}

	public static class ElementsStats {
		public ElementTypeCounts totalByType;
		public ElementTypeCounts maxPerSlideByType;
		public int maxPerSlide;

		public ElementsStats() {
			this.totalByType = new ElementTypeCounts();
			this.maxPerSlideByType = new ElementTypeCounts();
		}
	}

	public static class ChartsStats {
		/**
		 * Counts keyed by chart type string; empty until populated.
		 */
		public Map<String, Integer> totalByChartType;
		public PerStoryChartsStats perStory;

		public ChartsStats() {
			this.totalByChartType = new HashMap<>();
			this.perStory = new PerStoryChartsStats();
		}
	}

	public static class PerStoryChartsStats {
		public double avg;
		public double min;
		public double max;
	}

	public static class DatasetsStats {
		public MinMaxStats perStory;
		/**
		 * One min/max pair per dataset type key; starts as an empty map.
		 */
		public Map<String, MinMaxStats> perType;

		public DatasetsStats() {
			this.perStory = new MinMaxStats();
			this.perType = new HashMap<>();
		}
	}

	public static class MinMaxStats {
		public double min;
		public double max;
	}

	public static class GlobalComplexityStats {
		public int maxChartsInStory;
		public int maxSlidesInStory;
		/**
		 * Created in the constructor, so the score's min, max and avg start at 0.0 rather than
		 * null.
		 */
		public GlobalComplexityScoreStats score;
		public GlobalComplexityStats() {
			this.score = new GlobalComplexityScoreStats();
		}
	}

	public static class GlobalComplexityScoreStats {
		public double min;
		public double max;
		public double avg;
	}
}
