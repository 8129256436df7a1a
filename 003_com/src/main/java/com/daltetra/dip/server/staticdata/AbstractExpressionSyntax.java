/*
 * Turns the function and control documentation held by an expression registry into a flat list of
 * GRELFunctionDef records sorted by name, with text in a chosen language. Subclasses pass a
 * translation service and a language through the constructor, then call getSyntaxFromRegistry from
 * their own getData. Each registry entry goes through addDefinition. Blank or missing
 * documentation there gets translated fallbacks, and text that carries a translation id is
 * translated.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.i18n.TranslationService;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractExpressionSyntax implements AbstractStaticData {

    /**
     * Protected so that subclasses can reach the service and language, both to call
     * getSyntaxFromRegistry and to pass them on to other serializers.
     */
    protected final TranslationService translationService;
    protected final String lang;

    protected AbstractExpressionSyntax(TranslationService translationService, String lang) {
        this.translationService = translationService;
        this.lang = lang;
    }

    /**
     * Holds one documented registry entry; addDefinition fills its fields.
     */
    public static class GRELFunctionDef {
        String name;
        String description;
        List<Example> examples;
        String params;
        String returns;
        String category;
        boolean hidden;
        boolean deprecated;
        String deprecationNotice;
    }

    /**
     * Functions are added before controls, and then the whole list is sorted by name, so the
     * output order does not depend on how the registry orders its maps; two entries with the same
     * name are both kept.
     */
    public List<GRELFunctionDef> getSyntaxFromRegistry(ControlFunctionRegistry registry, @Nullable String lang) {
        List<GRELFunctionDef> ret = new ArrayList<>();
        registry.getFunctionMapping().forEach(
                e -> addDefinition(ret, e.getKey(), e.getValue().getDocumentation(), lang));
        registry.getControlMapping().forEach(
                e -> addDefinition(ret, e.getKey(), e.getValue().getDocumentation(), lang));
        ret.sort(Comparator.comparing(o -> o.name));
        return ret;
    }

    private void addDefinition(List<GRELFunctionDef> list, String functionName, Documentation doc, String lang) {
        GRELFunctionDef def = new GRELFunctionDef();
        def.name = functionName;
        // Category, description and returns all follow one rule: missing or blank documentation
        // falls back, and present text is translated only when it has a translation id, with the
        // text itself as the default. For example, category "String" with no id stays "String",
        // while a null doc gives the translated "Other functions".
        def.category = doc != null && !StringUtils.isBlank(doc.category) ?
                doc.categoryTranslationId != null ?
                        translate(lang, doc.categoryTranslationId, doc.category) :
                        doc.category :
                translate(lang, "GREL.FUNCTIONS.CATEGORY.OTHER", "Other functions");
        def.description = doc != null && !StringUtils.isBlank(doc.description) ?
                doc.descriptionTranslationId != null ?
                        translate(lang, doc.descriptionTranslationId, doc.description) :
                        doc.description :
                translate(lang, "GREL.FUNCTIONS.DOCUMENTATION.NO_DESCRIPTION", "No description");
        // Parameter signatures are never translated; when they are blank or there is no doc, the
        // value becomes an empty string rather than null.
        def.params = doc != null && !StringUtils.isBlank(doc.params) ? doc.params : "";
        // A missing return description becomes an empty string rather than a "No description"
        // style fallback.
        def.returns = doc != null && !StringUtils.isBlank(doc.returns) ?
                doc.returnsTranslationId != null ?
                        translate(lang, doc.returnsTranslationId, doc.returns) :
                        doc.returns :
                "";
        // not translatable
        def.examples = doc != null && doc.examples != null ? doc.examples : new ArrayList<>();
        // When the documentation does not mark the entry as deprecated, deprecated stays false and
        // deprecationNotice stays null.
        if (doc != null && doc.deprecated) {
            def.deprecated = true;
            def.deprecationNotice = doc.deprecationNoticeTranslationId != null ?
                    translate(lang, doc.deprecationNoticeTranslationId, doc.deprecationNotice)  :
                        doc.deprecationNotice;
        }
        def.hidden = doc != null && doc.hidden;
        list.add(def);
    }

    /**
     * Every translated string goes through translateNoContext, with the untranslated documentation
     * text passed as the default value.
     */
    private String translate(String lang, String id, String defaultValue) {
        return translationService.translateNoContext(lang, id, defaultValue);
    }
}
