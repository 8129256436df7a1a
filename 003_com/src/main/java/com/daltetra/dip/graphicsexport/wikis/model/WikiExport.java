/*
 * Describes a wiki export by project, format, article ids and two flags. The two shorter
 * constructors both delegate to the full one, so every field is set in one place.
 */
package com.daltetra.dip.graphicsexport.wikis.model;

import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

import java.util.Collections;
import java.util.List;

public class WikiExport extends BaseExport {
	public final List<String> articleIds;

	public final boolean exportChildren;
	public final boolean exportAttachments;

	/**
	 * Builds an export with an empty article id list and exportChildren forced to true, whatever
	 * the caller wants for children.
	 */
	public WikiExport(String projectKey, ExportFormat format, boolean exportAttachments) {
		this(projectKey, format, Collections.<String>emptyList(), true, exportAttachments);
	}

	/**
	 * Wraps the single id with Collections.singletonList, so the resulting articleIds list cannot
	 * be resized.
	 */
	public WikiExport(String projectKey, ExportFormat format, String articleId, boolean exportChildren, boolean exportAttachments) {
		this(projectKey, format, Collections.singletonList(articleId), exportChildren, exportAttachments);
	}

	public WikiExport(String projectKey, ExportFormat format, List<String> articleIds, boolean exportChildren, boolean exportAttachments) {
		super(projectKey, format);
		// The list is stored as passed and not copied.
		this.articleIds = articleIds;
		this.exportChildren = exportChildren;
		this.exportAttachments = exportAttachments;
	}
}
