/*
 * Answers feature-store requests by querying the internal data catalog and walking project flow
 * graphs. The three search methods each add a mandatory Lucene term filter (featureGroup or
 * fromFeatureGroup equal to "true") to a catalog search, so only flagged documents come back.
 * getDetails loads one project's flow graph and walks upstream and downstream from a dataset
 * through the recursive getInputs and getOutputs helpers. It then bundles the endpoints it found,
 * grouped by type, with usages, the project name and the access-request setting. The injected
 * services are the only state, and nothing is cached between calls.
 */
package com.daltetra.dip.featurestore;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.FeatureGroupDetails.ComputableByType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Backend for feature store.
 */
@Service
public class FeatureStoreService {
    @Autowired
    private IInternalDataCatalogService catalogService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private ExposedObjectsService exposedObjectsService;
    
    /**
     * Pairs a project key with a dataset name to identify a feature group. The fields are public
     * and mutable, and equals is not overridden, so two instances holding the same values are
     * distinct in a set.
     */
    public static class FeatureGroupId {
        public String projectKey;
        public String name;
        
        public FeatureGroupId(String projectKey, String name) {
            this.projectKey = projectKey;
            this.name = name;
        }
    }

    /**
     * Runs a match-all "*" query limited to the "dss" scope facet and to documents whose
     * featureGroup term is "true", with grouping on. Each hit's _source must contain projectKey
     * and name, because toString is called on both. The nullable explain id and type are passed to
     * the options unchanged.
     */
    public List<FeatureGroupId> getFeatureGroups(AuthCtx user, @Nullable String explainDocId, @Nullable String explainDocType) throws Exception {
        List<FeatureGroupId> results = new ArrayList<>();
        Map<String, List<String>> facetMap = Collections.singletonMap("scope", Lists.newArrayList("dss"));
        BooleanQuery.Builder objFilterBuilder = new BooleanQuery.Builder();
        objFilterBuilder.add(new TermQuery(new Term("featureGroup", "true")), BooleanClause.Occur.MUST);
        LuceneResponseWrapper resultsLucene = catalogService.searchInternal("*", facetMap, user,
                IInternalDataCatalogService.Options.getDefaultOptions().withGrouping(true).withExplainDocId(explainDocId).withExplainDocType(explainDocType),
                objFilterBuilder.build());
        for (LuceneResponseWrapper.Hit hit : resultsLucene.hits) {
            Map<String, Object> source = hit._source;
            results.add(new FeatureGroupId(source.get("projectKey").toString(), source.get("name").toString()));
        }
        return results;
    }

