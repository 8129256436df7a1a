/*
 * Stores published API services as one JSON file per service under
 * api-deployer/published-services, and uses the file name without .json as the service id. Reads
 * use the read transaction from TransactionContext, and saves and deletes use the write
 * transaction, so callers need the matching transaction open. The unsafe flag switches both
 * listing and single lookups from readObject to readObjectUnsafe. Every object read gets its id
 * field set from the file name rather than from the file content.
 */
package com.daltetra.dip.apideployer.published;

import com.daltetra.dip.apideployer.datamodel.config.PublishedAPIService;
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

/**
 * DAO for {@link PublishedAPIService}s
 */
@Service
public class FileBasedPublishedAPIServicesDAO extends AbstractGlobalDAO<PublishedAPIService> implements PublishedAPIServicesDAO {
    
    @Override
    protected List<PublishedAPIService> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = publishedAPIServicesDir();
        List<PublishedAPIService> ret = new ArrayList<PublishedAPIService>();

        if (tr.isDirectory(folder)) {
            for (RelFile file : tr.listFiles(folder)) {
                // Only .json entries are parsed; other files in the folder are skipped here but
                // still counted by approximateCount.
                if (file.getLeafName().endsWith(".json")) {
                    try {
                        PublishedAPIService di;
                        if (unsafe) {
                            di = tr.readObjectUnsafe(file, PublishedAPIService.class);
                        } else {
                            di = tr.readObject(file, PublishedAPIService.class);
                        }
                        // The id comes from the file name, e.g. orders.json gives id orders,
                        // replacing whatever id the JSON held.
                        di.id = StringUtils.removeEnd(file.getLeafName(), ".json");
                        ret.add(di);
                    } catch (IOException e) {
                        // A file that cannot be read is logged and left out, so one bad file does
                        // not abort the whole listing.
                        logger.warn("Failed to read published API service "+file, e);
                    }
                }                
            }
        }
        return ret;
    }

    @Override
    protected PublishedAPIService getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(id);
        
        // A missing file yields null rather than an exception; a blank id has already been
        // rejected by getDAOFile.
        if (tr.exists(file)) {
            PublishedAPIService ret;
            if (unsafe) {
                ret = tr.readObjectUnsafe(file, PublishedAPIService.class);
            } else {
                ret = tr.readObject(file, PublishedAPIService.class);
            }
            ret.id = id;
            return ret;
        } else {
            return null;
        }
    }

    @Override
    public void save(PublishedAPIService publishedAPIService) throws IOException {
        // Asserts run only when enabled; otherwise a null id reaches getDAOFile and fails its
        // precondition with IllegalArgumentException.
        assert publishedAPIService.id != null;
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(publishedAPIService.id);
        tr.writeObject(file, publishedAPIService);
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.deleteFile(getDAOFile(id));
    }
    
    @Override
    public int approximateCount() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = publishedAPIServicesDir();
        // A missing folder means nothing has been saved yet, so the count is 0 rather than an
        // error.
        if (! tr.isDirectory(folder) ) {
            return 0;
        } else {
            return tr.listFiles(folder).size();
        }
    }

    @Override
    protected String getType() {
        return "Published API service";
    }

    private RelFile publishedAPIServicesDir() {
        return new RelFile("api-deployer", "published-services");
    }

    @Override
    protected RelFile getDAOFile(String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Published API service id is not specified");
        // For id orders this resolves to api-deployer/published-services/orders.json.
        return new RelFile(publishedAPIServicesDir(), id + ".json");
    }
}
