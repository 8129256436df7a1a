/*
 * Collects the field values for one Lucene document of a mapped type and then turns them into a
 * Lucene Document. Values go into fieldsMap by field name, next to the reserved keys _type, _id
 * and _group_id that are set at construction. Each add or append method checks the value against
 * the type's mapping from LuceneMappingsAnalyzer as it arrives. buildDocument later dispatches on
 * each mapped type to emit the actual Lucene fields. Setters return the builder itself, so calls
 * can be chained before buildDocument.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer.Field;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer.MappingFieldType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Field.Store;
import com.daltetra.dss.shadelib.org.apache.lucene.document.IntField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.LongField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.SortedDocValuesField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.SortedNumericDocValuesField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.StoredField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.StringField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.TextField;
import com.daltetra.dss.shadelib.org.apache.lucene.util.BytesRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

import static java.lang.Boolean.TRUE;

public class LuceneDocBuilder {

    protected static final DKULogger logger = DKULogger.getLogger("dku.catalog.LuceneDocBuilder");
    /**
     * Always one of the analyzer's types, because every from(...) path checks it before
     * construction.
     */
    public String docType;
    /**
     * Stays null when no id is given, and only then is the _id key left out of fieldsMap.
     */
    private String id;

    private LuceneMappingsAnalyzer luceneMappingsAnalyzer;

    /**
     * Values are Boolean, Long, Integer or String, or a Collection of String for multi-valued
     * string or text fields; JSON fields hold their raw string.
     */
    private HashMap<String, Object> fieldsMap = new HashMap<>();

    /**
     * Only reachable through from(...). A null groupId leaves _group_id out entirely rather than
     * storing null.
     */
    private LuceneDocBuilder(String docType, LuceneMappingsAnalyzer luceneMappingsAnalyzer, @Nullable String id, @Nullable String groupId) {
        this.docType = docType;
        this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
        fieldsMap.put("_type", docType);
        if (id != null) {
            this.id = id;
            fieldsMap.put("_id", id);
        }
        if (groupId != null) {
            fieldsMap.put("_group_id", groupId);
        }
    }

    public long getSize() {
        // Gives an approximate character count: each key length plus the length of the value's
        // toString, with null values counting as 0. For example, _type mapped to "dataset" adds 5
        // + 7 = 12. The sum is an int that is widened to long.
        return fieldsMap.entrySet().stream().map(e -> e.getKey().length() + (e.getValue() == null ? 0 : e.getValue().toString().length()))
                .reduce(0, Integer::sum);
    }

    public static LuceneDocBuilder from(LuceneDocBuilder baseDocument, LuceneMappingsAnalyzer analyzer, @Nullable String id) {
        LuceneDocBuilder newDoc = from(baseDocument.docType, analyzer, id);
        for (Map.Entry<String, Object> field : baseDocument.fieldsMap.entrySet()) {
            String name = field.getKey();
            // exclude _type and _id
            if (!name.equals("_type") && !name.equals("_id")) {
                // Values are copied by reference, so a collection is shared with the base and
                // appendString on either builder changes both. A _group_id in the base replaces
                // the one that from(docType, analyzer, id) set from the new id.
                newDoc.fieldsMap.put(name, field.getValue());
            }
        }
        return newDoc;
    }

    /**
     * With no id, neither _id nor _group_id is put into the document.
     */
    public static LuceneDocBuilder from(String docType, LuceneMappingsAnalyzer luceneMappingsAnalyzer) {
        return from(docType, luceneMappingsAnalyzer, null);
    }

    /**
     * The group id defaults to the id itself, so a document with id X also gets _group_id X.
     */
    public static LuceneDocBuilder from(String docType, LuceneMappingsAnalyzer luceneMappingsAnalyzer, @Nullable String id) {
        return from(docType, luceneMappingsAnalyzer, id, id);
    }

    public static LuceneDocBuilder from(String docType, LuceneMappingsAnalyzer luceneMappingsAnalyzer, @Nullable String id, @Nullable String groupId) {
        // Fail fast and loud if the mapping does not exist
        if (!luceneMappingsAnalyzer.getTypes().contains(docType)) {
            throw new IllegalArgumentException("Type does not exist : " + docType);
        }
        return new LuceneDocBuilder(docType, luceneMappingsAnalyzer, id, groupId);
    }

    /**
     * A blank id counts as none: an empty id or one made only of spaces returns false.
     */
    public boolean hasId() {
        return StringUtils.isNotBlank(getId());
    }

    public @Nullable String getId() {
        return id;
    }

    /**
     * Every typed adder follows the same steps: the field must be declared, its mapped type must
     * match, and then the value replaces any earlier one. A null Boolean is accepted here and
     * later indexed as "false".
     */
    public LuceneDocBuilder addBoolean(String fieldName, Boolean value) {
        assertFieldExists(fieldName);
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        if (field.type.equals(MappingFieldType.BOOLEAN)) {
            fieldsMap.put(fieldName, value);
            return this;
        }
        throw new IllegalArgumentException("Trying to index as a boolean the field " + fieldName + " of type " + field.type);
    }

    public LuceneDocBuilder addString(String fieldName, String value) {
        assertFieldExists(fieldName);
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        if (field.type.equals(MappingFieldType.STRING) || field.type.equals(MappingFieldType.TEXT)) {
            // A multi-valued field gets a fresh mutable ArrayList in place of any earlier values,
            // so appendString can add to it later.
            if (field.isMultiValued) {
                fieldsMap.put(fieldName, new ArrayList<>(Collections.singletonList(value)));
            } else {
                fieldsMap.put(fieldName, value);
            }
            return this;
        }
        throw new IllegalArgumentException("Trying to index as a string the field " + fieldName + " of type " + field.type);
    }

    public LuceneDocBuilder addStrings(String fieldName, Collection<String> value) {
        assertFieldExists(fieldName);
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        // The multi-valued check comes before the type check, so a single-valued field of the
        // wrong type reports the multi-valued error.
        if (!field.isMultiValued) {
            throw new IllegalArgumentException("Trying to index as a collection of strings a field that is not multivalued : " + fieldName);
        }
        if (field.type.equals(MappingFieldType.STRING) || field.type.equals(MappingFieldType.TEXT)) {
            // The caller's collection is stored as is. If it is unmodifiable, a later appendString
            // on this field fails.
            fieldsMap.put(fieldName, value);
            return this;
        }
        throw new IllegalArgumentException("Trying to index as a collection of strings the field " + fieldName + " of type " + field.type);
    }

    public LuceneDocBuilder appendString(String fieldName, String value) {
        assertFieldExists(fieldName);
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        if (!field.isMultiValued) {
            throw new IllegalArgumentException("Trying to index as a collection of strings a field that is not multivalued : " + fieldName);
        }
        if (field.type.equals(MappingFieldType.STRING) || field.type.equals(MappingFieldType.TEXT)) {
            // The cast assumes that a multi-valued field always holds a collection, which
            // addString and addStrings ensure.
            if (fieldsMap.containsKey(fieldName)) {
                @SuppressWarnings("unchecked")
                Collection<String> list = (Collection<String>) fieldsMap.get(fieldName);
                list.add(value);
                fieldsMap.put(fieldName, list);
            } else {
                fieldsMap.put(fieldName, new ArrayList<>(Collections.singletonList(value)));
            }
            return this;
        }
        throw new IllegalArgumentException("Trying to index as a collection of strings the field " + fieldName + " of type " + field.type);
    }

    /**
     * A null Long is accepted here and skipped by indexLong, so the field does not appear in the
     * document.
     */
    public LuceneDocBuilder addLong(String fieldName, Long value) {
        assertFieldExists(fieldName);
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        if (field.type.equals(MappingFieldType.LONG)) {
            fieldsMap.put(fieldName, value);
            return this;
        }
        throw new IllegalArgumentException("Trying to index as a long the field " + fieldName + " of type " + field.type);
    }

    /**
     * A null Integer is accepted here, but indexInteger unboxes it when the document is built.
     */
    public LuceneDocBuilder addInt(String fieldName, Integer value) {
        assertFieldExists(fieldName);
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        if (field.type.equals(MappingFieldType.INTEGER)) {
            fieldsMap.put(fieldName, value);
            return this;
        }
        throw new IllegalArgumentException("Trying to index as an int the field " + fieldName + " of type " + field.type);
    }

    public LuceneDocBuilder addJson(String fieldName, String value) {
        // JSON fields are checked against the analyzer's JSON list, not the field mapping, so
        // assertFieldExists is not used here.
        if (luceneMappingsAnalyzer.getJsons(docType).contains(fieldName)) {
            fieldsMap.put(fieldName, value);
            return this;
        }
        throw new IllegalArgumentException("Trying to index as a JSON a field whose type is not a JSON : " + fieldName);
    }

    public boolean hasField(String fieldName) {
        return fieldsMap.containsKey(fieldName);
    }

    public LuceneDocBuilder remove(String fieldName) {
        // Runs no schema check. Removing a reserved key such as _id also drops its sorted doc
        // value from the built document.
        fieldsMap.remove(fieldName);
        return this;
    }

    public Document buildDocument() {
        Document doc = new Document();
        for (Map.Entry<String, Object> fieldEntry : fieldsMap.entrySet()) {
            String fieldName = fieldEntry.getKey();
            Map<String, Field> mapping = luceneMappingsAnalyzer.getMappingForType(docType);
            // _id and _group_id also get a sorted doc values field, and then fall through to the
            // checks below like any other key.
            if (fieldName.equals("_group_id") || fieldName.equals("_id")) {
                String value = (String) fieldEntry.getValue();
                indexSortedDocValuesString(doc, fieldName, value);
            }
            if (mapping.containsKey(fieldName)) {
                MappingFieldType fieldType = mapping.get(fieldName).type;
                switch (fieldType) {
                    case BOOLEAN:
                        indexBoolean(doc, fieldName, (Boolean) fieldEntry.getValue());
                        break;
                    case LONG:
                        indexLong(doc, fieldName, (Long) fieldEntry.getValue());
                        break;
                    case INTEGER:
                        indexInteger(doc, fieldName, (Integer) fieldEntry.getValue());
                        break;
                    case STRING:
                    case TEXT:
                        if (mapping.get(fieldName).isMultiValued) {
                            @SuppressWarnings("unchecked")
                            Collection<String> value = (Collection<String>) fieldEntry.getValue();
                            indexStrings(doc, fieldName, value);
                        } else {
                            indexString(doc, fieldName, (String) fieldEntry.getValue());
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown field type " + fieldType);
                }
                // Mapped fields skip the JSON lookup. Any key that is in neither the mapping nor
                // the JSON list, _type included, makes the build throw.
                continue;
            }

            if (luceneMappingsAnalyzer.getJsons(docType).contains(fieldName)) {
                indexJson(doc, fieldName, (String) fieldEntry.getValue());
            } else {
                throw new IllegalStateException("Field " + fieldName + " is not part of the schema");
            }
        }
        return doc;
    }

    /**
     * Only checks the mapping, so it would reject fields declared solely in the JSON list.
     */
    private void assertFieldExists(String fieldName) {
        if (!luceneMappingsAnalyzer.getMappingForType(docType).containsKey(fieldName)) {
            throw new IllegalArgumentException("Undeclared field [" + fieldName + "] for type [" + docType + "] - please update the json mapping");
        }
    }


    /**
     * Adds one Lucene field per value, all under the same name. An empty collection adds nothing.
     */
    private void indexStrings(Document doc, String fieldName, Collection<String> fieldValues) {
        for (String fieldValue : fieldValues) {
            indexString(doc, fieldName, fieldValue);
        }
    }

    private void indexString(Document doc, String fieldName, String fieldValue) {
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        if (fieldValue != null) {
            // The analyzer-wide force-store flag overrides the field's own stored setting.
            Store store = luceneMappingsAnalyzer.getForceStore() || field.stored ? Store.YES : Store.NO;
            if (field.type.equals(MappingFieldType.TEXT)) {
                // Only logs a warning, because highlighting needs the stored value.
                if (field.termVector && store == Store.NO) {
                    logger.warnV("Term vector field [%s] should be stored to highlight search results", fieldName);
                }
                // A text field with term vectors uses TextTermVectorField; other text fields use
                // TextField; a string field is indexed untokenised as a StringField.
                doc.add(field.termVector ? new TextTermVectorField(fieldName, fieldValue, store) : new TextField(fieldName, fieldValue, store));
            } else if (field.type.equals(MappingFieldType.STRING)) {
                doc.add(new StringField(fieldName, fieldValue, store));
            } else {
                logger.warn("Trying to index as a string a field whose type is not a string : " + fieldName);
            }
        }

        // fields
        if (field.fields != null) {
            // Each sub-field is indexed again as fieldName.key with the same value, so that name
            // must also be declared in the mapping. This runs even when the value is null, and the
            // nested call then adds nothing for it.
            for (String key : field.fields) {
                indexString(doc, fieldName + "." + key, fieldValue);
            }
        }
    }

    private void indexBoolean(Document doc, String fieldName, Boolean fieldValue) {
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        // Ignores the force-store flag. The value is indexed as the term "true" or "false", and
        // null becomes "false".
        doc.add(new StringField(fieldName, TRUE.equals(fieldValue) ? "true" :  "false", field.stored ? Store.YES : Store.NO));
    }

    private void indexInteger(Document doc, String fieldName, Integer fieldValue) {
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        doc.add(new IntField(fieldName, fieldValue, field.stored ? Store.YES : Store.NO));
        if (field.withDocValues) {
            // Sorting values go under a separate "docvalue_" name, so the integer field itself
            // keeps its plain name.
            doc.add(new SortedNumericDocValuesField("docvalue_" + fieldName, fieldValue));
        }
    }

    private void indexLong(Document doc, String fieldName, Long fieldValue) {
        if (fieldValue==null){
            return;
        }
        Field field = luceneMappingsAnalyzer.getMappingForType(docType).get(fieldName);
        doc.add(new LongField(fieldName, fieldValue, field.stored ? Store.YES : Store.NO));
    }

    private void indexJson(Document doc, String key, String value) {
        // JSON is only stored, never indexed, under a "$json_" prefix to keep it apart from mapped
        // fields.
        doc.add(new StoredField("$json_"+key, value));
    }

    private void indexSortedDocValuesString(Document doc, String key, String value) {
        // Null or empty values get a fixed placeholder, so every document still has a sort value
        // for this key.
        doc.add(new SortedDocValuesField(key, new BytesRef(value != null && !value.isEmpty() ? value : "__DKU__NULL__VALUE__")));
    }

}
