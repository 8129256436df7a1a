package com.daltetra.dip.datacollections;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedDataCollectionsDAO implements DataCollectionsDAO {

    private static final RelFile DATA_COLLECTIONS_FOLDER = new RelFile("data-collections");
    private static final DKULogger logger = DKULogger.getLogger("dku.datacollections");

    @Override
    public boolean exists(String collectionId) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.exists(getDataCollectionsFile(collectionId));
    }

    /**
     * @param collectionId the id of the data collection to retrieve
     * @param unsafeGet    whether to read the file with the unsafe reader
     * @return the data collection with the given id, or null if it does not exist
     * @throws IOException in case of invalid format
     */
    @Override
    public DataCollection getOrNull(String collectionId, boolean unsafeGet) throws IOException {
        RelFile f = getDataCollectionsFile(collectionId);
        TransactionRef t = TransactionContext.retrieveRead();
        // A missing file gives null instead of an exception. So does a directory with that name.
        if (!t.isFile(f)) return null;
        DataCollection dataCollection = unsafeGet ? t.readObjectUnsafe(f, DataCollection.class) : t.readObject(f, DataCollection.class);
        // The id is always taken from the file name, not the file content, so the returned object
        // matches where it is stored.
        dataCollection.id = collectionId;
        return dataCollection;
    }

    /**
     * @param collectionId the id of the data collection to retrieve
     * @return the data collection with the given id, or null if it does not exist
     * @throws IOException in case of invalid format
     */
    @Override
    public DataCollection getOrNull(String collectionId) throws IOException {
        return getOrNull(collectionId, false);
    }

    /**
     * @param collectionId the id of the data collection to retrieve
     * @return the data collection with the given id, or null if it does not exist
     * @throws IOException in case of invalid format
     */
    @Override
    public DataCollection getOrNullUnsafe(String collectionId) throws IOException {
        return getOrNull(collectionId, true);
    }


    /**
     * @param collectionId  the id of the data collection to retrieve
     * @param unsafeGet     whether to read the file with the unsafe reader
     * @return the data collection with the given id, or 404 NotFoundException if it does not exist
     * @throws IOException in case of invalid format or data collection does not exist
     */
    @Override
    public DataCollection getMandatory(String collectionId, boolean unsafeGet) throws IOException {
        DataCollection dataCollection = getOrNull(collectionId, unsafeGet);
        if (dataCollection == null) throw new NotFoundException("Data collection does not exist: " + collectionId);
        return dataCollection;
    }

    @Override
    public DataCollection getMandatoryUnsafe(String collectionId) throws IOException {
        return getMandatory(collectionId, true);
    }
    /**
     * @param collectionId  the id of the data collection to retrieve
     * @return the data collection with the given id, or 404 NotFoundException if it does not exist
     * @throws IOException in case of invalid format or data collection does not exist
     */
    @Override
    public DataCollection getMandatory(String collectionId) throws IOException {
        return getMandatory(collectionId, false);
    }

    @Override
    public void save(DataCollection dataCollection) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The path comes from getId(). Saving under a changed id writes a new file, and nothing
        // here removes the old one.
        t.writeObject(getDataCollectionsFile(dataCollection.getId()), dataCollection);
    }

    /**
     * @return the list of all associated data collections
     * @throws IOException in case of invalid format
     */
    @Override
    public List<DataCollection> list() throws IOException {
        return list(false);
    }

    @Override
    public List<DataCollection> listUnsafe() throws IOException {
        return list(true);
    }

    @Override
    public List<DataCollection> list(boolean unsafe) throws IOException {
        ArrayList<DataCollection> collections = new ArrayList<>();
        TransactionRef t = TransactionContext.retrieveRead();

        // No collections
        if (!t.isDirectory(DATA_COLLECTIONS_FOLDER)) return collections;

        for (RelFile rf : t.listFiles(DATA_COLLECTIONS_FOLDER, FileFilter.json())) {
            String fileName = rf.getLeafName(); // {id}.json
            // This re-checks the extension of entries the JSON filter let through.
            if (!StringUtils.endsWith(fileName, ".json")) {
                // We might have other garbage here, that is not safe to parse as JSON
                logger.error("Expected a file with .json extension, got '" + fileName + "'. Skipping.");
                continue;
            }
            try {
                // Strips the 5-character ".json" suffix, for example "abc.json" becomes "abc".
                collections.add(getOrNull(fileName.substring(0, fileName.length() - 5), unsafe));
            } catch (IOException | JsonParseException e) {
                logger.error("Failed to read Data Collection file '" + fileName + "': ", e);
            }
        }

        return collections;
    }

    @Override
    public void delete(String collectionId) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getDataCollectionsFile(collectionId));
    }

    /**
     * Each collection is stored as a single file, data-collections/{id}.json.
     */
    private static RelFile getDataCollectionsFile(String datasetName) {
        return new RelFile(DATA_COLLECTIONS_FOLDER, datasetName + ".json");
    }
}
