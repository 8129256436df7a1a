package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

import org.apache.commons.lang.StringUtils;

public class InternalDataCatalogHelper {

    private InternalDataCatalogHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Joins four segments with dots. A null project or workspace key becomes an empty segment,
     * e.g. ("P", "DATASET", "d1", null) gives "P.DATASET.d1.".
     */
    public static String objectKey(String projectKey, String group, String name, String workspaceKey) {
        return String.format("%s.%s.%s.%s", StringUtils.defaultString(projectKey, ""), group, name, StringUtils.defaultString(workspaceKey, ""));
    }

    public static String objectKey(String projectKey, ITaggingService.TaggableType type, String id, String workspaceKey) {
        return objectKey(projectKey, type.toString(), id, workspaceKey);
    }

    public static String objectKey(TaggableObjectsService.TaggableObject to) {
        // This overload never passes a workspace key, so its keys always end with an empty last
        // segment.
        return objectKey(to.getProjectKey(), to.getTaggableType(), to.getId(), null);
    }

    public static String objectKey(TaggableObjectsService.TaggableObjectRef tor) {
        return objectKey(tor.projectKey, tor.type, tor.id, tor.workspaceKey);
    }

}
