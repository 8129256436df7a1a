package com.daltetra.dip.server.services;

import com.daltetra.dip.security.model.PublicUser;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The page a user's tracking session is on, as the users of an object's page are found for its notifications */
class TrackingSessionUtilsTest {
    @Test
    void aModelComparisonPageIsTheComparisonsObjectPage() {
        TrackingService.TrackingSession session = new TrackingService.TrackingSession(new PublicUser(), "s1");
        session.setState("projects.project.modelcomparisons.modelcomparison.summary", Map.<String, Object>of("projectKey", "P1", "modelComparisonId", "mc1"));
        assertTrue(TrackingSessionUtils.isOnObjectPage(session, ITaggingService.TaggableType.MODEL_COMPARISON, "P1", "mc1"));
    }
}
