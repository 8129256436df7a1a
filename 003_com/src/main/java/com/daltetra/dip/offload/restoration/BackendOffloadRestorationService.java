/*
 * Restores offloaded models by handing the request straight to the injected OffloadService, either
 * for one model version or for a whole saved model. Both methods do nothing while the
 * "modelOffload" feature flag is off.
 */
package com.daltetra.dip.offload.restoration;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.offload.OffloadException;
import com.daltetra.dip.offload.OffloadService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendOffloadRestorationService implements OffloadRestorationService {
    /**
     * Spring supplies this through the constructor, and every restore goes through it.
     */
    private final OffloadService offloadService;

    @Autowired
    public BackendOffloadRestorationService(OffloadService offloadService) {
        this.offloadService = offloadService;
    }

    @Override
    public void restoreIfNeeded(FullModelId fmi) throws OffloadException {
        if (!FeatureFlags.isEnabled("modelOffload")) return;
        offloadService.restore(fmi);
    }

    @Override
    public void restoreIfNeeded(SavedModel savedModel) throws OffloadException {
        if (!FeatureFlags.isEnabled("modelOffload")) return;
        offloadService.restore(savedModel);
    }
}
