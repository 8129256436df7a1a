/*
 * Holds a chart export request: a root URL plus the targets to capture, each with a page URL and
 * an ordered list of browser steps that the chart runner serializes into the node script's config.
 * Steps are usually built with the two-argument constructor and then adjusted with chained calls
 * that mutate and return the same instance. deepCopy returns a separate Step with the same field
 * values, so later setters on the copy leave the source unchanged.
 */
package com.daltetra.dip.graphicsexport.charts.execution;

import com.daltetra.dip.analysis.docgen.model.PuppeteerStepType;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

import java.util.List;

public class DomElementEnrichedExport extends EnrichedExport {

    public static class Target {
        public static class Step {
            /**
             * Marks bottomMargin as not set; the two-argument constructor starts each step with
             * it.
             */
            public static final int DEFAULT_BOTTOM_MARGIN = -1;
            public static final String DEFAULT_LOADED_STATE_FIELD = "puppeteerHook_elementContentLoaded";

            public PuppeteerStepType type;
            public String cssSelector;
            public boolean waitForAnimations;
            public String loadedStateField;
            public int bottomMargin;
            public boolean hasParameter;
            public String parameterValue;

            public Step(PuppeteerStepType type, String cssSelector, boolean waitForAnimations, String loadedStateField) {
                this.type = type;
                this.cssSelector = cssSelector;
                this.waitForAnimations = waitForAnimations;
                this.loadedStateField = loadedStateField;
                this.hasParameter = false;
            }

            /**
             * Fills every default: no animation wait, the default loaded-state field and a bottom
             * margin of -1. The four-argument form leaves bottomMargin at the int default of 0.
             */
            public Step(PuppeteerStepType type, String cssSelector) {
                this.type = type;
                this.cssSelector = cssSelector;
                this.waitForAnimations = false;
                this.loadedStateField = DEFAULT_LOADED_STATE_FIELD;
                this.bottomMargin = DEFAULT_BOTTOM_MARGIN;
                this.hasParameter = false;
            }

            public Step waitForAnimations() {
                this.waitForAnimations = true;
                return this;
            }

            public Step withLoadedStateField(String loadedStateField) {
                this.loadedStateField = loadedStateField;
                return this;
            }

            public Step withBottomMargin(int bottomMargin) {
                this.bottomMargin = bottomMargin;
                return this;
            }

            /**
             * Only flags the step as taking a parameter; the value itself arrives later through
             * setParameterValue.
             */
            public Step withParameter() {
                this.hasParameter = true;
                return this;
            }

            public void setParameterValue(String parameterValue) {
                this.parameterValue = parameterValue;
            }

            /**
             * Starts from the two-argument constructor and then overwrites every field, so the
             * copy matches even when the source was built with the four-argument form.
             */
            public Step deepCopy() {
                Step step = new Step(this.type, this.cssSelector);
                step.waitForAnimations = this.waitForAnimations;
                step.loadedStateField = this.loadedStateField;
                step.bottomMargin = this.bottomMargin;
                step.hasParameter = this.hasParameter;
                step.parameterValue = this.parameterValue;
                return step;
            }
        }

        public String url;
        public String puppeteerConfigName;
        public List<Step> steps;
        public String placeholderName;
    }

    public final String rootUrl;

    /**
     * Holds every target, including ones with no steps; ChartExportScriptRunner drops the empty
     * ones when it builds the script config.
     */
    public final List<Target> elements;

    public DomElementEnrichedExport(String rootUrl, String exportId, String projectKey, ExportFormat format, List<Target> elements, boolean browserSandBoxing) {
        super(exportId, projectKey, format, browserSandBoxing);
        this.elements = elements;
        this.rootUrl = rootUrl;
    }
}
