package com.daltetra.dip.onboarding;

import java.util.HashMap;
import java.util.Map;

/**
 * The guided tours of the UI pages that a user has already been through, by page: a tour is shown
 * on a page until its entry is true.
 */
public class PageSpecificTourSettings {
    public Map<String, Boolean> completedTours = new HashMap<>();
}
