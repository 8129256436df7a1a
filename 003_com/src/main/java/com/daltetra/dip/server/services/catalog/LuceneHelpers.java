package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helpers shared by the search services to read back what the index stores.
 */
public class LuceneHelpers {

    /**
     * Fills the hit's _source with the stored fields of the document, in the Elasticsearch-like
     * form that the search services and the UI read: numbers stay numbers, boolean fields become
     * booleans, multi-valued fields become lists, and "$json_" payloads are kept as text for
     * serializeJsonPayloads. The hit's _id and _type are taken from the stored _id and _type.
     */
    @SuppressWarnings("unchecked")
    public static void convertDocumentToSourceMap(Document document, LuceneResponseWrapper.HitCommon hit, LuceneMappingsAnalyzer lma) {
        String type = document.get(LuceneMappingsAnalyzer.FIELD_TYPE);
        Set<String> multiValued = type == null ? Set.of() : lma.getMultivaluedFieldSetForType(type);
        Set<String> booleans = type == null || lma.getMappingForType(type) == null ? Set.of() : lma.getBooleanFieldSetForType(type);
        for (IndexableField field : document.getFields()) {
            String name = field.name();
            Object value = field.numericValue() != null ? field.numericValue() : field.stringValue();
            if (booleans.contains(name) && value instanceof String) {
                value = Boolean.valueOf((String) value);
            }
            if (multiValued.contains(name)) {
                ((List<Object>) hit._source.computeIfAbsent(name, k -> new ArrayList<>())).add(value);
            } else {
                hit._source.put(name, value);
            }
        }
        if (document.get(LuceneMappingsAnalyzer.FIELD_ID) != null) {
            hit._id = document.get(LuceneMappingsAnalyzer.FIELD_ID);
        }
        if (type != null) {
            hit._type = type;
        }
    }
}
