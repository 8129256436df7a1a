/*
 * Summary of a published API service: its id, its name, the set of its version ids, and its
 * creation and last-modification stamps, with a nested list wrapper.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.coremodel.VersionTag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PublishedAPIServiceBasicInfo {
    public static class PublishedAPIServiceBasicInfoList {
        public List<PublishedAPIServiceBasicInfo> services;
    }

    public String id;
    public String name;
    /**
     * Because this is a HashSet, duplicate version ids collapse into one and insertion order is
     * not kept.
     */
    public Set<String> versionsIds = new HashSet<>();

    // Creation tags
    public VersionTag creationTag;
    public String createdByDisplayName;

    // Last-modify tags
    public VersionTag versionTag;
    public String lastModifiedByDisplayName;
}
