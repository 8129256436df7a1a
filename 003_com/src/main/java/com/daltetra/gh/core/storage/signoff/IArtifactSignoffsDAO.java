/*
 * Stores artifact sign-offs under String ids, using the same type for writes and reads, and lists
 * those whose JSON contains a given token.
 */
package com.daltetra.gh.core.storage.signoff;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.util.List;

public interface IArtifactSignoffsDAO extends IItemBasedDAO<String, ArtifactSignoffs, ArtifactSignoffs> {
    List<ArtifactSignoffs> listByJsonContainingJsonToken(String jsonToken) throws DataStoreIOException;
}
