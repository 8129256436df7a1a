/*
 * Lists article templates and resolves a template's directory through the shared template base
 * class, always under the "article-templates" folder name. Each template description adds an
 * article layout to the inherited fields.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.util.AbstractTemplateService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ArticlesTemplatesService extends AbstractTemplateService<ArticlesTemplatesService.ArticleTemplateDesc> {

    public static class ArticleTemplateDesc extends AbstractTemplateService.TemplateDesc {
        /**
         * Layout of the article that this template produces.
         */
        public Article.ArticleLayout layout;
    }

    @Override
    protected void finalizeTemplate(ArticleTemplateDesc template, Map<String, String> params) {
        // Nothing to do here
    }

    public AbstractTemplateService.TemplateDescs<ArticleTemplateDesc> list() throws IOException {
        Map<String, String> params = new HashMap<>();
        // An empty parameter map is passed, so the listing takes no caller input.
        return listTemplates(ArticleTemplateDesc.class, params, "article-templates");
    }
    
    public File getTemplateDir(ArticleTemplateDesc desc) throws Exception {
        return getTemplateDirectory(desc, "article-templates", desc.id);
    }
}
