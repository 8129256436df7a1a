/*
 * Serves a fixed set of user-defined meanings given at construction, keyed by id, where a later
 * duplicate id replaces an earlier one. getUDMs returns the internal map itself, and
 * invalidateCache does nothing, so the set is never reloaded.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScopedBasicMeaningsPseudoService extends AbstractBasicMeaningsService implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, UserDefinedMeaning> udms = new HashMap<>();

    public ScopedBasicMeaningsPseudoService(List<UserDefinedMeaning> list) {
        for (UserDefinedMeaning udm : list) {
            udms.put(udm.id, udm);
        }
    }

    @Override
    public synchronized Map<String, UserDefinedMeaning> getUDMs() throws IOException {
        return udms;
    }

    @Override
    public synchronized void invalidateCache() {
    }
}
