/*
 * Manages dataset definitions stored as JSON files at projects/<projectKey>/datasets/<name>.json,
 * using the read or write transaction from TransactionContext. Listing loads each file through
 * getOrNull_noTag, so a listed dataset and a direct lookup get their parsing and naming from the
 * same code. Counting and listUsedNames only look at file names. Rename is composed of other
 * operations: fetch the old dataset, validate the new name, check for a clash, delete the old
 * file, then save under the new name.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedDatasetsDAO extends AbstractStandardDAO<SerializedDataset> implements DatasetsDAO {

    @Override
    protected List<SerializedDataset> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<SerializedDataset> ret = new ArrayList<>();
        RelFile datasetsFolder = getDatasetsFolder(projectKey);

        // No datasets folder means an empty list.
        if (!t.isDirectory(datasetsFolder)) return ret;

        for (RelFile f : t.listFiles(datasetsFolder, ExtensionFilter.json())) {
            try {
                String name = StringUtils.removeEnd(f.getLeafName(), ".json");
                // Reuses the single-dataset read, so name and projectKey are set exactly as for a
                // direct lookup; a null result, from a file gone since listing, is skipped.
                SerializedDataset sd = getOrNull_noTag(projectKey, name, unsafe);
                if (sd != null) {
                    ret.add(sd);
                }
            } catch (Exception e) {
                // Do not fail if a dataset config file is broken
                logger.warn("Error in dataset file:" + f, e);
            }
        }

        return ret;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile datasetsFolder = getDatasetsFolder(projectKey);

        if (!t.isDirectory(datasetsFolder)) return 0;

        return t.listFiles(datasetsFolder, FileFilter.json()).size();
    }

    @Override
    protected SerializedDataset getOrNull_noTag(String projectKey, String datasetName, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile dsFile = getDAOFile(projectKey, datasetName);
        // A missing file yields null.
        if (!t.isFile(dsFile)) return null;
        try {
            SerializedDataset sds;
            if (unsafe) {
                sds = t.readObjectUnsafe(dsFile, SerializedDataset.class);
            } else {
                sds = t.readObject(dsFile, SerializedDataset.class);
            }
            // Dataset identity comes from the arguments and overrides anything in the JSON.
            sds.projectKey = projectKey;
            sds.name = datasetName;
            return sds;
        } catch (Exception e) {
            // Any read or parse failure is rethrown as IOException naming project, dataset and
            // file; list_noTag catches these per file and only logs them.
            throw new IOException("Failed to parse dataset " + projectKey + "." + datasetName + " from file " + dsFile, e);
        }
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.DATASET.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String datasetName) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile dsFile = getDAOFile(projectKey, datasetName);
        // Deleting an absent dataset raises NotFoundException.
        if (!t.isFile(dsFile)) {
            throw new NotFoundException("Dataset does not exist: " + projectKey + "." + datasetName);
        }
        t.deleteFile(dsFile);
    }

    @Override
    public List<String> listUsedNames(String projectKey) throws IOException {
        ArrayList<String> names = new ArrayList<>();

        TransactionRef t = TransactionContext.retrieveRead();
        RelFile datasetsFolder = getDatasetsFolder(projectKey);
        if (!t.isDirectory(datasetsFolder)) {
            return names;
        }
        for (RelFile rf : t.listFiles(datasetsFolder, FileFilter.json())) {
            String fileName = rf.getLeafName();
            // Check on each listed file name: any name that does not end in .json is logged and
            // skipped.
            if (!StringUtils.endsWith(fileName, ".json")) {
                logger.error("Expected a file with .json extension, got '" + fileName + "'. Skipping.");
                continue;
            }
            // Drops the five-character ".json" suffix: "orders.json" (11 characters) keeps its
            // first 6, "orders".
            names.add(fileName.substring(0, fileName.length() - 5));
        }

        return names;
    }

    @Override
    public boolean datasetExistsCaseInsensitive(String projectKey, String name) throws IOException {
        // Compares against each dataset returned by listUnsafe, ignoring case, so "Sales" matches
        // a stored "sales".
        List<SerializedDataset> datasets = listUnsafe(projectKey);

        for (SerializedDataset dataset : datasets) {
            if (dataset.name.equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void rename(String projectKey, String oldName, String newName) throws IOException {
        // The old dataset is fetched and the new name validated before any file is touched.
        SerializedDataset prev = getMandatory(projectKey, oldName);
        DatasetUtils.checkName(newName);

        // The clash check is skipped when the names differ only in letter case, for example
        // "sales" to "Sales", so such a rename is not rejected as a clash with the dataset itself.
        if (!oldName.equalsIgnoreCase(newName) && exists(projectKey, newName)) {
            throw ErrorContext.iae("Can't rename, target dataset already exists: " + projectKey + "." + newName);
        }

        // The old file is deleted before the save; prev keeps all of its other settings, and only
        // its name changes.
        delete(projectKey, oldName);
        prev.name = newName;
        save(prev);
    }

    private RelFile getDatasetsFolder(String projectKey) {
        // A blank project key fails fast with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "datasets");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String name) {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Dataset name is not specified");
        // Example: project "P" and dataset "orders" give projects/P/datasets/orders.json.
        return new RelFile(getDatasetsFolder(projectKey), name + ".json");
    }
}
