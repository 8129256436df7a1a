package com.daltetra.gh.core.models.blueprints.ui.view_components.types.system;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.SystemViewComponent;

/**
 * The system view component that shows the source objects of the artifact.
 */
public class SourceObjectsViewComponent extends SystemViewComponent {
    /**
     * Type tag in ViewComponent's PolyJSON mapping. Serialized JSON carries this exact value.
     */
    public static final String TYPE = "source-objects";
}
