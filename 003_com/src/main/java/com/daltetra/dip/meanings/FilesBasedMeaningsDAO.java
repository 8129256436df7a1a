/*
 * Stores each user-defined meaning as its own JSON file in a "meanings" folder, working through
 * the transaction held by TransactionContext. Listing reads every JSON file through a read
 * transaction. Saving and deleting need a write transaction to be open already. Each meaning's id
 * is taken from its file name.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedMeaningsDAO implements MeaningsDAO {

    @Override
    public List<UserDefinedMeaning> listUnsafe() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = RelFile.global("meanings");
        List<UserDefinedMeaning> ret = new ArrayList<>();
        // A missing folder yields an empty list rather than an error.
        if (tr.isDirectory(rf)) {
            for (RelFile f : tr.listFiles(rf)) {
                if (f.getLeafName().endsWith(".json")) {
                    try {
                        UserDefinedMeaning udm = tr.readObjectUnsafe(f, UserDefinedMeaning.class);
                        // Overrides any id read from the JSON, so "abc.json" always lists with id
                        // "abc".
                        udm.id = f.getLeafName().replace(".json", "");
                        ret.add(udm);
                    } catch (IOException e) {
                        // Skipping the bad file keeps the remaining meanings listable.
                        logger.warn("Failed to read UDM " + f, e); // tolerate parsing errors
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void save(UserDefinedMeaning udm) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(meaningFile(udm.id), udm);
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.deleteFile(meaningFile(id));
    }
    
    private RelFile meaningFile(String id) {
        // A null or blank id throws IllegalArgumentException before any file is touched; id "x"
        // maps to meanings/x.json.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "User defined meaning id is not specified");
        return new RelFile("meanings", id + ".json");
    }

    private Logger logger = Logger.getLogger("dku.meanings.dao");
}
