/*
 * Holds an ordered patch of ADD and DELETE diffs on incoming column relations. The copy
 * constructor deep-copies every diff and drops those with no relation. withSmartNames works on
 * such a copy and rewrites input dataset names as smart names for a project. renameInputDataset
 * changes matching entries in place. Both methods log and skip an entry whose name cannot be
 * resolved.
 */
package com.daltetra.dip.datalineage;

import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@UIModel
public class ManualDataLineage {

    public List<ColumnRelationDiff> columnRelationsPatch;

    public ManualDataLineage() {
        columnRelationsPatch = new ArrayList<>();
    }

    /*
     * Copy constructor
     */
    public ManualDataLineage(ManualDataLineage other) {
        columnRelationsPatch = new ArrayList<>();
        for (ColumnRelationDiff relationsPatch : other.columnRelationsPatch) {
            // Diffs with a null relation are dropped here, since the ColumnRelationDiff copy
            // constructor would dereference it.
            if (relationsPatch.relation!= null) {
                columnRelationsPatch.add(new ColumnRelationDiff(relationsPatch));
            }
        }
    }

    public ManualDataLineage withSmartNames (String projectKey) {
        ManualDataLineage lineage = new ManualDataLineage(this);
        // Works on the deep copy, so this instance keeps its names. An entry whose name fails to
        // resolve is logged at info level and left out of the result, so the result can be shorter
        // than this patch.
        lineage.columnRelationsPatch = lineage.columnRelationsPatch.stream().flatMap(diff -> {
            try {
                diff.relation.inputDataset = AnyLoc.resolveSmart(projectKey, diff.relation.inputDataset).getSmartName(projectKey);
                return Stream.of(diff);
            } catch (Exception e) {
                logger.info("Could not set dataset name in manual column relation: " + diff + ". " + e.getMessage());
                return Stream.empty();
            }
        }).collect(Collectors.toList());
        return lineage;
    }

    public boolean renameInputDataset(String contextProjectKey, String oldFullName, String newFullName) {
        boolean renamed = false;
        // Stored names are resolved against contextProjectKey. The new name is written
        // relative to contextProjectKey.
        AnyLoc oldLoc = AnyLoc.resolveFull(oldFullName);
        // Both the lookup and the new smart name use contextProjectKey.
        String projectKey = contextProjectKey;
        AnyLoc newLoc = AnyLoc.resolveFull(newFullName);
        String newSmartName = newLoc.getSmartName(contextProjectKey);
        for (ColumnRelationDiff diff : columnRelationsPatch) {
            try {
                // Compares resolved locations, not raw strings, so stored names in any form that
                // resolves to oldLoc are renamed.
                if (AnyLoc.resolveSmart(projectKey, diff.relation.inputDataset).equals(oldLoc)) {
                    diff.relation.inputDataset = newSmartName;
                    renamed = true;
                }
            } catch (Exception e) {
                logger.info("Could not rename dataset in manual column relation: " + diff + ". " + e.getMessage());
            }
        }
        // True if at least one entry was rewritten; false also covers an empty patch.
        return renamed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManualDataLineage that = (ManualDataLineage) o;
        // List equality, so the same diffs in another order are not equal.
        return Objects.equals(columnRelationsPatch, that.columnRelationsPatch);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(columnRelationsPatch);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.dataLineage.manual");
}
