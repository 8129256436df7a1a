/*
 * Converts a map of Lucene facet values into typed lists, one per known facet, and prints them
 * compactly. fromLucene sends each entry through the FacetKey lookup, which maps the Lucene field
 * name, several with a ".raw" suffix, to a facet. Entries with no values or unknown names are
 * dropped, and the two boolean facets are parsed from "true"/"false" strings.
 */
package com.daltetra.dip.semanticsearch;

import java.util.List;
import java.util.Map;

public class SemanticSearchFacets {

    /**
     * Every facet starts as an empty list, so a facet absent from the Lucene response stays empty
     * rather than null.
     */
    public List<Boolean> isInDataCollection = List.of();
    public List<Boolean> partitioned = List.of();
    public List<String> dataSteward = List.of();
    public List<String> projectKey = List.of();
    public List<String> tag = List.of();
    public List<String> typeRaw = List.of();
    public List<String> catalog = List.of();
    public List<String> connection = List.of();
    public List<String> connectionType = List.of();
    public List<String> schema = List.of();

    public static SemanticSearchFacets fromLucene(Map<String, List<String>> luceneFacets) {
        SemanticSearchFacets facets = new SemanticSearchFacets();

        // Filtering runs before the lookup, so the switch sees only known keys with at least one
        // value; the string lists from the input are stored as they are, and only the boolean
        // facets get new lists.
        luceneFacets.entrySet().stream()
            .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
            .filter(e -> FacetKey.FROM_LUCENE.containsKey(e.getKey()))
            .map(e -> Map.entry(FacetKey.FROM_LUCENE.get(e.getKey()), e.getValue()))
            .forEach(e -> {
                switch (e.getKey()) {
                    case IS_IN_DATA_COLLECTION ->
                        facets.isInDataCollection = e.getValue().stream().map(SemanticSearchFacets::fromLuceneBoolean).toList();
                    case PARTITIONED -> facets.partitioned = e.getValue().stream().map(SemanticSearchFacets::fromLuceneBoolean).toList();
                    case DATA_STEWARD -> facets.dataSteward = e.getValue();
                    case PROJECT_KEY -> facets.projectKey = e.getValue();
                    case TAG -> facets.tag = e.getValue();
                    case TYPE_RAW -> facets.typeRaw = e.getValue();
                    case CATALOG -> facets.catalog = e.getValue();
                    case SCHEMA -> facets.schema = e.getValue();
                    case CONNECTION -> facets.connection = e.getValue();
                    case CONNECTION_TYPE -> facets.connectionType = e.getValue();
                    // Every FacetKey constant has a case, so this only fires if a constant is
                    // added without one.
                    default -> throw new IllegalStateException("Unsupported facet key " + e.getKey());
                }
            });

        return facets;
    }

    /**
     * Parsing is strict and case-sensitive: "TRUE" or an empty string throws, which aborts the
     * whole fromLucene call.
     */
    private static boolean fromLuceneBoolean(String value) {
        if ("true".equals(value)) return true;
        else if ("false".equals(value)) return false;
        else throw new IllegalArgumentException("Unexpected value for boolean facet " + value);
    }

    @Override
    public String toString() {
        return "SemanticSearchFacets{" +
            "isInDataCollection=" + isInDataCollection +
            ", partitioned=" + partitioned +
            ", dataSteward=" + summarize(dataSteward) +
            ", projectKey=" + summarize(projectKey) +
            ", tag=" + summarize(tag) +
            ", typeRaw=" + summarize(typeRaw) +
            ", catalog=" + summarize(catalog) +
            ", connection=" + summarize(connection) +
            ", connectionType=" + summarize(connectionType) +
            ", schema=" + summarize(schema) +
            '}';
    }

    /**
     * Caps output at three elements. Example: a list of five values a to e prints as "[a, b, c,
     * ... (+2 more)]". toString prints the two boolean lists in full without it.
     */
    private String summarize(List<?> list) {
        if (list == null || list.isEmpty()) {
            return "[]";
        }
        if (list.size() <= 3) {
            return list.toString();
        } else {
            return "[" + list.get(0) + ", " + list.get(1) + ", " + list.get(2) + ", ... (+" + (list.size() - 3) + " more)]";
        }
    }

    private enum FacetKey {
        IS_IN_DATA_COLLECTION("isInDataCollection"),
        PARTITIONED("partitioned"),
        DATA_STEWARD("dataSteward"),
        PROJECT_KEY("projectKey"),
        TAG("tag"),
        TYPE_RAW("typeRaw"),
        CATALOG("catalog"),
        CONNECTION("connection"),
        CONNECTION_TYPE("connectionType"),
        SCHEMA("schema");

        public final String key;

        /**
         * For some facets the Lucene field name differs from the facet key: "projectKey.raw" maps
         * to PROJECT_KEY, so a plain "projectKey" entry is not recognised, and the type facet uses
         * "type_raw".
         */
        private static final Map<String, FacetKey> FROM_LUCENE = Map.of(
            IS_IN_DATA_COLLECTION.key, IS_IN_DATA_COLLECTION,
            PARTITIONED.key, PARTITIONED,
            DATA_STEWARD.key, DATA_STEWARD,
            PROJECT_KEY.key + ".raw", PROJECT_KEY,
            TAG.key + ".raw", TAG,
            "type_raw", TYPE_RAW,
            CATALOG.key + ".raw", CATALOG,
            CONNECTION.key + ".raw", CONNECTION,
            CONNECTION_TYPE.key, CONNECTION_TYPE,
            SCHEMA.key + ".raw", SCHEMA
        );

        FacetKey(String key) {
            this.key = key;
        }
    }
}
