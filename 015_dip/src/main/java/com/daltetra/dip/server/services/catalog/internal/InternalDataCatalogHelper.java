/*
 * Builds and splits the dotted object keys used by the catalog, of the form
 * project.type.id.workspace, and builds a Lucene query that limits a field to the indexable types
 * of a taggable type. All members are static; the overloads of objectKey all end in the
 * four-string form, and projectKey and objectId read segments back out of a key made that way.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class InternalDataCatalogHelper {

    /**
     * Throwing here stops the class from being created, even through reflection.
     */
    private InternalDataCatalogHelper() {
        throw new IllegalStateException("Utility class");
    }

    public static String objectKey(String projectKey, String group, String name, String workspaceKey) {
        // A null project or workspace key becomes an empty segment, so ("P", "DATASET", "d.1",
        // null) gives "P.DATASET.d.1.". The group and the name are formatted as they are, so a
        // null there prints as "null".
        return String.format("%s.%s.%s.%s", StringUtils.defaultString(projectKey, ""), group, name, StringUtils.defaultString(workspaceKey, ""));
    }

    public static String objectKey(String projectKey, ITaggingService.TaggableType type, String id, String workspaceKey) {
        return objectKey(projectKey, type.toString(), id, workspaceKey);
    }

    public static String objectKey(TaggableObjectsService.TaggableObject to) {
        // The workspace is passed as null, so keys built from a taggable object always end with an
        // empty workspace segment and a trailing dot.
        return objectKey(to.getProjectKey(), to.getTaggableType(), to.getId(), null);
    }

    public static String objectKey(TaggableObjectsService.TaggableObjectRef tor) {
        return objectKey(tor.projectKey, tor.type, tor.id, tor.workspaceKey);
    }

    /**
     * The project key of an object key, its first segment.
     */
    public static String projectKey(String objectKey) {
        // An empty project key gives "" here. A key with no dot makes substring throw, because
        // indexOf returns -1.
        return objectKey.substring(0, objectKey.indexOf('.'));
    }

    /**
     * The object id of an object key: what stands between its type segment and its last segment,
     * e.g. "d.1" for "P.DATASET.d.1.".
     */
    public static String objectId(String objectKey) {
        // For "P.DATASET.d.1." the first dot is at 1 and the second at 9, and the last dot is at
        // 13, so the substring(10, 13) below is "d.1". The id may contain dots because the last
        // dot marks its end, but a workspace key that contains a dot would be cut into the id.
        int typeEnd = objectKey.indexOf('.', objectKey.indexOf('.') + 1);
        return objectKey.substring(typeEnd + 1, objectKey.lastIndexOf('.'));
    }

    /**
     * Matches the documents whose field holds one of the indexable types of the taggable type, or
     * nothing when it has none.
     */
    public static Query objectTypeFilterQueryForType(ITaggingService.TaggableType taggableType, String fieldKey) {
        List<IndexableType> possibleIndexableTypes = IndexableTypeUtils.getPossibleIndexableTypes(taggableType);
        // A taggable type with no indexable type gives a query that matches nothing, not one that
        // skips the filter.
        if (possibleIndexableTypes.isEmpty()) {
            return new MatchNoDocsQuery();
        }
        // Several types are joined as SHOULD clauses; a BooleanQuery made only of SHOULD clauses
        // needs at least one of them to match.
        if (possibleIndexableTypes.size() > 1) {
            BooleanQuery.Builder indexableTypesQuery = new BooleanQuery.Builder();
            possibleIndexableTypes.forEach(indexableType -> indexableTypesQuery.add(new TermQuery(new Term(fieldKey, indexableType.index())), BooleanClause.Occur.SHOULD));
            return indexableTypesQuery.build();
        }
        // With exactly one type, a plain term query does the same job without a boolean wrapper.
        return new TermQuery(new Term(fieldKey, possibleIndexableTypes.get(0).index()));
    }
}
