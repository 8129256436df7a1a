/*
 * Expands modeling sets across every preprocessing variant a subclass produces and adds the
 * results to a work set. For each variant from expandPreprocessing, the modeling sets are
 * deep-copied and the variant is passed through an autocompleter. Each copy then gets a generated
 * modelId and joins the completed set, which gets its own preprocessingId and is appended to
 * ws.preprocessingSets.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class ParamsExpander {

	protected abstract List<WorkSet.PreprocessingSet> expandPreprocessing();

    /**
     * <p>
     * Add copies of <b>modelingSets</b> within <b>ws</b>, by descending on all preprocessing param combinations.
     * </p>
     * <p>
     * {@link ParameterAutoCompleter.DefaultParameterAutoCompleter} is used to complete each expanded preprocessing set.
     * </p>
     */
    protected void addModelingSets(List<WorkSet.ModelingSet> modelingSets, final WorkSet ws) throws Exception {
        addModelingSets(modelingSets, ws, new ParameterAutoCompleter.DefaultParameterAutoCompleter());
    }


    protected void addModelingSets(List<WorkSet.ModelingSet> modelingSets, final WorkSet ws, ParameterAutoCompleter autocompleter) {
        for (WorkSet.PreprocessingSet expanded : expandPreprocessing()) {
            List<WorkSet.ModelingSet> modelingSetsCopies = new ArrayList<>();

            for (WorkSet.ModelingSet ms : modelingSets) {
                // Deep copies keep each variant's modeling sets independent, so the ids assigned
                // below never touch the caller's list or another variant's copies.
                modelingSetsCopies.add(JSON.deepCopy(ms));
            }

            WorkSet.PreprocessingSet ps = autocompleter.autocomplete(expanded);

            // With an empty modelingSets list, no preprocessing set is added to ws for any
            // variant.
            if (modelingSetsCopies.size() > 0) {
                for (WorkSet.ModelingSet ms : modelingSetsCopies) {
                    // Set modelId
                    ms.modelId = SecretKeyGenerator.generate(8);
                    ps.modelingSets.add(ms);
                }
                // Set preprocessingId
                ps.preprocessingId = SecretKeyGenerator.generate(8);
                ws.preprocessingSets.add(ps);
            }
        }
    }
}
