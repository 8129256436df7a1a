/*
 * Carries what an export of DOM elements needs: a root URL, the targets to render and a message
 * collection, with the project key and format handed to the base export. Each target groups a step
 * list, a page, a route suffix, a model id and a named configuration.
 */
package com.daltetra.dip.graphicsexport.charts.model;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.graphicsexport.charts.execution.DomElementEnrichedExport;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

import java.util.List;

import org.apache.commons.lang3.Range;

public class DomElementsExport extends BaseExport {

    /**
     * Range.between is inclusive, so 960 and 7200 both count as inside; the height range below
     * spans 540 to 10000.
     */
    public static final Range<Integer> SCREEN_RANGE_W = Range.between(960, 7200);
    public static final Range<Integer> SCREEN_RANGE_H = Range.between(540, 10000);

    public static class Target {
        public String placeholderName;
        public List<DomElementEnrichedExport.Target.Step> stepList;
        public DoctorPages doctorPage;
        public String routeSuffix;
        public FullModelId fmi;
        public String puppeteerConfigName;
    }

    public final String rootUrl;
    public final List<Target> puppeteerPlaceholders;

    /**
     * Not final, unlike the other two fields, so it can be replaced after construction.
     */
    public InfoMessage.InfoMessages messages;

    public DomElementsExport(String rootUrl, String projectKey, ExportFormat format, List<Target> puppeteerPlaceholders, InfoMessage.InfoMessages messages) {
        super(projectKey, format);
        this.puppeteerPlaceholders = puppeteerPlaceholders;
        this.rootUrl = rootUrl;
        this.messages = messages;
    }
}
