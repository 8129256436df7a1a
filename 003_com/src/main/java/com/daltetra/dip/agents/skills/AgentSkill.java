/*
 * A taggable agent skill holding its project key, id and name, with the remaining fields inherited
 * from the taggable base. It reports the AGENT_SKILL taggable type and uses the name as its
 * display name. The nested list item wraps a skill for listings under the same type.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PyModel
public class AgentSkill extends TaggableObjectsService.TaggableObject {
    /**
     * Both projectKey and id carry the FileTransient marker, unlike name.
     */
    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String id;
    public String name;

    public AgentSkill() {
    }

    /**
     * Assigns every field directly, so any mutable inherited values such as tags, checklists or
     * customFields end up shared with the source object.
     */
    public AgentSkill(AgentSkill o) {
        this.projectKey = o.projectKey;
        this.id = o.id;
        this.name = o.name;
        this.description = o.description;
        this.shortDesc = o.shortDesc;
        this.tags = o.tags;
        this.creationTag = o.creationTag;
        this.versionTag = o.versionTag;
        this.checklists = o.checklists;
        this.customFields = o.customFields;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.AGENT_SKILL;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String s) {
        projectKey = s;
    }

    @Override
    public void setId(String s) {
        id = s;
    }

    /**
     * Returns null for a skill built with the empty constructor until name is set.
     */
    @Override
    public String getDisplayName() {
        return name;
    }

    @UIModel
    public static class AgentSkillListItem extends TaggableObjectsService.TaggableListItem {
        public AgentSkillListItem(AgentSkill o) {
            super(o);
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.AGENT_SKILL;
        }
    }
}
