package com.daltetra.gh.core.models.blueprints.ui.view_components.types.system;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.SystemViewComponent;

/**
 * The system view component that shows the deployments linked to the artifact.
 */
public class DeploymentsViewComponent extends SystemViewComponent {
    /**
     * Type tag in ViewComponent's PolyJSON mapping. Serialized JSON carries this exact value.
     */
    public static final String TYPE = "deployments";
}
