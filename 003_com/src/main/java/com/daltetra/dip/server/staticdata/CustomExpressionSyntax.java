/*
 * Publishes the function and control documentation from the GrelControlFunctionRegistry singleton
 * under its key. It reuses the sorted, translated listing of AbstractExpressionSyntax, with the
 * language given at construction.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.i18n.TranslationService;
import com.google.refine.grel.GrelControlFunctionRegistry;

public class CustomExpressionSyntax extends AbstractExpressionSyntax {

    public CustomExpressionSyntax(TranslationService translationService, String lang) {
        super(translationService, lang);
    }

    @Override
    public String getKey() {
        return "customFormulasReference";
    }

    @Override
    public Object getData() {
        return getSyntaxFromRegistry(GrelControlFunctionRegistry.getInstance(), lang);
    }
}
