package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

public class JsonFieldViewComponent extends FieldViewComponent {
    /**
     * Type tag in ViewComponent's PolyJSON mapping. Serialized JSON carries this exact value.
     */
    public static final String TYPE = "json-field";
}
