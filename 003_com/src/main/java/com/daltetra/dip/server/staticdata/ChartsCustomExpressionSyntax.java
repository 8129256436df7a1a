/*
 * Publishes the function and control documentation from the UdafControlFunctionRegistry singleton
 * under its key. It reuses the sorted, translated listing of AbstractExpressionSyntax, with the
 * language given at construction.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.i18n.TranslationService;
import com.google.refine.udaf.UdafControlFunctionRegistry;

public class ChartsCustomExpressionSyntax extends AbstractExpressionSyntax {

    public ChartsCustomExpressionSyntax(TranslationService translationService, String lang) {
        super(translationService, lang);
    }

    @Override
    public String getKey() {
        return "udafCustomFormulasReference";
    }

    @Override
    public Object getData() {
        return getSyntaxFromRegistry(UdafControlFunctionRegistry.getInstance(), lang);
    }
}
