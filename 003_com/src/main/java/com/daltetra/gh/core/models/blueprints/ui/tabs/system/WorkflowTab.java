package com.daltetra.gh.core.models.blueprints.ui.tabs.system;

import com.daltetra.gh.core.models.blueprints.ui.tabs.SystemTab;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

/**
 * The system tab that shows the workflow of the artifact.
 */
public class WorkflowTab extends SystemTab {
    public static final String TYPE = "system.workflow";

    @Override
    public void accept(IBlueprintVersionVisitor visitor, String tabId) {
        visitor.visit(this, tabId);
    }
}
