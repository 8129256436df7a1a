/*
 * Persists one ContinuousActivitiesPersistentState object as a JSON file at a fixed relative path,
 * going through whatever transaction TransactionContext holds for the caller. Reads take the read
 * transaction and writes take the write transaction, so callers must already be inside the
 * matching transaction.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class FileBasedContinuousActivitiesPersistentStateDAO  implements ContinuousActivitiesPersistentStateDAO {
    private static final RelFile dataFile = new RelFile("continuous-activities-state.json");

    @Override
    public ContinuousActivitiesPersistentState getUnsafe() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        // A missing file yields a fresh default state rather than null, so callers always get an
        // object.
        if(t.exists(dataFile)) {
            return t.readObjectUnsafe(dataFile, ContinuousActivitiesPersistentState.class);
        } else {
            return new ContinuousActivitiesPersistentState();
        }
    }

    @Override
    public void save(ContinuousActivitiesPersistentState persistentState) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The whole state object replaces the file's contents in one write within the caller's
        // write transaction.
        t.writeObject(dataFile, persistentState);
    }
}
