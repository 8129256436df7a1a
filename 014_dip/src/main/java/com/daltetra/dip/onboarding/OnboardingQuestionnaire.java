package com.daltetra.dip.onboarding;

import com.google.gson.JsonObject;

/**
 * The onboarding questionnaire of a user, as filled in the UI: the answers as the UI sends them,
 * and whether the user went through it. Until then, the onboarding is shown to the user.
 */
public class OnboardingQuestionnaire {
    public boolean completed;
    public JsonObject answers = new JsonObject();

    public boolean onboardingPending() {
        return !completed;
    }
}
