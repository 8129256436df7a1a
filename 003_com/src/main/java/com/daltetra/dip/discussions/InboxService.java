/*
 * Runs an inbox search over indexed discussions, limited to what the current user watches. It
 * reads the user's interests, turns projects watched with YES into projectKey.raw term filters and
 * the other watched objects into tor term filters, and joins them as SHOULD clauses of one Lucene
 * boolean query. That query goes to the catalog search along with the text query and facets. The
 * response pairs the serialized hits with the user's unread discussion full ids from the cache
 * service.
 */
package com.daltetra.dip.discussions;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermInSetQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.util.BytesRef;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InboxService {

    @Autowired private IInternalDataCatalogService catalogService;
    @Autowired private DiscussionsCacheService unreadDiscussionsService;
    @Autowired private InterestsService interestsService;

    /**
     * Largest number of terms put into one TermInSetQuery; longer term lists are split into chunks
     * of this size.
     */
    private static final int MAX_TERMS_LENGTH = 65536;
    /**
     * Cap on SHOULD clauses across both loops together; once it is reached, the remaining chunks
     * are dropped with a warning, so matching discussions can be left out.
     */
    private static final int MAX_SHOULD_LENGTH = 1024;


    /**
     * A null facet map is replaced by a new one, and either way _type is forced to the discussion
     * index, so a map passed in by the caller is modified by this call.
     */
    public InboxSearchResponse search(String query, Map<String, List<String>> facetMap, AuthCtx authCtx, @Nullable String explainDocId) throws Exception {
        if (facetMap == null) {
            facetMap = new HashMap<>();
        }
        facetMap.put("_type", Lists.newArrayList(IndexableType.DISCUSSION.index()));
        // All of the user's interests are fetched in one call, with Integer.MAX_VALUE as the size
        // argument.
        List<InterestsInternalDB.TaggableObjectRefWithInterest> watchedItems = interestsService.getUserInterests_NT(authCtx.getIdentifier(), 0, null, Integer.MAX_VALUE, false).interests;
        final BooleanQuery.Builder objFilterLucene = new BooleanQuery.Builder();
        int nbOfShoulds = 0;
        final Set<String> deepWatchedProjects = Sets.newHashSet();
        for (InterestsInternalDB.TaggableObjectRefWithInterest tor : watchedItems) {
            // A project counts as deeply watched only if the project itself is watched with YES,
            // and, when a projectKey.raw facet is present, only if that facet lists it.
            if (tor.objectType == ITaggingService.TaggableType.PROJECT && tor.watching == InterestsInternalDB.Watching.YES && (!facetMap.containsKey("projectKey.raw") || facetMap.get("projectKey.raw").contains(tor.projectKey))) {
                deepWatchedProjects.add(tor.projectKey);
            }
        }
        String[] deepWatchedProjectsList = new String[deepWatchedProjects.size()];
        deepWatchedProjects.toArray(deepWatchedProjectsList);
        // Terms are split into chunks, each chunk becoming one SHOULD clause
        for (int i = 0; i < deepWatchedProjectsList.length; i += MAX_TERMS_LENGTH) {
            if (nbOfShoulds >= MAX_SHOULD_LENGTH) {
                logger.warn("Cannot retrieve all the discussions");
                break;
            }
            // subarray clamps the end index, so the last chunk can be shorter; for example, 70000
            // projects give chunks of 65536 and 4464 terms.
            String[] deepWatchedProjectsSubList = (String[]) ArrayUtils.subarray(deepWatchedProjectsList, i, i + MAX_TERMS_LENGTH);
            List<BytesRef> discussionList = Arrays.stream(deepWatchedProjectsSubList)
                    .map(BytesRef::new).collect(Collectors.toList());
            objFilterLucene.add(new TermInSetQuery("projectKey.raw", discussionList), BooleanClause.Occur.SHOULD);
            nbOfShoulds++;
        }

        Set<String> torIds = Sets.newHashSet();
        for (InterestsInternalDB.TaggableObjectRefWithInterest tor : watchedItems) {
            // Skipped: objects in a deeply watched project, already covered by its project clause;
            // objects whose project is outside a projectKey.raw facet; and objects whose type
            // matches none of the objectType facet values.
            if (deepWatchedProjects.contains(tor.projectKey)
                    || (facetMap.containsKey("projectKey.raw") && !facetMap.get("projectKey.raw").contains(tor.projectKey))
                    || !objectTypeFacetContainsTorObjectType(facetMap, tor)) {
                continue;
            }
            // The key is projectKey.TYPE.objectId.workspaceKey, with a missing project or
            // workspace key written as an empty string, for example P1.DATASET.orders. with no
            // workspace; it is matched against the tor field.
            torIds.add(objectKey(tor));
        }
        String[] torIdsList = new String[torIds.size()];
        torIds.toArray(torIdsList);
        for (int i = 0; i < torIdsList.length; i += MAX_TERMS_LENGTH) {
            if (nbOfShoulds >= MAX_SHOULD_LENGTH) {
                logger.warn("Cannot retrieve all the discussions");
                break;
            }
            String[] torIdsSubList = (String[]) ArrayUtils.subarray(torIdsList, i, i + MAX_TERMS_LENGTH);
            List<BytesRef> discussionList = Arrays.stream(torIdsSubList)
                    .map(BytesRef::new).collect(Collectors.toList());
            objFilterLucene.add(new TermInSetQuery("tor", discussionList), BooleanClause.Occur.SHOULD);
            nbOfShoulds++;
        }

        // The filter goes alongside the query and facets; with no watched items it has no clauses,
        // and how that is treated is left to searchInternal.
        final LuceneResponseWrapper resultsLucene = catalogService.searchInternal(query, facetMap, authCtx, IInternalDataCatalogService.Options.getDefaultOptions().withExplainDocId(explainDocId).withExplainDocType(IndexableType.DISCUSSION.index()), objFilterLucene.build());

        final InboxSearchResponse response = new InboxSearchResponse();
        response.setResults(resultsLucene);
        response.unreadDiscussionFullIds = unreadDiscussionsService.getUnreadDiscussionsFullIds(authCtx.getIdentifier(), true);
        return response;
    }

    /**
     * With no objectType facet every type passes. Otherwise the object's taggable type is mapped
     * to every indexable type it can be indexed as, and it passes if any of their index names is
     * in the facet.
     */
    private boolean objectTypeFacetContainsTorObjectType(Map<String, List<String>> facetMap, InterestsInternalDB.TaggableObjectRefWithInterest tor) {
        if (!facetMap.containsKey("objectType")) {
            return true;
        }
        List<String> objectTypes = facetMap.get("objectType");
        List<String> possibleTorObjectTypes = IndexableTypeUtils.getPossibleIndexableTypes(tor.objectType).stream()
                .map(IndexableType::index)
                .toList();
        return !Collections.disjoint(objectTypes, possibleTorObjectTypes);
    }

    private static String objectKey(InterestsInternalDB.TaggableObjectRefWithInterest tor) {
        return String.format("%s.%s.%s.%s", StringUtils.defaultString(tor.projectKey, ""), tor.objectType.name(), tor.objectId,
                StringUtils.defaultString(tor.workspaceKey, ""));
    }

    /**
     * Holds the hits as a JSON object parsed from the wrapper's serialized hits rather than the
     * wrapper itself.
     */
    public static class InboxSearchResponse {
        JsonObject results;
        /**
         * Starts empty; search replaces it with the cache's result.
         */
        Set<String> unreadDiscussionFullIds = new HashSet<>();

        public void setResults(LuceneResponseWrapper results) {
            this.results = JSON.parse(results.serializeHits(), JsonObject.class);
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.discussions.inbox");
}
