/*
 * Stores published items as JSON files, one file per item, in a folder built from the deployer
 * directory and the type subdirectory that subclasses supply. Reads use the read transaction from
 * TransactionContext and writes use the write transaction, so callers must have the matching
 * transaction open. Lookups, saves and deletes turn an id into id.json under that folder through
 * getDAOFile. list instead walks the folder and takes each id from the file name. The unsafe flag
 * on list and getOrNull picks readObjectUnsafe over readObject.
 */
package com.daltetra.dip.deployer.common.published;

import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public abstract class FileBasedPublishedItemsDAO extends AbstractGlobalDAO<PublishedItem> implements PublishedItemsDAO {

    /**
     * Returns an empty list when the folder is not a directory, and skips any file whose name does
     * not end in .json.
     */
    protected List<PublishedItem> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();

        RelFile folder = publishedItemsDir();
        List<PublishedItem> ret = new ArrayList<>();
        if (tr.isDirectory(folder)) {
            for (RelFile file : tr.listFiles(folder)) {
                if (file.getLeafName().endsWith(".json")) {
                    try {
                        final PublishedItem di;
                        if (unsafe) {
                            di = tr.readObjectUnsafe(file, PublishedItem.class);
                        } else {
                            di = tr.readObject(file, PublishedItem.class);
                        }
                        // The id comes from the file name, not from the stored content, so
                        // orders.json gives id orders whatever the JSON holds.
                        di.id = file.getLeafName().replace(".json", "");
                        ret.add(di);
                    } catch (IOException e) {
                        // A file that fails to read is logged and left out, so one bad file does
                        // not fail the whole listing.
                        logger.warn("Failed to read published " + getType() + " " + file, e);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when id.json is absent; unlike list, a read failure here is thrown to the
     * caller. The id argument is set on the result.
     */
    @Override
    protected PublishedItem getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();

        RelFile file = getDAOFile(id);
        if (tr.exists(file)) {
            final PublishedItem ret;
            if (unsafe) {
                ret = tr.readObjectUnsafe(file, PublishedItem.class);
            } else {
                ret = tr.readObject(file, PublishedItem.class);
            }
            ret.id = id;
            return ret;
        } else {
            return null;
        }
    }

    @Override
    public void save(PublishedItem publishedItem) throws IOException {
        // The assert only runs with assertions enabled; getDAOFile still rejects a blank id either
        // way.
        assert publishedItem.id != null;
        RWTransactionRef tr = TransactionContext.retrieveWrite();

        RelFile file = getDAOFile(publishedItem.id);
        tr.writeObject(file, publishedItem);
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.deleteFile(getDAOFile(id));
    }

    @Override
    public int approximateCount() throws IOException {
        // counts every file in the folder, not only the .json ones
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = publishedItemsDir();
        if (!tr.isDirectory(folder)) {
            return 0;
        }
        return tr.listFiles(folder).size();
    }

    @Override
    public abstract String getType();

    public abstract String getDeployerDirectoryString();

    public abstract String getTypeSubdirectoryString();

    private RelFile publishedItemsDir() {
        return new RelFile(
            getDeployerDirectoryString(),
            getTypeSubdirectoryString()
            );
    }

    /**
     * Throws IllegalArgumentException for a null, empty or whitespace-only id; otherwise id abc
     * maps to abc.json inside the published items folder.
     */
    protected RelFile getDAOFile(String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Published " + getType() + " id is not specified");

        return new RelFile(publishedItemsDir(),
                           id + ".json");
    }
}
