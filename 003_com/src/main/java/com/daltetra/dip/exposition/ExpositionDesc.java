/*
 * Holds the description of an exposition in public mutable fields, filled through chained
 * with-methods that each set or append a value and return this same instance.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.google.common.collect.Lists;

import java.util.List;

public class ExpositionDesc {
    public String type;
    public DkuComponentMetadata meta;
    public String longDescription;
    /**
     * Starts as an empty list so withParam can append without a null check; duplicates are kept in
     * call order.
     */
    public List<ParamDesc> params = Lists.newArrayList();
    public String metaClass;

    public String paramsTemplate;

    public String paramsModule;

    public String paramsPythonSetup;

    public ExpositionDesc withType(String type) {
        this.type = type;
        return this;
    }

    public ExpositionDesc withMeta(DkuComponentMetadata meta) {
        this.meta = meta;
        return this;
    }

    public ExpositionDesc withParam(ParamDesc param) {
        this.params.add(param);
        return this;
    }
}
