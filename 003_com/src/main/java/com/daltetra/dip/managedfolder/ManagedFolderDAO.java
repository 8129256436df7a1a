/*
 * DAO contract for managed folders: the standard DAO operations, with save declared to throw
 * IOException, implemented by FilesBasedManagedFolderDAO over per-project JSON files.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface ManagedFolderDAO extends IStandardDAO<ManagedFolder> {
    @Override
    void save(ManagedFolder folder) throws IOException;
}
