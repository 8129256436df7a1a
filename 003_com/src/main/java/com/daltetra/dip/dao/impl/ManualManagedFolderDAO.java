/*
 * Keeps managed folders in an in-memory map keyed by each folder's full name, filled by the
 * varargs constructor through save. Lookup tries "projectKey.name" and then the bare name, whereas
 * the existence check accepts the qualified key alone.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualManagedFolderDAO extends AbstractStandardDAO<ManagedFolder> implements ManagedFolderDAO {

    /**
     * Saving a folder whose full name is already present replaces the earlier entry.
     */
    private Map<String, ManagedFolder> map = new HashMap<>();

    @SuppressWarnings("unused")
    public ManualManagedFolderDAO() {}

    @SuppressWarnings("unused")
    public ManualManagedFolderDAO(ManagedFolder... objs) {
        for (ManagedFolder mf : objs) {
            save(mf);
        }
    }

    @Override
    public void save(ManagedFolder mf) {
        map.put(mf.getFullName(), mf);
    }

    @Override
    public void delete(String projectKey, String name) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<ManagedFolder> list_noTag(String projectKey, boolean unsafe) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public ManagedFolder getOrNull_noTag(String projectKey, String name, boolean unsafe) throws IOException {
        // The bare-name fallback lets a caller pass an already qualified name: with project key X
        // and name "P.F", "X.P.F" misses and "P.F" is found.
        ManagedFolder o = map.containsKey(projectKey + "." + name) ? map.get(projectKey + "." + name) : map.get(name);
        if (o == null) {
            logger.error("MDAO: not found " + projectKey + "." + name);
            return null;
        }
        // Returns the stored object itself, so changes a caller makes to it show up on later
        // reads.
        return o;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        return 0;
    }

    @Override
    public boolean exists(String projectKey, String id) {
        // Has no bare-name fallback, so a name that getOrNull_noTag resolves through its fallback
        // reports false here.
        return map.containsKey(projectKey + "." + id);
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.MANAGED_FOLDER.toHumanReadableString();
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        throw new NotImplementedException("ManualManagedFolderDAO does not manage files");
    }
}
