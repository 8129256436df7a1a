/*
 * Ignores the document and model and returns the product_version field of the object given by
 * DKUApp.getDSSVersion().
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;

public class DssVersionExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase m) {
        return DKUApp.getDSSVersion().product_version;
    }
}
