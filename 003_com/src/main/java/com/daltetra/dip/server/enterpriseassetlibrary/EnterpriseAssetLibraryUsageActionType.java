/*
 * Lists the three usage actions recorded against enterprise asset library items.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

public enum EnterpriseAssetLibraryUsageActionType {
    USE,
    COPY,
    PASTE
}
