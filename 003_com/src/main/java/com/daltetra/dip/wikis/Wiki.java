/*
 * Describes a project's wiki: its home article, its upload folder and a taxonomy tree of article
 * ids. WikiSummary bundles a wiki with a timeline and an article mapping. The project key is
 * file-transient.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Wiki {
    /**
     * Tree node that refers to an article by id; children start as an empty list.
     */
    public static class WikiTaxonomyNode {
        public WikiTaxonomyNode() {}
        public WikiTaxonomyNode(String articleId) {
            this.id = articleId;
        }
        public String id;
        public List<WikiTaxonomyNode> children = new ArrayList<>();
    }


    public static class WikiSummary {
        public Wiki wiki;
        public TimelinesService.TimelineWithVersioning timeline;
        public Map<String, String> articleMapping;
    }

    @JSON.FileTransient
    public String projectKey;
    public String homeArticleId;
    public String folderForUploads;
    public List<WikiTaxonomyNode> taxonomy;
}
