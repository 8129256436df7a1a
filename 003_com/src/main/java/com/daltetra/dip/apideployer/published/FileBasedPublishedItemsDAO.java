/*
 * Stores published items as one JSON file per item inside a two-level folder whose names the
 * subclasses supply. getDAOFile turns an id into "<id>.json" in that folder. list and getOrNull
 * read those files through the read transaction from TransactionContext, while save and delete go
 * through the write transaction. Each method fetches its transaction from TransactionContext when
 * it is called, so calls join whatever transaction is current on that context.
 */
package com.daltetra.dip.apideployer.published;

import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.dao.AbstractGlobalDAO;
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
     * Returns an empty list when the folder does not exist. Entries not ending in ".json" are
     * skipped. A file that fails to read is logged and left out, so one bad file does not fail the
     * whole listing. The unsafe flag picks readObjectUnsafe over readObject.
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
                        if(unsafe) {
                            di = tr.readObjectUnsafe(file, PublishedItem.class);
                        } else {
                            di = tr.readObject(file, PublishedItem.class);
                        }
                        // The id always comes from the file name, never from the stored content.
                        // Only the trailing ".json" suffix is removed.
                        di.id = StringUtils.removeEnd(file.getLeafName(), ".json");
                        ret.add(di);
                    } catch (IOException e) {
                        logger.warn("Failed to read published " + getType() + " " + file, e);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected PublishedItem getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(id);
        if (tr.exists(file)) {
            PublishedItem ret;
            if(unsafe) {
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
        // The assert runs only when assertions are enabled; getDAOFile still rejects a null or
        // blank id.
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

    /**
     * Counts every entry in the folder, including non-".json" and unreadable files, so it can be
     * larger than list().size(). Returns 0 when the folder is missing.
     */
    public int approximateCount() throws IOException {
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
        return new RelFile(new String[]{getDeployerDirectoryString(), getTypeSubdirectoryString()});
    }

    /**
     * Throws IllegalArgumentException for a null, empty or whitespace-only id. Example: id
     * "orders" in PublishedProjectsDAO resolves to project-deployer/projects/orders.json.
     */
    protected RelFile getDAOFile(String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Published " + getType() + " id is not specified");
        return new RelFile(publishedItemsDir(), new String[]{id + ".json"});
    }
}
