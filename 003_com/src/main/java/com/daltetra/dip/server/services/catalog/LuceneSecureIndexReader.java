/*
 * Wraps an IndexReader so stored documents come back only with the fields the mappings analyzer
 * allows for their type. With an explicit type, document loads just the stored unrestricted fields
 * plus the "$json_" fields of that type's JSON keys; with ALL, it loads the whole document, reads
 * its _type and strips that type's restricted fields. filterPublicFields applies the same
 * allowed-field set to any list of field names.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexReader;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class LuceneSecureIndexReader implements Closeable {

    private final LuceneMappingsAnalyzer luceneMappingsAnalyzer;
    private final IndexReader indexReader;

    private LuceneSecureIndexReader(LuceneMappingsAnalyzer luceneMappingsAnalyzer, IndexReader indexReader) {
        this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
        this.indexReader = indexReader;
    }

    /**
     * The reader is taken from the searcher rather than opened, so close on this wrapper closes
     * the searcher's reader as well.
     */
    public static LuceneSecureIndexReader fromIndexSearcher(LuceneMappingsAnalyzer luceneMappingsAnalyzer, IndexSearcher indexSearcher) {
        return new LuceneSecureIndexReader(luceneMappingsAnalyzer, indexSearcher.getIndexReader());
    }

    /**
     * Relies on every document having a stored _type field; the restricted fields for that type
     * are removed from the loaded copy after reading.
     */
    private Document document(int docID) throws IOException {
        Document doc = indexReader.document(docID);
        String docType = doc.getField("_type").stringValue();
        Set<String> fieldsToRemoves = luceneMappingsAnalyzer.getRestrictedFields(docType);
        for (String restrictedField: fieldsToRemoves) {
            doc.removeFields(restrictedField);
        }
        return doc;
    }

    public Document document(int docID, IndexableType docType) throws IOException {
        if (docType == IndexableType.ALL) {
            return this.document(docID);
        } else {
            // getPublicFields collects into a fresh set, so adding names here leaves the
            // analyzer's mappings untouched; for example a JSON key "schema" adds "$json_schema"
            // to the fields loaded.
            Set<String> publicFields = getPublicFields(docType);
            Set<String> jsonsField =  luceneMappingsAnalyzer.getJsons(docType.index());
            publicFields.addAll(jsonsField.stream().map(s -> "$json_" + s).collect(Collectors.toSet()));
            return indexReader.document(docID, publicFields);
        }
    }

    private Set<String> getPublicFields(IndexableType docType) {
        if (docType == IndexableType.ALL)
            throw new IllegalArgumentException("Listing public fields requires an explicit document type");
        // Each value says whether the field is both stored and unrestricted; only fields mapped to
        // true are kept.
        Map<String, Boolean> publicFieldMapping = luceneMappingsAnalyzer.getStoredAndUnrestrictedMappingForType(docType.index());
        return publicFieldMapping.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    private static IndexableType getDocumentType(Document document) {
        return IndexableType.forName(document.getField("_type").stringValue());
    }

    public Set<String> filterPublicFields(Document document, Set<String> fieldNames) {
        return filterPublicFields(getDocumentType(document), fieldNames);
    }

    /**
     * Example: names {a, b} where only a is public give {a}; a document whose _type resolves to
     * ALL makes getPublicFields throw.
     */
    public Set<String> filterPublicFields(IndexableType docType, Set<String> fieldNames) {
        Set<String> publicFields = getPublicFields(docType);
        return fieldNames.stream().filter(publicFields::contains).collect(Collectors.toSet());
    }

    public LuceneMappingsAnalyzer getMappingsAnalyzer() {
        return this.luceneMappingsAnalyzer;
    }

    public IndexReader getIndexReader() {
        return indexReader;
    }

    public boolean isIndexEmpty() {
        return indexReader.numDocs() == 0;
    }

    @Override
    public void close() throws IOException {
        indexReader.close();
    }
}
