/*
 * Contract for restoring offloaded models, addressed either as one model version or as a whole
 * saved model.
 */
package com.daltetra.dip.offload.restoration;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;

public interface OffloadRestorationService {
    void restoreIfNeeded(FullModelId fmi) throws Exception;
    void restoreIfNeeded(SavedModel savedModel) throws Exception;
}
