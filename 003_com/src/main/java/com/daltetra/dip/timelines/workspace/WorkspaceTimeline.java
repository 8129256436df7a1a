package com.daltetra.dip.timelines.workspace;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Exported as a UI model. The item list starts empty rather than null.
 */
@UIModel
public class WorkspaceTimeline {
    /**
     * The list of entries for a given workspace.
     */
    public List<WorkspaceTimelineItem> items = new ArrayList<>();
}
