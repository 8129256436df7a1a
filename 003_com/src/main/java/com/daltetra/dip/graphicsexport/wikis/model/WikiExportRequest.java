/*
 * Export request extended with child and attachment options, both false unless set.
 */
package com.daltetra.dip.graphicsexport.wikis.model;

import com.daltetra.dip.graphicsexport.model.ExportRequest;

public class WikiExportRequest extends ExportRequest {
    public boolean exportChildren = false;
    public boolean exportAttachments = false;
}
