/*
 * Reads and writes a single YarnClusterCache object in one file named by a fixed relative path,
 * through the current transaction context. Reads use the read transaction and return a new empty
 * cache when the file does not exist. Saves go through the write transaction.
 */
package com.daltetra.dip.spark.yarnaware;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class YarnClusterCacheDAO {
    public YarnClusterCache get() throws IOException {
        TransactionRef transactionRef = TransactionContext.retrieveRead();
        RelFile cacheFile = cacheFile();
        if(transactionRef.exists(cacheFile)) {
            return transactionRef.readObject(cacheFile, YarnClusterCache.class);
        } else {
            return new YarnClusterCache();
        }
    }
    
    /**
     * Follows the same lookup and empty-cache fallback as get, but deserializes with
     * readObjectUnsafe.
     */
    public YarnClusterCache getUnsafe() throws IOException {
        TransactionRef transactionRef = TransactionContext.retrieveRead();
        RelFile cacheFile = cacheFile();
        if(transactionRef.exists(cacheFile)) {
            return transactionRef.readObjectUnsafe(cacheFile, YarnClusterCache.class);
        } else {
            return new YarnClusterCache();
        }
    }

    /**
     * Gets the write transaction from TransactionContext.retrieveWrite rather than the read one.
     */
    public void save(YarnClusterCache cache) throws IOException {
        RWTransactionRef transactionRef = TransactionContext.retrieveWrite();
        transactionRef.writeObject(cacheFile(), cache);
    }

    /**
     * Builds a new single-segment path on each call, so get, getUnsafe and save all use the same
     * file.
     */
    private RelFile cacheFile() {
        return new RelFile(new String[]{"yarn-cluster-cache.json"});
    }
}
