/*
 * Holds an in-memory set of references marked as never built, together with a rule for which
 * datasets qualify. add, remove and contains only change or query that one shared set. canBeAdded
 * reads only the dataset and never touches the set.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class NeverBuiltComputablesCacheService {

    /**
     * Duplicates collapse by the reference's equals and hashCode, so adding twice keeps one entry.
     */
    Set<TaggableObjectsService.TaggableObjectRef> cache = new HashSet<>();

    public void add(TaggableObjectsService.TaggableObjectRef ref) {
        cache.add(ref);
    }

    public void remove(TaggableObjectsService.TaggableObjectRef ref) {
        cache.remove(ref);
    }

    public boolean contains(TaggableObjectsService.TaggableObjectRef ref) {
        return cache.contains(ref);
    }

    public boolean canBeAdded(Dataset dataset) {
        if (!dataset.isManaged()) {
            return false;
        }
        // Rebuilt on each call and matched exactly. For example, a managed "JobsDB" dataset
        // returns false, and a managed dataset of any unlisted type returns true.
        Set<String> ignoredTypes = Sets.newHashSet("Inline", "JobsDB", "StatsDB", BuiltinFSDatasets.FILES_IN_FOLDER_META.getType(), "ExperimentsDB");
        if (ignoredTypes.contains(dataset.getType())) {
            // This Dataset is never built anyway
            return false;
        }

        return true;
    }
}
