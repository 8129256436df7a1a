/*
 * Node of an article tree: one article plus nested child nodes.
 */
package com.daltetra.dip.graphicsexport.wikis.model;

import com.daltetra.dip.wikis.Article;

import java.util.List;

public class WikiExportTarget {
    public Article article;
    public List<WikiExportTarget> children;
}
