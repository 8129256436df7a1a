/*
 * Supplies no user-defined meanings: getUDMs returns a new empty map on each call, and
 * invalidateCache does nothing.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NoopBasicMeaningsService extends AbstractBasicMeaningsService {
    @Override
    public void invalidateCache() {
    }

    @Override
    public Map<String, UserDefinedMeaning> getUDMs() throws IOException {
        return new HashMap<>();
    }
}
