package com.daltetra.scoring.models.overrides;

import com.daltetra.scoring.models.filter.SimpleFilterDesc;

/**
 * Overrides as exported with a model: each filter is a simple filter description.
 */
public class MLOverridesParamsExportable extends MLOverridesParamsBase<SimpleFilterDesc> {
    private static final long serialVersionUID = 0L;

    public MLOverridesParamsExportable() {
    }
}
