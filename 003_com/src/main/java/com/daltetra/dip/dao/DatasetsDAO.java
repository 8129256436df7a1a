/*
 * Storage for serialized datasets under the standard DAO contract. It adds a case-insensitive
 * existence check, a list of names in use, and renaming from one id to another.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.coremodel.SerializedDataset;

import java.io.IOException;
import java.util.List;

public interface DatasetsDAO extends IStandardDAO<SerializedDataset> {
    boolean datasetExistsCaseInsensitive(String projectKey, String datasetName) throws IOException;
    List<String> listUsedNames(String projectKey) throws IOException;

    @Override
    public void save(SerializedDataset object) throws IOException;

    public void rename(String projectKey, String oldId, String newId) throws IOException;

}
