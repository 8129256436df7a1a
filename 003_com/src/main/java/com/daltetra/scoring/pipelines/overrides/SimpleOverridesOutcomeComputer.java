/*
 * Builds override candidates from exportable override parameters, checking each simple filter
 * description with SimpleFilterDescChecker, for use by the base class's first-match lookup.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.filter.SimpleFilterDesc;
import com.daltetra.scoring.models.filter.SimpleFilterDescChecker;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.models.overrides.MLOverridesParamsExportable;
import com.daltetra.scoring.util.RawObservation;

public class SimpleOverridesOutcomeComputer extends OverridesOutcomeComputer<RawObservation> {

    private final MLOverridesParamsExportable overridesParams;

    public SimpleOverridesOutcomeComputer(MLOverridesParamsExportable overridesParams) {
        this.overridesParams = overridesParams;
    }

    @Override
    public void init() {
        // Candidates are registered in the parameters' order, which sets their priority; calling
        // init again appends duplicates behind the originals.
        for (MLOverridesParamsBase.MLOverride<SimpleFilterDesc> override : overridesParams.overrides) {
            registerCandidate(override.name, override.outcome, new SimpleFilterDescChecker(override.filter));
        }

        initialized = true;
    }
}
