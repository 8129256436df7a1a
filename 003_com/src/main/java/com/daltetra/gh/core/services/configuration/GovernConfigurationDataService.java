/*
 * Reads, upserts and locks Govern configuration items by id, delegating every call to
 * IGovernConfigurationDAO. Each method carries @GHMandatoryTransaction. The upsert method chooses
 * between save and create from a prior lookup, then returns the item read back from the DAO.
 */
package com.daltetra.gh.core.services.configuration;

import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernConfigurationDataService implements IGovernConfigurationDataService {

    @Autowired
    private IGovernConfigurationDAO governConfigurationDAO;

    @Override
    @GHMandatoryTransaction
    public GovernConfiguration getConfigurationItem(String itemId) throws IOException {
        // getMandatory is used here, while the OrNull method below uses getOrNull and may return
        // null for an unknown id.
        return governConfigurationDAO.getMandatory(itemId);
    }

    @Override
    @GHMandatoryTransaction
    public @Nullable GovernConfiguration getConfigurationItemOrNull(String itemId) throws IOException {
        return governConfigurationDAO.getOrNull(itemId);
    }

    @Override
    @GHMandatoryTransaction
    public GovernConfiguration upsertConfigurationItem(GovernConfiguration governConfiguration) throws IOException {
        // This lookup alone decides the write: a known id is saved, and an unknown id is created.
        GovernConfiguration oldValue = governConfigurationDAO.getOrNull(governConfiguration.getId());
        if (oldValue != null){
            governConfigurationDAO.save(governConfiguration);
        } else {
            governConfigurationDAO.create(governConfiguration);
        }
        // Reads the item back after the write, so the caller receives the DAO's copy rather than
        // the argument it passed in.
        return governConfigurationDAO.getMandatory(governConfiguration.getId());
    }

    @Override
    @GHMandatoryTransaction
    public void lockConfigurationItem(String itemId) throws IOException {
        // Only forwards itemId to the DAO's lock; nothing is read or returned.
        governConfigurationDAO.lock(itemId);
    }
}
