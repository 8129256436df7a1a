package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.Signoff;

import freemarker.template.SimpleHash;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Signoff notification asking users for feedback; each recipient's model also lists the groups
 * that user was asked to give feedback for.
 */
public class RequestFeedbackSignoffNotificationContext extends SignoffNotificationContext {
    private final Map<String, List<String>> groupsRequestedPerUser;

    public RequestFeedbackSignoffNotificationContext(EnrichedArtifact enrichedArtifact, Signoff signoff, SignoffGroupData groupData, String userWhoDidActionLogin,
            @Nullable Map<String, List<String>> groupsRequestedPerUser) {
        super(enrichedArtifact, signoff, groupData, userWhoDidActionLogin);
        // Copies the caller's map, so later changes to it do not reach this context; null becomes
        // an empty map.
        this.groupsRequestedPerUser = groupsRequestedPerUser != null ? new HashMap<>(groupsRequestedPerUser) : new HashMap<>();
    }

    @Override
    protected String getEmailTemplateFilename() {
        return "request_feedback.ftl";
    }

    @Override
    public boolean userShouldReceiveNotification() {
        // Overrides the inherited check so every recipient this context is built for gets the
        // notification.
        return true;
    }

    @Override
    public SimpleHash buildTemplateModel() {
        SimpleHash model = super.buildTemplateModel();
        // Keyed by the recipient's login; a recipient with no entry gets an empty list, so the
        // template can iterate without a null check.
        model.put("requestedGroups", groupsRequestedPerUser.getOrDefault(userLogin, Collections.emptyList()));
        return model;
    }
}
