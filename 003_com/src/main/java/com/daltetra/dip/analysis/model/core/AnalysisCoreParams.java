/*
 * Holds the persisted definition of an analysis: its project and id, input dataset, shaker script,
 * charts and reusable pivot definitions (custom measures, dimensions, hierarchies). As a
 * TaggableObject it exposes its project key, id and display name through the taggable interface,
 * and the nested AnalysisListItem builds a summary of it for listings. The no-argument constructor
 * is for JSON deserialization; the field initializers give empty script and lists, so the counts
 * taken by AnalysisListItem never see null collections unless those fields are later set to null.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

public class AnalysisCoreParams extends TaggableObjectsService.TaggableObject {

	@JSON.FileTransient
	public String projectKey, id;
	public String inputDatasetSmartName;

	/**
	 * Summary row for listing analyses; only the dataset name, step count and chart count are
	 * filled from the analysis, and the other fields keep their defaults until a caller sets them.
	 */
	public static class AnalysisListItem extends TaggableObjectsService.TaggableListItem {
		public final String inputDatasetSmartName;
		public final int nbSteps;
		public final int nbCharts;
		public boolean hasSavedModel;
		public boolean hasActiveModel;
		public String inputDatasetType;
		public int nbMLTasks;

		public List<AnalysisCRUDService.MLTaskHead> mlTasks;

		@Override
		public ITaggingService.TaggableType getTaggableType() {
			return ITaggingService.TaggableType.ANALYSIS;
		}

		public AnalysisListItem(AnalysisCoreParams acp) {
			super(acp);
			this.inputDatasetSmartName = acp.inputDatasetSmartName;
			// Requires script and its steps to be non-null; an analysis freshly built here has an
			// empty script, so this gives 0.
			this.nbSteps = acp.script.steps.size();
			this.nbCharts = acp.charts.size();
		}
	}

	// For JSON deserialization
	public AnalysisCoreParams() {}

	/**
	 * Leaves name unset, so getDisplayName returns null until a name is assigned.
	 */
	public AnalysisCoreParams(String projectKey, String id, String inputDatasetSmartName) {
		super();
		this.projectKey = projectKey;
		this.id = id;
		this.inputDatasetSmartName = inputDatasetSmartName;
	}

	public SerializedShakerScript script = new SerializedShakerScript();

	public static class AnalysisChart {
		/**
		 * Defaults to true, so a new chart takes its selection from the script unless this is
		 * switched off.
		 */
		public boolean copySelectionFromScript = true;
		public SerializedShakerScript.RefreshableStreamableSelection refreshableSelection;
		public ChartDef def;
		@UINullable
		public DSSVisualizationTheme theme;
	}

	public List<AnalysisChart> charts = new ArrayList<>();
	public String name;
	public List<CustomMeasure> customMeasures = new ArrayList<>();
	public List<DimensionDef> reusableDimensions = new ArrayList<>();
	public List<HierarchyDef> hierarchies = new ArrayList<>();

	@Override
	public ITaggingService.TaggableType getTaggableType() {
		return ITaggingService.TaggableType.ANALYSIS;
	}

	@Override
	public String getProjectKey() {
		return projectKey;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDisplayName() {
		// The display name comes from name, not from id or the input dataset.
		return name;
	}

	@Override
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
}
