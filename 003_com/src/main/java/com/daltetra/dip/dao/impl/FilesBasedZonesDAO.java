/*
 * Persists flow zones as one JSON file per zone at projects/<projectKey>/zones/<id>.json through
 * the current transaction, relying on AbstractStandardDAO for the generic save, getMandatory and
 * id generation. Loading stamps projectKey and id onto each zone from the path, overwriting
 * whatever the file contains. Listing loads every .json file in the folder and skips, with a
 * warning, any that fails.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedZonesDAO extends AbstractStandardDAO<Zone> implements ZonesDAO {

    @Override
    protected Zone getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(projectKey, id);
        if (!t.isFile(file)) {
            return null;
        } else {
           try {
                // Any read or parse failure is rethrown as an IOException naming the project, id
                // and file.
                Zone zone = unsafe ? t.readObjectUnsafe(file, Zone.class) : t.readObject(file, Zone.class);
                zone.setProjectKey(projectKey);
                zone.setId(id);
                return zone;
            } catch (Exception e) {
                throw new IOException("Failed to parse zone " + projectKey + "." + id + " from file " + file, e);
            }
        }
    }

    @Override
    protected List<Zone> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<Zone> ret = new ArrayList<Zone>();
        RelFile zonesFolder = getZonesFolder(projectKey);
        if (!t.isDirectory(zonesFolder)) {
            return ret;
        }
        for (RelFile f : t.listFiles(zonesFolder, ExtensionFilter.json())) {
            try {
                // The id is the leaf name without its extension, so "z1.json" becomes "z1".
                String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                Zone zone = getMandatory(projectKey, id, unsafe);
                ret.add(zone);
            } catch (Exception e) {
                logger.warn("Error in zone file:" + f, e);
            }
        }
        return ret;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        // A blank id is rejected with IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Zone name is not specified");
        return new RelFile(getZonesFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.FLOW_ZONE.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(projectKey, id);
        // Deleting a missing zone throws NotFoundException instead of doing nothing.
        if (!t.isFile(file)) {
            throw new NotFoundException("Zone does not exist: " + projectKey + "." + id);
        }
        t.deleteFile(file);
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile zonesFolder = getZonesFolder(projectKey);
        if (!t.isDirectory(zonesFolder)) {
            return 0;
        } else {
            // Approximate because it counts every file in the folder, not only .json files.
            return t.listFiles(zonesFolder).size();
        }
    }

    private RelFile getZonesFolder(String projectKey) {
        // A blank project key is rejected before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "zones");
    }

    @Override
    public void save(String projectKey, Zone zone) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(zone.getName()), "Name of the zone is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(zone.getColor()), "Color of the zone is not specified");
        // A null or empty id gets a fresh id from generateUniqueId before saving.
        if (zone.getId() == null || "".equals(zone.getId())) {
            zone.setId(generateUniqueId(projectKey));
        }
        // Overwrites any project key the zone carried with the one passed in.
        zone.setProjectKey(projectKey);
        super.save(zone);
    }
}
