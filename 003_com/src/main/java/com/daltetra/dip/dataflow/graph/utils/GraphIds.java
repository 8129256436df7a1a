/*
 * Builds the GraphViz node identifiers for flow objects, projects, project folders, zones and
 * cross-project exposures. Each id is a lowercase type prefix plus a name, passed through
 * graphVizEscape so that the result holds only ASCII letters, digits and underscores. Overloads
 * that take a flow object use its full id or full name. Overloads that take a project key and an
 * id join them with a dot. forComputable and forRef pick the builder from the object's type, and
 * forZone prefixes an already built id with a zone marker.
 */
package com.daltetra.dip.dataflow.graph.utils;

import static com.daltetra.dip.dataflow.graph.utils.GraphSerializerCommon.graphVizEscape;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.AnyLoc;

import org.apache.commons.lang.NotImplementedException;

public class GraphIds {
    public static String forDataset(String fullName) {
        // Example: "P.ds" becomes "dataset_P.ds", which escapes to "dataset__P_46_ds", since the
        // underscore doubles and the dot becomes its code point 46 between underscores.
        return graphVizEscape("dataset_" + fullName);
    }

    public static String forDataset(FlowDataset fds) {
        return forDataset(fds.getFullName());
    }

    public static String forDataset(String projectKey, String name) {
        return forDataset(projectKey + "." + name);
    }

    public static String forDatasetSM(String projectKey, String name) {
        // The id is built from the project key and id of the location returned by
        // AnyLoc.resolveSmart, not from the raw arguments.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, name);
        return forDataset(loc.getProjectKey(), loc.getId());
    }

    public static String forSavedModel(FlowSavedModel fds) {
        return graphVizEscape("savedmodel_" + fds.getFullId());
    }

    public static String forSavedModel(String projectKey, String id) {
        return graphVizEscape("savedmodel_" + projectKey + "." + id);
    }

    public static String forModelEvaluationStore(FlowModelEvaluationStore fds) {
        return graphVizEscape("modelevaluationstore_" + fds.getFullId());
    }

    public static String forModelEvaluationStore(String projectKey, String id) {
        return graphVizEscape("modelevaluationstore_" + projectKey + "." + id);
    }

    public static String forStreamingEndpoint(FlowStreamingEndpoint fds) {
        return graphVizEscape("streamingendpoint_" + fds.getFullId());
    }

    public static String forStreamingEndpoint(String projectKey, String id) {
        return graphVizEscape("streamingendpoint_" + projectKey + "." + id);
    }

    public static String forRetrievableKnowledge(FlowRetrievableKnowledge fds) {
        return graphVizEscape("retrievableknowledge_" + fds.getFullId());
    }

    public static String forRetrievableKnowledge(String projectKey, String id) {
        return graphVizEscape("retrievableknowledge_" + projectKey + "." + id);
    }

    public static String forLabelingTask(FlowLabelingTask flt) {
        return graphVizEscape("labelingtask_" + flt.getFullId());
    }

    public static String forLabelingTask(String projectKey, String id) {
        return graphVizEscape("labelingtask_" + projectKey + "." + id);
    }

    public static String forManagedFolder(FlowManagedFolder fds) {
        return graphVizEscape("managedfolder_" + fds.getFullId());
    }

    public static String forManagedFolder(String projectKey, String id) {
        return graphVizEscape("managedfolder_" + projectKey + "." + id);
    }

    public static String forRecipe(FlowRecipe fr) {
        // Recipe ids use the recipe name alone, with no project key. The String overload below
        // builds the same string from a bare name.
        return graphVizEscape("recipe_" + fr.getName());
    }

    public static String forRunnable(FlowRunnable fr) {
    	// Only recipes and labeling tasks are handled; any other runnable throws
    	// NotImplementedException.
    	if(fr instanceof FlowRecipe) {
    		return forRecipe((FlowRecipe)fr);
    	} else if (fr instanceof FlowLabelingTask) {
    		return forLabelingTask((FlowLabelingTask)fr);
    	} else {
    		throw new NotImplementedException("flow runnable type not supported");
    	}
    }

    public static String forZone(Zone zone, String id) {
        // A null zone gives null, whereas the String overload with a null zone id returns id
        // unchanged.
        return zone != null? forZone(zone.getId(), id) : null;
    }

    public static String forZone(String zoneId, String id) {
        if(zoneId != null) {
            // Only the zone prefix is escaped and id is appended as is, so the result stays within
            // letters, digits and underscores only if id already does. Example: zone "z1" and id
            // "recipe__r" give "zone__z1__recipe__r".
            return graphVizEscape(String.format("zone_%s_", zoneId)) + id;
        } else {
            return id;
        }
    }

    public static String forRecipe(String recipeName) {
        return graphVizEscape("recipe_" + recipeName);
    }

    public static String forProject(String projectKey) {
        return graphVizEscape("project_" + projectKey);
    }

    public static String forProjectFolder(String projectFolderId) {
        return graphVizEscape("projectfolder_" + projectFolderId);
    }

    public static String forExposedObjects(String fromProjectKey, String toProjectKey) {
        // The two keys and the separators are concatenated first and escaped as one string.
        return graphVizEscape("exposed_from_" + fromProjectKey + "_to_" + toProjectKey);
    }

    public static String forComputable(FlowComputable fds) {
        // The cast is chosen from getType(), so an object whose reported type does not match its
        // class throws ClassCastException. Any other type value throws an Error.
        switch (fds.getType()) {
        case DATASET:
            return forDataset((FlowDataset)fds);
        case SAVED_MODEL:
            return forSavedModel((FlowSavedModel)fds);
        case MODEL_EVALUATION_STORE:
            return forModelEvaluationStore((FlowModelEvaluationStore)fds);
        case MANAGED_FOLDER:
            return forManagedFolder((FlowManagedFolder)fds);
        case STREAMING_ENDPOINT:
            return forStreamingEndpoint((FlowStreamingEndpoint)fds);
        case RETRIEVABLE_KNOWLEDGE:
        	return forRetrievableKnowledge((FlowRetrievableKnowledge)fds);
        default:
            throw new Error("Unreachable");
        }
    }

    public static String forRef(TaggableObjectsService.TaggableObjectRef ref) {
        // Unlike forComputable, this also covers recipes and labeling tasks. A recipe uses ref.id
        // only, and every other type throws IllegalArgumentException.
        switch(ref.type) {
        case DATASET:
            return forDataset(ref.projectKey, ref.id);
        case MANAGED_FOLDER:
            return forManagedFolder(ref.projectKey, ref.id);
        case STREAMING_ENDPOINT:
            return forStreamingEndpoint(ref.projectKey, ref.id);
        case SAVED_MODEL:
            return forSavedModel(ref.projectKey, ref.id);
        case MODEL_EVALUATION_STORE:
            return forModelEvaluationStore(ref.projectKey, ref.id);
        case RETRIEVABLE_KNOWLEDGE:
        	return forRetrievableKnowledge(ref.projectKey, ref.id);
        case RECIPE:
            return forRecipe(ref.id);
        case LABELING_TASK:
            return forLabelingTask(ref.projectKey, ref.id);
        default:
            throw new IllegalArgumentException(ref.type + " is not a flow type");
        }
    }
}
