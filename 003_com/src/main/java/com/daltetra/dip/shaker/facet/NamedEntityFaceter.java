/*
 * Facets a column of JSON-encoded named entity lists by entity category, using the counting in
 * JSONArrayFaceter.
 */
package com.daltetra.dip.shaker.facet;

import com.daltetra.dip.labeling.entityextraction.NamedEntity;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NamedEntityFaceter extends JSONArrayFaceter<NamedEntity> {
    public NamedEntityFaceter(String column, int maxResults) {
        super(column, FilterRequest.FilterType.NAMED_ENTITY_FACET, maxResults);
    }

    public NamedEntityFaceter(String column) {
        super(column, FilterRequest.FilterType.NAMED_ENTITY_FACET);
    }

    @Override
    protected List<NamedEntity> parseColumnArray(String rawColumnContentStr) {
        // A blank cell gives an empty list without being parsed, and the base class counts it as a
        // skipped row.
        if (StringUtils.isBlank(rawColumnContentStr)) {
            return Collections.emptyList();
        }
        return JSON.parse(rawColumnContentStr, new TypeToken<List<NamedEntity>>() {});
    }

    @Override
    protected String extractFacetValue(NamedEntity object) {
        return object.category;
    }
}
