/*
 * Describes a request to export one web app, named by project key and web app id, in a given
 * format.
 */
package com.daltetra.dip.webapps.export.model;

import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

import org.apache.commons.lang3.Range;

public class WebAppExport extends BaseExport {

    /**
     * Range.between gives inclusive bounds, so 960 and 7200 are both inside this range.
     */
    public static final Range<Integer> SCREEN_RANGE_W = Range.between(960, 7200);
    public static final Range<Integer> SCREEN_RANGE_H = Range.between(540, 10000);

    public final String webAppId;

    public WebAppExport(String projectKey, String webAppId, ExportFormat format) {
        super(projectKey, format);
        this.webAppId = webAppId;
    }
}
