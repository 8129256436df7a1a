/*
 * Three export scopes: whole wiki, article with children, or article alone.
 */
package com.daltetra.dip.graphicsexport.wikis.model;

public enum WikiExportType {
	WHOLE_WIKI, ARTICLE_AND_CHILDREN, ARTICLE_ONLY
}
