/*
 * Fixed names of the Lucene indexes for the external catalog, internal catalog, internal columns,
 * pages settings and documentation portal.
 */
package com.daltetra.dip.server.services.catalog;

public class LuceneIndexNames {

    public static final String EXTERNAL_CATALOG_INDEX_NAME = "external-catalog";
    public static final String INTERNAL_CATALOG_INDEX_NAME = "internal-catalog";
    public static final String INTERNAL_COLUMNS_INDEX_NAME = "internal-columns";
    public static final String PAGES_SETTINGS_INDEX_NAME = "pages-settings";
    public static final String DOC_PORTAL_INDEX_NAME = "doc-portal";
}
