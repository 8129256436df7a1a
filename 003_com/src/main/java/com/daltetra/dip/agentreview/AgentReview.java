/*
 * Holds the configuration of an agent review as a taggable object. It records which agent and
 * version the review targets, its owner, an optional helper LLM id, the defaults for executions
 * and human-in-the-loop validation, and a list of traits. The nested list item copies the owner,
 * agent id and version from a review for listings, and can also take a display name. The review
 * and its list item both report the AGENT_REVIEW taggable type. The overridden getters and setters
 * expose the id, project key and display name to the generic taggable-object code.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public class AgentReview extends TaggableObjectsService.TaggableObject {
    /**
     * Built from a full review; agentDisplayName stays null unless the two-argument constructor is
     * used.
     */
    public static class AgentReviewListItem extends TaggableObjectsService.TaggableListItem {
        public String owner;

        public String agentId;
        public String agentVersion;
        public String agentDisplayName;

        public AgentReviewListItem(AgentReview agentReview) {
            super(agentReview);

            this.owner = agentReview.owner;

            // The review's agentSmartId is exposed on the list item under the name agentId.
            this.agentId = agentReview.agentSmartId;
            this.agentVersion = agentReview.agentVersion;
        }

        public AgentReviewListItem(AgentReview agentReview, String agentDisplayName) {
            this(agentReview);
            this.agentDisplayName = agentDisplayName;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.AGENT_REVIEW;
        }
    }

    private static final int DEFAULT_NB_EXECUTIONS = 3;
    public static final AgentReviewHitlValidationPolicy DEFAULT_HITL_VALIDATION_POLICY = AgentReviewHitlValidationPolicy.REJECT;
    public static final int DEFAULT_HITL_MAX_VALIDATION_TURNS = 5;

    /**
     * Only id and projectKey carry JSON.FileTransient; both can also be set through setId and
     * setProjectKey.
     */
    @JSON.FileTransient
    public String id;

    @JSON.FileTransient
    public String projectKey;

    public String name;

    public String agentSmartId;

    public @Nullable String agentVersion;

    public String owner;

    public @Nullable String helperLLMId;

    public long creationTimestamp;

    /**
     * Field initialisers run for both constructors, so every new review starts with 3 executions,
     * the REJECT policy and at most 5 validation turns.
     */
    public int nbExecutions = DEFAULT_NB_EXECUTIONS;

    public AgentReviewHitlValidationPolicy hitlValidationPolicy = DEFAULT_HITL_VALIDATION_POLICY;

    public int hitlMaxValidationTurns = DEFAULT_HITL_MAX_VALIDATION_TURNS;

    public List<AgentReviewTrait> traits = new ArrayList<>();

    public AgentReview() {
    }

    public AgentReview(String projectKey, String name, String agentSmartId, @Nullable String agentVersion) {
        this.projectKey = projectKey;
        this.name = name;
        this.agentSmartId = agentSmartId;
        this.agentVersion = agentVersion;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.AGENT_REVIEW;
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
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Builds a new unmodifiable list with Stream.toList, holding only the traits whose enabled
     * flag is true, in their stored order; the list is empty when no trait is enabled.
     */
    public List<AgentReviewTrait> getEnabledTraits() {
        return traits.stream().filter(t -> t.enabled).toList();
    }
}
