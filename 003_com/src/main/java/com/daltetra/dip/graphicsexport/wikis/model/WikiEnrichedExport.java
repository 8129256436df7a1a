/*
 * Carries a wiki export after its request has been resolved. The base fields come from a
 * WikiExport, plus the resolved article tree, two URLs and scope flags.
 */
package com.daltetra.dip.graphicsexport.wikis.model;

import com.daltetra.dip.graphicsexport.model.EnrichedExport;

import java.util.List;

public class WikiEnrichedExport extends EnrichedExport {
	public final List<WikiExportTarget> articles;
	public final String instanceUrl;
	public final String wikiHomeURL;
	public final boolean exportChildren;
	public final boolean exportAttachments;
	public final boolean fullWikiExport;

	public WikiEnrichedExport(WikiExport export, List<WikiExportTarget> articles, String instanceUrl, String wikiHomeURL,
							  boolean browserSandBoxing, boolean fullWikiExport) {
		// Id, project key and format are taken from the request, and only the sandboxing flag is
		// passed in separately.
		super(export.exportId, export.projectKey, export.format, browserSandBoxing);
		this.exportAttachments = export.exportAttachments;
		this.articles = articles;
		this.instanceUrl = instanceUrl;
		this.wikiHomeURL = wikiHomeURL;
		this.exportChildren = export.exportChildren;
		this.fullWikiExport = fullWikiExport;
	}
}
