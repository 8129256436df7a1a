/*
 * Result of an export: its id and how many collections it covered.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

public class EnterpriseAssetLibraryExportResult {
    public String exportId;
    public int exportedCollectionsCount;
}
