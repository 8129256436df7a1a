/*
 * Represents an agent tool as one item of a data collection, identified only by its project-scoped
 * location, and turns it into the views the collection UI needs. summarize looks up the tool, its
 * project and the caller's visibility in a prepared SummarizeContext, and it yields an info object
 * only when visibility is READ. AddToCollectionHelper wraps a tool that is being added: it stamps
 * a new item with the current time and enforces the collection's long-description rule before
 * publishing. BuildRecentAssetHelper builds the recent-asset entry and decides which time counts
 * as the moment the tool was added.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataCollectionAgentTool extends AbstractDataCollectionItem {

    /**
     * Project key plus tool id. This is the only identity that equals, getRef and summarize use.
     */
    public AnyLoc reference;
    public static final String TYPE = "agent-tool";
    /**
     * Epoch milliseconds when the tool joined the collection. It is nullable because the
     * no-argument constructor leaves it unset.
     */
    public @Nullable Long dataCollectionAddedOn;

    /**
     * Leaves reference null, so reference must be assigned before equals, summarize or getRef is
     * called, since each of them dereferences it.
     */
    public DataCollectionAgentTool() {}

    public DataCollectionAgentTool(AnyLoc reference, long dataCollectionAddedOn) {
        this.reference = reference;
        this.dataCollectionAddedOn = dataCollectionAddedOn;
    }

    @Override
    public boolean equals(Object o) {
        // Only the location counts. Two entries for the same tool with different added-on times
        // are equal, so hash-based containers keep just one of them.
        return o instanceof DataCollectionAgentTool other && this.reference.equals(other.reference);
    }

    @Override
    public int hashCode() {
        // TYPE is constant, so the hash stays consistent with equals. It also usually separates
        // this item from other item kinds that share the same location.
        return Objects.hash(TYPE, reference);
    }

    @Override
    public UIDataCollection.AgentToolInfo summarize(SummarizeContext context) {
        String projectKey = reference.getProjectKey();
        SerializedProject project = context.projects.get(projectKey);
        AgentTool agentTool = context.agentTools.get(reference);
        ProjectsService.ObjectVisibility visibility = context.objectVisibility.get(reference);

        // If the tool or its project is absent from the context, the method returns null instead
        // of a partial entry.
        if (project == null || agentTool == null) {
            return null;
        }

        // This location is rebuilt from the loaded tool's id and keys the quick-share lookup.
        AnyLoc loc = new AnyLoc(projectKey, agentTool.id);
        // Visibility is not null-checked. A reference with no entry in objectVisibility makes this
        // switch throw NullPointerException. NONE and DISCOVER both hide the tool, and only READ
        // produces an info that carries its project's share permissions.
        return switch (visibility) {
            case NONE, DISCOVER -> null;
            case READ -> new UIDataCollection.AgentToolInfo(
                    agentTool,
                    project,
                    context.projectCanRequestShare.get(projectKey),
                    context.projectCanManageShare.get(projectKey),
                    context.objectIsQuickShareable.get(loc)
            );
        };
    }

    @Override
    public AbstractDataCollectionItemRef.AgentToolRef getRef() {
        return new AbstractDataCollectionItemRef.AgentToolRef(reference);
    }

    public static class AddToCollectionHelper extends AbstractAddToCollectionHelper {

        DataCollectionAgentTool item;
        AgentTool agentTool;

        AddToCollectionHelper(AgentTool agentTool) {
            // The added-on time is taken when the helper is constructed, not when the collection
            // is later saved.
            this.item = new DataCollectionAgentTool(new AnyLoc(agentTool.getProjectKey(), agentTool.getId()), System.currentTimeMillis());
            this.agentTool = agentTool;
        }

        @Override
        public void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataCompletenessChecks) throws IOException {
            // Only the ERROR level blocks. Any other level lets an empty or whitespace-only
            // description pass here, and the IOException names the tool.
            if (metadataCompletenessChecks.longDescriptionCheck == DataCollection.CompletenessCheckType.ERROR && StringUtils.isBlank(agentTool.description)) {
                throw new IOException("Missing Agent tool long description for " + agentTool.name + " to be able to publish on this data collection");
            }
        }

        @Override
        public boolean missingDataSteward() {
            // Agent tools never report a missing data steward, whatever their metadata.
            return false;
        }

        @Override
        public DataCollectionAgentTool getItem() {
            return  this.item;
        }
    }

    public static class BuildRecentAssetHelper extends AbstractBuildRecentAssetHelper {
        AgentTool agentTool;
        public BuildRecentAssetHelper(AgentTool agentTool, @Nullable Long dataCollectionAddedOn) {
            super(dataCollectionAddedOn);
            this.agentTool = agentTool;
        }

        @Override
        public UIDataCollection.RecentAssetInfo buildRecentAssetInfo() {
            return new UIDataCollection.RecentAgentToolInfo(agentTool, agentTool.getProjectKey());
        }

        @Override
        public long getDataCollectionAddedOn() {
            // The stored added-on time wins, then the creation tag's last-modified time, then 0.
            // For example, with nothing stored and a tag modified at 1000, the result is 1000.
            if (dataCollectionAddedOn != null) {
                return dataCollectionAddedOn;
            } else if (this.agentTool.creationTag != null) {
                return this.agentTool.creationTag.getLastModifiedOn();
            } else {
                return 0;
            }
        }

        @Override
        public String getTypedFullId() {
            // Joins the parts with dots. For example, project PROJ and id abc give PROJ.<taggable
            // type>.abc.
            return agentTool.getProjectKey() + "." + agentTool.getTaggableType() + "." + agentTool.getId();
        }
    }
}
