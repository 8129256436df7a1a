/*
 * Ignores both arguments and returns the moment of the call, formatted in the JVM's default time
 * zone as yyyy-MM-dd HH:mm:ss.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CurrentDateExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) {
        Date now = new Date();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
    }
}
