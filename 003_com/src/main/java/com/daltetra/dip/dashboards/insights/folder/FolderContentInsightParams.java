/*
 * Insight parameters for folder content: a folder smart id, an optional file path and a directory
 * flag.
 */
package com.daltetra.dip.dashboards.insights.folder;

import com.daltetra.dip.dashboards.model.InsightParams;

import org.jspecify.annotations.Nullable;

public class FolderContentInsightParams implements InsightParams {
	public String folderSmartId;
	public @Nullable String filePath;
	public boolean isDirectory;
}
