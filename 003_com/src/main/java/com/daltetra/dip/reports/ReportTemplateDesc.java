/*
 * A template descriptor that adds one free-form type string.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.util.AbstractTemplateService;

public class ReportTemplateDesc extends AbstractTemplateService.TemplateDesc {
    public String type;

}
