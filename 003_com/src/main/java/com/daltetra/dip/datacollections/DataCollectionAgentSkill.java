/*
 * Places an agent skill, located by project key and id, in a data collection together with the
 * time it was added. summarize turns it into a UI entry from a prepared SummarizeContext and
 * returns nothing unless both the project and the skill are known and the visibility recorded for
 * it is READ. The add helper creates the item stamped with the current time and checks the skill's
 * long description against the collection's rules. The recent-asset helper builds a recent-asset
 * entry and works out a timestamp from the added-on value or the skill's creation tag.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Represents an agent skill in a data collection
 */
public class DataCollectionAgentSkill extends AbstractDataCollectionItem {
    public AnyLoc reference;
    public static final String TYPE = "agent-skill";
    public @Nullable Long dataCollectionAddedOn;

    public DataCollectionAgentSkill() {
    }


    public DataCollectionAgentSkill(AnyLoc reference, long addedOn) {
        this.reference = reference;
        this.dataCollectionAddedOn = addedOn;
    }

    /**
     * Identity is the reference alone and the added-on time is ignored. hashCode mixes in the TYPE
     * constant, which is the same for every instance, so equal items hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataCollectionAgentSkill)) {
            return false;
        }
        DataCollectionAgentSkill other = (DataCollectionAgentSkill) obj;
        return this.reference.equals(other.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(TYPE, reference);
    }

    @Override
    public UIDataCollection.AgentSkillInfo summarize(SummarizeContext ctx) {
        String projectKey = reference.getProjectKey();
        SerializedProject project = ctx.projects.get(projectKey);
        AgentSkill agentSkill = ctx.agentSkills.get(this.reference);
        ProjectsService.ObjectVisibility visibility = ctx.objectVisibility.get(reference);

        // Both lookups must succeed; an unknown project or skill leaves the item out of the
        // summary.
        if (project == null) return null;
        if (agentSkill == null) return null;

        // The quick-share flag is looked up by the skill's own id under the stored project key,
        // not by the stored reference itself.
        AnyLoc absoluteReference = new AnyLoc(reference.getProjectKey(), agentSkill.getId());

        // The switch has no default, so it covers exactly READ, NONE and DISCOVER. Only READ
        // yields an entry, with the two share flags read by project key.
        return switch (visibility) {
            case READ -> new UIDataCollection.AgentSkillInfo(
                agentSkill,
                project,
                ctx.projectCanRequestShare.get(projectKey),
                ctx.projectCanManageShare.get(projectKey),
                ctx.objectIsQuickShareable.get(absoluteReference)
            );
            case NONE, DISCOVER -> null;
        };
    }

    @Override
    public AbstractDataCollectionItemRef.AgentSkillRef getRef() {
        return new AbstractDataCollectionItemRef.AgentSkillRef(reference);
    }

    public static class AddToCollectionHelper extends AbstractAddToCollectionHelper {
        private final DataCollectionAgentSkill item;
        private final AgentSkill agentSkill;

        AddToCollectionHelper(AgentSkill agentSkill) {
            // The added-on time is taken when this helper is constructed.
            this.item = new DataCollectionAgentSkill(new AnyLoc(agentSkill.getProjectKey(), agentSkill.getId()), System.currentTimeMillis());
            this.agentSkill = agentSkill;
        }

        @Override
        public void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataCompletenessChecks) throws IOException {
            // Only the long-description check applies here, and only at ERROR level. WARNING,
            // DISABLED and the columns-description check never block an agent skill.
            if (metadataCompletenessChecks.longDescriptionCheck == DataCollection.CompletenessCheckType.ERROR && StringUtils.isBlank(agentSkill.description)) {
                throw new IOException("Missing Agent skill long description for " + agentSkill.name + " to be able to publish on this data collection");
            }
        }

        @Override
        public boolean missingDataSteward() {
            // Agent skills never count as missing a data steward.
            return false;
        }

        @Override
        public DataCollectionAgentSkill getItem() {
            return item;
        }
    }

    public static class BuildRecentAssetHelper extends AbstractBuildRecentAssetHelper {
        private final AgentSkill agentSkill;

        public BuildRecentAssetHelper(AgentSkill agentSkill, @Nullable Long dataCollectionAddedOn) {
            super(dataCollectionAddedOn);
            this.agentSkill = agentSkill;
        }

        @Override
        public UIDataCollection.RecentAssetInfo buildRecentAssetInfo() {
            return new UIDataCollection.RecentAgentSkillInfo(
                agentSkill,
                agentSkill.getProjectKey()
            );
        }

        @Override
        public long getDataCollectionAddedOn() {
            // Fallback chain: the stored added-on time, else the creation tag's last-modified
            // time, else 0. For example, a null added-on time and no creation tag give 0.
            if (dataCollectionAddedOn != null) {
                return dataCollectionAddedOn;
            }
            if (agentSkill.creationTag != null) {
                return agentSkill.creationTag.getLastModifiedOn();
            }
            return 0L;

        }

        @Override
        public String getTypedFullId() {
            // Joins project key, taggable type and id with dots, giving P.<type>.s1 for skill s1
            // in project P.
            return agentSkill.getProjectKey() + "." + agentSkill.getTaggableType() + "." + agentSkill.getId();
        }
    }
}
