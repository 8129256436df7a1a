/*
 * Holds the user-defined meanings keyed by id, loaded once from MeaningsDAO and reused until
 * invalidateCache drops them. getUDMs reads the volatile field without locking. On a miss it loads
 * under the instance lock inside a read transaction, rechecking first so only one thread loads.
 * Each cached meaning is a JSON deep copy, so changes to objects the DAO returns do not alter the
 * cache. onStartup warms the cache at bean startup, and every invalidation also calls
 * futureService.invalidateKernels.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharedBasicMeaningsService extends AbstractBasicMeaningsService {
    @Autowired
    private MeaningsDAO dao;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FutureService futureService;
    
    /**
     * Null means not loaded; it is volatile so the lock-free read in getUDMs sees a fully built
     * map.
     */
    private volatile Map<String, UserDefinedMeaning> cachedUDMs;

    @PostConstruct
    public void onStartup() throws IOException {
        AbstractBasicMeaningsService.logger.trace(() -> "Init Meanings service");
        getUDMs();
        AbstractBasicMeaningsService.logger.trace(() -> "Done init Meanings service");
    }
    
    @Override
    public void invalidateCache() {
        synchronized (this) {
            cachedUDMs = null;
        }
        // Called outside the lock, after the field has been cleared.
        futureService.invalidateKernels();
    }
    
    @Override
    public Map<String, UserDefinedMeaning> getUDMs() {
        Map<String, UserDefinedMeaning> udms = cachedUDMs;
        if (udms != null) return udms;

        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            synchronized (this) {
                // Another thread may have loaded the cache while we waited for the lock
                if (cachedUDMs != null) {
                    return cachedUDMs;
                }
                udms = new HashMap<>();

                AbstractBasicMeaningsService.logger.trace(() -> "Loading list of meanings");
                for (UserDefinedMeaning udm : dao.listUnsafe()) {
                    udms.put(udm.id, JSON.deepCopy(udm));
                }
                cachedUDMs = udms;
                AbstractBasicMeaningsService.logger.trace(() -> String.format("Done loading %d meanings: %s", cachedUDMs.size(), String.join(", ", cachedUDMs.keySet())));
            }
            return udms;
        } catch (IOException e) {
            // An IOException from the DAO or the transaction is rethrown unchecked, since getUDMs
            // declares none.
            throw new RuntimeException(e);
        }
    }
}
