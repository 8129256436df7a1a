/*
 * Describes which code environment a model runs in, using the execution params in its resolved
 * core params. Each known environment mode gives a fixed phrase, and two of those phrases have an
 * environment name appended. Any other mode, or missing core or execution params, raises an
 * IOException quoting the model id.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class EnvironmentNameExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        final ResolvedCoreParams coreParams = model.getCoreParams();
        if (coreParams != null && coreParams.executionParams != null ) {
            switch (coreParams.executionParams.envSelection.envMode) {
                case USE_BUILTIN_MODE:
                    return "DSS builtin environment";
                case INHERIT:
                    // The inherited case reads the name from executionParams itself, while the
                    // explicit case reads it from envSelection.
                    return "Inherited project default ("+coreParams.executionParams.envName+")";
                case EXPLICIT_ENV:
                    return "Explicitly chosen environment ("+coreParams.executionParams.envSelection.envName+")";
                default:
                    throw new IOException("No environment found for model "+model.fullModelId);
            }
        }

        throw new IOException("No environment found for model "+model.fullModelId);
    }
}
