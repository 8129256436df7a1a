/*
 * Reads datasets from JSON files laid out under a root folder as
 * projects/<projectKey>/datasets/<name>.json. Listing scans a project's datasets folder and loads
 * each file through the same per-dataset read. That read parses the JSON, then sets the project
 * key and name from the path rather than from the file contents. Writes, deletes, renames and
 * used-name listing throw NotImplementedException. The count and the case-insensitive existence
 * check return fixed values.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TrivialDatasetsDAO extends AbstractStandardDAO<SerializedDataset> implements DatasetsDAO, Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * Base folder that all project paths are resolved against; it is set by the constructor.
     */
    File root;

    public TrivialDatasetsDAO(File root) {
        this.root = root;
    }

    @Override
    protected List<SerializedDataset> list_noTag(String projectKey, boolean unsafe) throws IOException {
        List<SerializedDataset> out = new ArrayList<>();
        File datasetsFolder = getDatasetsFolder(projectKey);
        // A missing project folder or datasets folder yields an empty list rather than an error.
        if (!datasetsFolder.isDirectory())
            return out;

        for (File f : datasetsFolder.listFiles()) {
            // Matches any name ending in "json". For "sales.json", removeEnd gives "sales", which
            // getOrNull_noTag maps back to the same file.
            if (f.getName().endsWith("json")) {
                String datasetName = StringUtils.removeEnd(f.getName(), ".json");
                try {
                    SerializedDataset ds = getOrNull_noTag(projectKey, datasetName, unsafe);
                    if (ds != null) {
                        out.add(ds);
                    }
                } catch (Exception e) {
                    logger.warn("Error in dataset file:" + f, e);
                }
            }
        }
        return out;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    protected SerializedDataset getOrNull_noTag(String projectKey, String datasetName, boolean unsafe) throws IOException {
        Preconditions.checkNotNull(projectKey);
        Preconditions.checkNotNull(datasetName);
        File dsFile = getDatasetFile(projectKey, datasetName);
        logger.info("Read dataset " + projectKey + "/" + datasetName + " from " + dsFile.getAbsolutePath());
        // A missing path, or a path that is a directory, returns null rather than throwing.
        if (!dsFile.isFile()) {
            logger.info("NF");
            return null;
        }
        try {
            SerializedDataset sds = JSON.parseFile(dsFile, SerializedDataset.class);
            // Project key and name come from the lookup arguments and override whatever the JSON
            // held, so they always match the file's location.
            sds.projectKey = projectKey;
            sds.name = datasetName;
            return sds;
        } catch (Exception e) {
            throw new IOException("Failed to parse dataset " + datasetName + " from file " + dsFile, e);
        }
    }

    @Override
    public void delete(String projectKey, String datasetName) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void save(SerializedDataset dataset) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public boolean datasetExistsCaseInsensitive(String projectKey, String name) throws IOException {
        return false;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        return 0;
    }

    @Override
    public boolean exists(String projectKey, String datasetName) throws IOException {
        // Unlike getOrNull_noTag, this counts any existing path, including a directory, and does
        // not parse it.
        return getDatasetFile(projectKey, datasetName).exists();
    }

    private File getDatasetFile(String projectKey, String datasetName) {
        // A blank key or name fails with IllegalArgumentException before any path is built. For
        // example, root /data, key P and name orders give /data/projects/P/datasets/orders.json.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(datasetName), "Dataset name is not specified");
        return new File(root, "projects/" + projectKey + "/datasets/" + datasetName + ".json");
    }

    public File getDatasetsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        // Uses the same project layout as getDatasetFile but stops at the datasets folder that
        // list_noTag scans.
        return new File(root, "projects/" + projectKey + "/datasets/");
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

}
