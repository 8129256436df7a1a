package com.daltetra.dip.timelines;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper containing a list of TimelineItems
 */
public class ProjectTimeline {
    /**
     * Starts as an empty mutable list rather than null.
     */
    public List<TimelineItem> items = new ArrayList<>();
}