    /**
     * Runs the caller's query and facets over dataset documents whose featureGroup term is "true",
     * with accurate totals and grouping on. The explain document type is fixed to the dataset
     * index, so only explainDocId varies from call to call.
     */
    public LuceneResponseWrapper searchFeatureGroups(String queryString, Map<String, List<String>> facetMap, AuthCtx user, @Nullable String explainDocId) throws ParseException, IOException, LuceneIndexException, DKUSecurityException {
        BooleanQuery objFilter = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("featureGroup", String.valueOf(true))), BooleanClause.Occur.MUST)
                .build();
        return catalogService.searchDataset(queryString, facetMap, user, IInternalDataCatalogService.Options.getDefaultOptions().withAccurateTotalHits(true).withGrouping(true).withExplainDocId(explainDocId).withExplainDocType(IndexableType.DATASET.index()),
                objFilter);
    }

    /**
     * Column-level counterpart that keeps columns whose fromFeatureGroup term is "true", with
     * aggregations and accurate totals on. Unlike the feature-group searches, it requests no
     * grouping and sets no explain document type.
     */
    public LuceneResponseWrapper searchFeatures(String queryString, Map<String, List<String>> facetMap, AuthCtx user, @Nullable String explainDocId) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        BooleanQuery objFilter = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("fromFeatureGroup", String.valueOf(true))), BooleanClause.Occur.MUST)
                .build();
        IInternalDataCatalogService.Options options = IInternalDataCatalogService.Options.getDefaultOptions().withAggregations(true).withAccurateTotalHits(true).withExplainDocId(explainDocId);
        return catalogService.searchColumn(queryString, facetMap, user, options, objFilter);
    }

    /**
     * Lineage starts from the dataset's direct predecessors and successors, and each walk gets its
     * own fresh visited set, so one node can show up on both sides. Example: with computables A
     * and B in A -> r1 -> B -> r2 -> D, and D as the dataset, the inputs hold only A because B has
     * predecessors, and the outputs are empty because D has no successors.
     */
    public FeatureGroupDetails getDetails(AuthCtx user, String projectKey, String datasetName) throws IOException, DKUSecurityException {
        FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
        FlowDataset flowDataset = flowGraph.getDataset(projectKey, datasetName);

        Set<ComputableByType> inputs = getInputs(flowDataset.getPredecessors(), new HashSet<>(), projectKey);
        Set<ComputableByType> outputs = getOutputs(flowDataset.getSuccessors(), new HashSet<>(), projectKey);

        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();

        // Each side becomes a map from type name to the set of endpoints of that type. A type with
        // no endpoints has no key at all, not an empty set.
        return new FeatureGroupDetails(
            exposedObjectsService.getUsages(user, projectKey, datasetName, ITaggingService.TaggableType.DATASET),
            sp.name,
            projectsService.isAccessRequestsEnabled(sp, generalSettings),
            inputs.stream()
                    .collect(Collectors.groupingBy(ComputableByType::getType, Collectors.toSet())),
            outputs.stream()
                    .collect(Collectors.groupingBy(ComputableByType::getType, Collectors.toSet())));
    }

    /**
     * Recursively collects upstream endpoints. A computable with no predecessors is recorded with
     * its reference relative to contextProjectKey and its type name. A computable with
     * predecessors is walked through without being recorded. A runnable is always walked through,
     * and nodes of any other kind are ignored. The visited set is shared by the whole walk and
     * changed in place.
     */
    private Set<ComputableByType> getInputs(List<? extends GraphNode> nodes, Set<GraphNode> visited, String contextProjectKey) {
        Set<ComputableByType> results = new HashSet<>();
        for (GraphNode node : nodes) {
            // support diamonds
            if (!visited.add(node)) continue;

            if (node instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) node;
                if (flowComputable.getPredecessors().isEmpty()) {
                    results.add(new ComputableByType(flowComputable.getRef(contextProjectKey), flowComputable.getType().name()));
                }
                else{
                    results.addAll(getInputs(flowComputable.getPredecessors(),visited,contextProjectKey));
                }
            }
            else if (node instanceof FlowRunnable) {
                results.addAll(getInputs(node.getPredecessors(), visited, contextProjectKey));
            }
        }
        return results;

    }

    /**
     * Mirror of getInputs that follows successors. Only computables with no successors are
     * recorded, so intermediate downstream datasets are left out.
     */
    private Set<ComputableByType> getOutputs(List<? extends GraphNode> nodes, Set<GraphNode> visited, String contextProjectKey) {
        Set<ComputableByType> results = new HashSet<>();
        for (GraphNode node : nodes) {
            // support diamonds
            if (!visited.add(node)) continue;

            if (node instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) node;
                if (flowComputable.getSuccessors().isEmpty()) {
                    results.add(new ComputableByType(flowComputable.getRef(contextProjectKey), flowComputable.getType().name()));
                }
                else{
                    results.addAll(getOutputs(flowComputable.getSuccessors(),visited,contextProjectKey));
                }
            }
            else if (node instanceof FlowRunnable) {
                results.addAll(getOutputs(node.getSuccessors(), visited, contextProjectKey));
            }
        }
        return results;

    }

}
