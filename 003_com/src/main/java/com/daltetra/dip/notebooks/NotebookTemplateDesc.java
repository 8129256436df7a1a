/*
 * Describes a notebook template: its language, template type and language, and an optional Spark
 * version it is limited to.
 */
package com.daltetra.dip.notebooks;

import com.daltetra.dip.util.AbstractTemplateService;

public class NotebookTemplateDesc extends AbstractTemplateService.TemplateDesc {
    public static enum NotebookTemplateType {
        STANDALONE,
        DATASET,
        RETRIEVABLE_KNOWLEDGE
    }

    public String language;
    public NotebookTemplateType type;
    public String onlyForSparkVersion;
    public String templateLanguage;
}
