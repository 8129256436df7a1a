/*
 * Carries one web app screenshot export: the web app id, its URL and the loaded WebApp, on top of
 * the base export fields passed to the superclass.
 */
package com.daltetra.dip.webapps.export.execution;

import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.webapps.WebApp;

public class WebAppEnrichedExport extends EnrichedExport {

    public final String webAppId;
    public final String url;
    public final WebApp webApp;

    /**
     * The sandboxing flag only goes to the superclass constructor, and this class keeps no copy of
     * it.
     */
    public WebAppEnrichedExport(String exportId, String projectKey, ExportFormat format, String webAppId, String url, WebApp webApp, boolean browserSandBoxing) {
        super(exportId, projectKey, format, browserSandBoxing);
        this.webAppId = webAppId;
        this.url = url;
        this.webApp = webApp;
    }
}
