/*
 * Holds one version of a whole semantic model: its entity classes together with relationships,
 * golden queries, glossary terms and their bindings, cross-entity metrics and free-form JSON
 * settings. Every collection starts empty, and IndexingSettings supplies default limits for
 * distinct-value indexing.
 */
package com.daltetra.dip.semanticmodels.model;

import com.daltetra.dip.coremodel.NiceVersionTag;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 *  A version of the semantic model descriptor (all the source entities taken together)
 */
public class SemanticModelVersion {
    public String id;
    public String description;
    public NiceVersionTag created = new NiceVersionTag();

    public List<EntityClass> entities = new ArrayList<>();

    public List<CustomRelationship> relationships = new ArrayList<>();
    public List<GoldenQuery> goldenQueries = new ArrayList<>();
    public List<GlossaryTerm> glossaryTerms = new ArrayList<>();
    public List<GlossaryBinding> glossaryBindings = new ArrayList<>();

    public IndexingSettings indexingSettings = new IndexingSettings();

    public List<CrossEntityMetric> crossEntityMetrics = new ArrayList<>();

    public JsonObject privateEditorData = new JsonObject();

    public JsonObject sqlGenerationConfig = new JsonObject();

    public static class IndexingSettings {
        public long maxDistinctValuesPerAttribute = 1000;
        /**
         * A negative value means no cap when given to DistinctValuesComputer as maxScannedRows,
         * which limits scans only for zero or more; 1000*1000 is one million rows.
         */
        public long maxScannedRowsForSQLDatasets = -1;
        public long maxScannedRowsForNonSQLDatasets = 1000*1000;
    }
}
