/*
 * Holds datasets in memory instead of on disk, in a map keyed by the name each was registered
 * under, which may be a bare name or a project-qualified "projectKey.name". Entries come in
 * through the varargs constructor, keyed by each dataset's own name, or through save, keyed by the
 * serialized full name. Reads try the qualified key before the bare one, and a parallel set of
 * lower-cased keys answers the case-insensitive existence check.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A manual datasets DAO, that can be configured by putting datasets
 */
public class ManualDatasetsDAO extends AbstractStandardDAO<SerializedDataset> implements DatasetsDAO {

    @SuppressWarnings("unused")
    public ManualDatasetsDAO() {}

    /**
     * Calls set although the field declarations appear further down, which works because instance
     * field initializers run before any constructor body, so both collections already exist by
     * then.
     */
    @SuppressWarnings("unused")
    public ManualDatasetsDAO(Dataset... objs) {
        for(Dataset dataset: objs) {
            set(dataset.getName(), dataset);
        }
    }

    public Map<String, Dataset> map = new HashMap<String, Dataset>();
    public Set<String> caseInsensitiveNames = new HashSet<>();

    @Deprecated
    public void set(String name, Dataset dataset) {
        map.put(name, dataset);
        // Keeps a lower-cased copy of the key beside the exact one; registering "P.Sales" stores
        // "p.sales", so datasetExistsCaseInsensitive("P", "SALES") finds it through its qualified
        // form.
        caseInsensitiveNames.add(name.toLowerCase());
    }

    @Override
    public void save(SerializedDataset sd) {
        set(sd.getFullName(), Dataset.fromSerialized(sd));
    }

    @Override
    public void delete(String projectKey, String name) throws IOException {
    }

    @Override
    public List<SerializedDataset> list_noTag(String projectKey, boolean unsafe) throws IOException {
        // Filters on the project key each dataset carries, not on the map key, so bare-named
        // entries are listed under their own project.
        return map.values().stream().filter(x -> projectKey.equals(x.getProjectKey()))
                .map(Dataset::serialize).collect(Collectors.toList());
    }

    @Override
    public SerializedDataset getOrNull_noTag(String projectKey, String name, boolean unsafe) throws IOException {
        Dataset o = map.containsKey(projectKey + "." + name) ? map.get(projectKey + "." + name) : map.get(name); // the map may contain the full name or the non-qualified name
        if(o == null) {
            logger.error("MDAO: not found " + projectKey + "." + name);
            return null;
        }
        // Stamps the qualified name onto the stored Dataset instance itself before serializing, so
        // that entry keeps the full name for later callers even if it was registered under a bare
        // name.
        o.setFullName(projectKey + "." + name);
        return o.serialize();
    }

    @Override
    public boolean datasetExistsCaseInsensitive(String projectKey, String name) {
        // names are stored lower-cased
        return name != null && (caseInsensitiveNames.contains(name.toLowerCase())
                || caseInsensitiveNames.contains((projectKey + "." + name).toLowerCase()));
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        return 0;
    }

    @Override
    public boolean exists(String projectKey, String id) {
        // Matches case exactly, accepting either the bare id or "projectKey.id".
        return map.containsKey(id) || map.containsKey(projectKey + "." + id);
    }

    @Override
    public List<String> listUsedNames(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void rename(String projectKey, String oldName, String newName) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.DATASET.toHumanReadableString();
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        throw new NotImplementedException("ManualDatasetsDAO does not manage files");
    }
}
