/*
 * Declares saved-model storage as the standard DAO with its `save` restated.
 */
package com.daltetra.dip.dao;

import java.io.IOException;

public interface SavedModelsDAO extends IStandardDAO<SavedModel> {
    
    @Override
    public void save(SavedModel sm) throws IOException;
}
