/*
 * Holds one transaction provider for each of three global code zones (R library, Python library,
 * local static). Each provider is created at startup over its zone's folder, which is made first
 * if it is absent. getTransactionProvider maps a zone to its provider. LIB has no provider and
 * falls to the NotImplementedException branch, and every mapped zone returns null until init has
 * run.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.NotImplementedException;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
//TODO: is it really required to have transaction providers per zone? (or even globally?)
public class GlobalCodeTransactionProviderService {

    private TransactionProvider libPythonTransactionProvider;
    private TransactionProvider libRTransactionProvider;
    private TransactionProvider localStaticTransactionProvider;

    @PostConstruct
    public void init() throws IOException {
        // Created in the order R, Python, static. If a folder creation or a constructor throws,
        // the later fields stay null and init fails.
        libRTransactionProvider = createTransactionProvider(GlobalCodeZone.LIB_R);
        libPythonTransactionProvider = createTransactionProvider(GlobalCodeZone.LIB_PYTHON);
        localStaticTransactionProvider = createTransactionProvider(GlobalCodeZone.LOCAL_STATIC);
    }
    
    public TransactionProvider getTransactionProvider(GlobalCodeZone zone) {
        switch (zone) {
            case LIB_R:
                return libRTransactionProvider;
            case LIB_PYTHON:     
                return libPythonTransactionProvider;
            case LOCAL_STATIC:
                return localStaticTransactionProvider;
            default:
                throw new NotImplementedException("Zone for dev files " + zone + " is not known");
        }
    }
    
    private static TransactionProvider createTransactionProvider(GlobalCodeZone zone) throws IOException {
        File root = zone.getPath();
        DKUFileUtils.mkdirs(root);
        // Every zone gets the same settings flags (false, true, true, true), the same as the
        // non-CDE code env descriptor provider.
        return new TransactionProvider(root, new DSSTransactionProviderSettings(false, true, true, true));
    }    
}
