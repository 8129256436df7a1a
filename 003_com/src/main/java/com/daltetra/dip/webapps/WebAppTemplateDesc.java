/*
 * Extends the shared template description with a free-form type string.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.util.AbstractTemplateService;

public class WebAppTemplateDesc extends AbstractTemplateService.TemplateDesc {
    public String type;
}
